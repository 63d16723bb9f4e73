package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.TestKeyStore
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.LoginOutcome
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Test support: the backend stand-in, an account signed in through the app's own e-mail code flow
 * (the code is read from the stand-in's outbox), and waits that keep the paused main looper turning
 * while background work posts back to it.
 */
object FileSyncTestSupport {

    fun startBackend() {
        TestKeyStore.install()
        System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
    }

    /** Signs [email] in with the app's e-mail code flow; returns the user id. */
    fun signIn(email: String): String {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's androidx.startup provider initializes WorkManager on a phone; Robolectric
        // starts no providers.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val auth = HybridAuthManager.getInstance(app)
        check(call { auth.startOtpAuthentication(email) }.getOrThrow())
        val code = BackendStandIn.outbox.last { it.contains(email) }.substringAfterLast(' ')
        check(call { auth.authenticateWithOtp(email, code) }.getOrThrow() is LoginOutcome.SessionReady)
        return auth.currentUserId!!
    }

    /** Runs a suspend call of the app off the main thread while the main looper turns. */
    fun <T> call(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor("the call") { job.isCompleted }
        @Suppress("OPT_IN_USAGE")
        job.getCompletionExceptionOrNull()?.let { throw it }
        @Suppress("OPT_IN_USAGE")
        return job.getCompleted()
    }

    /** Runs the main looper until [done] holds, for at most 20 s of real time. */
    fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }
}
