#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs that Maven copied, puts their classes into
# target/classes, runs Debian's aapt v1 once for the app and every library package (R classes and the
# resources apk that Robolectric reads), and makes the TLS files that point the code's fixed host
# names at the stand-in server on this machine.
set -euo pipefail
BASE="$1"; OUT="$2"; APP_PKG=br.com.h20.h20alerts
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
AARS="$OUT/aar"; UNP="$OUT/aar-unpacked"; GEN="$OUT/generated-sources/r"
CLASSES="$OUT/classes"; TCLASSES="$OUT/test-classes"; TLS="$OUT/tls"
mkdir -p "$UNP" "$CLASSES" "$TCLASSES/com/android/tools" "$TLS"

if [ ! -f "$TLS/truststore.jks" ]; then
  printf '127.0.0.1 %s\n' api.alerts-backend.example cognito-idp.us-east-1.amazonaws.com \
    cognito-identity.us-east-1.amazonaws.com localhost > "$TLS/hosts"
  keytool -genkeypair -keystore "$TLS/server.jks" -storepass changeit -keypass changeit -alias standin \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext SAN=dns:api.alerts-backend.example,dns:cognito-idp.us-east-1.amazonaws.com,dns:cognito-identity.us-east-1.amazonaws.com >/dev/null 2>&1
  keytool -exportcert -keystore "$TLS/server.jks" -storepass changeit -alias standin -file "$TLS/standin.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$TLS/truststore.jks" -storepass changeit -alias standin -file "$TLS/standin.cer" >/dev/null 2>&1
fi

STAMP="$OUT/.android-stamp"
if [ -f "$STAMP" ] && [ -z "$(find "$AARS" "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" -newer "$STAMP" | head -1)" ] \
   && [ -f "$CLASSES/${APP_PKG//.//}/R.class" ]; then
  echo "[android] up to date"; exit 0
fi

RES_ARGS=(-S "$BASE/src/main/res"); PKGS=()
for aar in "$AARS"/*.aar; do
  d="$UNP/$(basename "$aar" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$CLASSES" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-era resources in the form aapt v1 reads
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    RES_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v '^$' | sort -u | grep -vx "$APP_PKG" | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" --extra-packages "$EXTRA" -J "$GEN" -F "$OUT/resources.ap_"
javac -nowarn -source 8 -target 8 -d "$CLASSES" $(find "$GEN" -name R.java) 2>&1 | grep -v 'warning: \[options\]' || true

cat > "$TCLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
touch "$STAMP"
echo "[android] aapt ok: ${#PKGS[@]} library packages"
