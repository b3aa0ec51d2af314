/*
 * Registers a JCA provider named AndroidKeyStore that offers a KeyStore and an AES KeyGenerator
 * sharing one map. Generating a key stores it under the spec's alias, and the KeyStore then reads,
 * lists and deletes entries in that same map. Only secret-key entries are kept: certificate
 * lookups return null or false, and byte-array keys and certificate entries throw.
 */
package br.com.h20.h20alerts

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The device's part that Robolectric lacks: the "AndroidKeyStore" JCA provider, in which the AWS SDK
 * keeps the AES key that encrypts its cached Cognito tokens. Keys live in memory for the JVM's life.
 */
object AndroidKeyStoreHost {
    /**
     * Shared by every Store and AesKeyGenerator instance, which is how a freshly generated key
     * becomes visible to the KeyStore.
     */
    private val keys = ConcurrentHashMap<String, Key>()

    fun install() {
        // startHost calls install before each test, so a second call must leave the provider
        // already registered in place.
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", 1.0, "in-memory AndroidKeyStore") {
            init {
                // The JCA creates these classes by name through their no-argument constructors.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        /**
         * Loading and storing do nothing: there is no file, and the map already holds every key.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        /**
         * Entries carry no certificate chain, certificate or creation date, so these lookups
         * return null.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * The password and chain are ignored; only the key is kept under the alias.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        /**
         * Only a KeyGenParameterSpec is accepted; any other spec throws ClassCastException.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey {
            // keySize is in bits, so a 256-bit spec gives 32 random bytes. Calling this before
            // engineInit throws on spec!!.
            val key = SecretKeySpec(ByteArray(spec!!.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            // Stores the key under the spec's alias, so later KeyStore lookups by that alias find
            // it.
            keys[spec!!.keystoreAlias] = key
            return key
        }
    }
}
