/*
 * Stands in for the Android key store through the JCA lookup path. install registers the provider
 * once; requests for the AndroidKeyStore key store and for its AES key generator are then served
 * by Store and AesGenerator. Both share one in-memory map: the generator puts each new key under
 * its spec's alias, and the store reads, lists and deletes entries by alias. Nothing is written
 * out, so keys live only as long as this object.
 */
package com.bravavio.aiows.android.auth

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Test support: the device's "AndroidKeyStore" JCA provider, which the JVM under Robolectric lacks, so
 * the app's encrypted credential store (CredentialStoreFactory: MasterKey + EncryptedSharedPreferences)
 * can open. AES keys only, generated from a KeyGenParameterSpec and held in memory under their alias;
 * the ciphers themselves are the JVM's.
 */
object TestKeyStore {

    /**
     * Shared by every Store and AesGenerator instance, so a key generated through one is found by
     * the other.
     */
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        // Looked up by name, so repeated calls from each test class's setup add the provider only
        // once.
        if (Security.getProvider(NAME) == null) Security.addProvider(KeystoreProvider())
    }

    private const val NAME = "AndroidKeyStore"

    class KeystoreProvider : Provider(NAME, "1.0", "AndroidKeyStore for tests") {
        init {
            // JCA creates these classes by reflection from the class names registered here.
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored; an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Only secret keys are held; any other key type fails the cast with
            // ClassCastException.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates a copy of the aliases, so later changes to the map do not affect it.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Loading and storing do nothing: the map is the whole store.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        /**
         * Set by engineInit and read by engineGenerateKey, so init must come first; generating
         * without it fails in checkNotNull.
         */
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Any other parameter type fails the cast.
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec)
            // SunJCE is named so the lookup does not come back to this provider's own AES
            // generator.
            val jvm = KeyGenerator.getInstance("AES", "SunJCE")
            // A spec with no positive key size gets 256 bits.
            jvm.init(if (spec.keySize > 0) spec.keySize else 256)
            // Replaces any earlier key under the same alias.
            return jvm.generateKey().also { keys[spec.keystoreAlias] = it }
        }
    }
}
