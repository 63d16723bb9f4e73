package com.bravavio.aiows.android

import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.TestKeyStore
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

    fun startBackend() {
        System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
    }

    /** Signs [email] in with the app's e-mail code flow and gives it a name (onboarded); returns the user id. */
    fun signIn(email: String): String {
        val app = RuntimeEnvironment.getApplication()
        // Installed from an APK, not from Play (Robolectric has no install source, which the app reads
        // as Play and keeps for the process): updates are asked of the app's own server.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.packageinstaller", "com.android.packageinstaller")
        TestKeyStore.install()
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
}
