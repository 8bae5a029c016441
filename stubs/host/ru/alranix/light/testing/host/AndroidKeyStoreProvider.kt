// Stand-in for Android's "AndroidKeyStore" JCA provider (Robolectric has none): EC key pairs and AES keys made
// from a KeyGenParameterSpec and kept under their alias for the life of the process. Loaded outside the
// Robolectric sandbox (AppTestRunner), so the spec is read through its public getters by reflection.
package ru.alranix.light.testing.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Keys kept in memory for the process") {
    private class Entry(val key: Key, val certificate: Certificate?, val created: Date = Date())

    /** Carries the public key of a kept key pair, as Android's keystore certificate does. */
    private class KeptCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = throw CertificateEncodingException("kept in memory only")
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString() = "KeptCertificate(${key.algorithm})"
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String) = entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String) = entries[alias]?.certificate
        override fun engineGetCreationDate(alias: String) = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class EcPairs : KeyPairGeneratorSpi() {
        private var spec: AlgorithmParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            // Not SunEC by name: under Robolectric its generator cannot start (it looks its curves up through
            // the first EC provider, Conscrypt); the first other provider that makes EC pairs is used.
            val generator = KeyPairGenerator.getInstance("EC", Security.getProviders("KeyPairGenerator.EC").first { it !is AndroidKeyStoreProvider })
            generator.initialize(spec.call("getAlgorithmParameterSpec") as AlgorithmParameterSpec)
            return generator.generateKeyPair().also { entries[spec.call("getKeystoreAlias") as String] = Entry(it.private, KeptCertificate(it.public)) }
        }
    }

    class AesKeys : KeyGeneratorSpi() {
        private var spec: AlgorithmParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params }
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            val bits = (spec.call("getKeySize") as Int).takeIf { it > 0 } ?: 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES")
            entries[spec.call("getKeystoreAlias") as String] = Entry(key, null)
            return key
        }
    }

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", EcPairs::class.java.name)
        put("KeyGenerator.AES", AesKeys::class.java.name)
    }

    companion object {
        private val entries = ConcurrentHashMap<String, Entry>()

        /** android.security.keystore.KeyGenParameterSpec lives in the sandbox's class loader: read it by name. */
        private fun AlgorithmParameterSpec.call(getter: String): Any? = javaClass.getMethod(getter).invoke(this)

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
