package com.bravavio.aiows.android

import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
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
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.LoginOutcome
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.rx3.await
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Test support: a signed-in account made through the app's own e-mail sign-in against the backend
 * stand-in (the code is read from the stand-in's outbox), and waits that keep the paused main looper
 * running while background work posts back to it. What a device has and Robolectric lacks is put in
 * first: the "AndroidKeyStore" provider the encrypted credential store opens (AES keys in memory, the
 * JVM's ciphers), and WorkManager as the manifest's androidx.startup provider starts it.
 */
object SignedIn {

    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun startBackend() {
        System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
    }

    /** Signs [email] in with the app's e-mail code flow and gives it a name (onboarded); returns the user id. */
    fun signIn(email: String): String {
        val app = RuntimeEnvironment.getApplication()
        // Installed from an APK, not from Play (Robolectric has no install source, which the app reads
        // as Play and keeps for the process): updates are asked of the app's own server.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.packageinstaller", "com.android.packageinstaller")
        if (Security.getProvider(KEYSTORE) == null) Security.addProvider(KeystoreProvider())
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        val auth = HybridAuthManager.getInstance(app)
        // The auth manager is a process singleton: an earlier test's account leaves first.
        auth.logout()
        check(await { auth.startOtpAuthentication(email) }.getOrThrow())
        val code = BackendStandIn.outbox.last { it.contains(email) }.substringAfterLast(' ')
        val outcome = await { auth.authenticateWithOtp(email, code) }.getOrThrow()
        check(outcome is LoginOutcome.SessionReady)
        val saved = await { MemoryRepository.saveIdentity(listOf("Tester"), null).await() }
        check(saved is MemoryResult.Success) { "about-you: $saved" }
        return auth.currentUserId!!
    }

    /** Runs [block] off the main thread and idles the main looper until it is done. */
    @OptIn(DelicateCoroutinesApi::class)
    fun <T> await(timeoutMs: Long = 20_000, block: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        waitUntil(timeoutMs) { job.isCompleted }
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        job.getCompletionExceptionOrNull()?.let { throw it }
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        return job.getCompleted()
    }

    /**
     * Runs the main looper until [check] holds, for at most [timeoutMs] of real time; its clock moves
     * on in small steps, about as fast as real time.
     */
    fun waitUntil(timeoutMs: Long = 20_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (check()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(50)
        }
    }

    /** The texts of the shown text views under [root], in layout order. */
    fun shownTexts(root: View): List<String> =
        if (!root.isShown) emptyList()
        else if (root is ViewGroup) (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) }
        else listOfNotNull((root as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() })

    private const val KEYSTORE = "AndroidKeyStore"

    class KeystoreProvider : Provider(KEYSTORE, "1.0", "AndroidKeyStore for tests") {
        init {
            put("KeyStore.$KEYSTORE", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec)
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(if (spec.keySize > 0) spec.keySize else 256) }.generateKey()
            keys[spec.keystoreAlias] = key
            return key
        }
    }
}
