// Stand-in server for the two outside services the app reaches through fixed https host names:
// the alerts backend (AlertsBackend.kt, a working replacement) and AWS Cognito (CognitoStandIn.kt,
// a plain sign-in stand-in). One HTTPS server on 127.0.0.1:443 answers both, choosing by the Host
// header; the JVM settings in pom.xml and README (a hosts file and a trust store) point the host
// names here. Users, groups, alerts and histories come from stubs/data.json.
package standin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInServer private constructor() {
    var data = JsonObject()
        private set
    val cognito = CognitoStandIn(this)
    val backend = AlertsBackend(this)
    private var signingKey = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** Loads the data file anew: the state a fresh server starts with. */
    fun reset() {
        data = JsonParser().parse(File(System.getProperty("standin.data", "stubs/data.json")).readText()).asJsonObject
        cognito.reset()
        backend.reset()
    }

    /** Signs with a new key, as a key rotation would: every token issued before is rejected. */
    fun rotateSigningKey() = SecureRandom().nextBytes(signingKey)

    fun signJwt(claims: JsonObject): String {
        val unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return unsigned + "." + b64(hmac(unsigned))
    }

    /** The claims of a token this server signed and that has not expired, else null. */
    fun verifyJwt(token: String?): JsonObject? {
        val parts = token?.split(".") ?: return null
        if (parts.size != 3 || b64(hmac(parts[0] + "." + parts[1])) != parts[2]) return null
        val claims = JsonParser().parse(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        return if (claims["exp"].asLong > System.currentTimeMillis() / 1000) claims else null
    }

    private fun hmac(text: String) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(signingKey, "HmacSHA256")); doFinal(text.toByteArray()) }
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    companion object {
        private var running: StandInServer? = null

        /** Starts the server once per JVM; later calls give the running one back with its data reset. */
        @JvmStatic @Synchronized
        fun start(): StandInServer {
            val server = running ?: StandInServer().also { standIn ->
                val password = "changeit".toCharArray()
                val keys = KeyStore.getInstance("JKS").apply { FileInputStream(System.getProperty("standin.keystore")).use { load(it, password) } }
                val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }
                val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
                HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                    httpsConfigurator = HttpsConfigurator(ssl)
                    createContext("/") { exchange -> standIn.handle(exchange) }
                    start()
                }
                running = standIn
            }
            server.reset()
            return server
        }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty()
            when {
                host.startsWith("cognito-") -> cognito.handle(exchange, host.startsWith("cognito-identity"))
                else -> backend.handle(exchange)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            reply(exchange, 500, JsonObject().apply { addProperty("message", e.toString()) })
        }
    }
}

fun reply(exchange: HttpExchange, code: Int, body: JsonElement?, contentType: String = "application/json") {
    val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
    exchange.responseHeaders.add("Content-Type", contentType)
    exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
