package com.bravavio.aiows.android.auth

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test support for the account tests: the backend stand-in, waits that run the paused main looper,
 * and sign-in through the app's own auth manager with the code the stand-in delivers.
 */
object SignedIn {

    fun backend() {
        TestKeyStore.install()
        System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
    }

    /** What the device does at launch and Robolectric does not: androidx.startup's provider starts WorkManager. */
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // Robolectric gives each test a new Application in the same JVM: the app's process-wide auth
        // manager would keep an earlier test's Application (and its stores), so it is dropped here
        // as a new process starts without it.
        ProxyAuthManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    val auth: HybridAuthManager get() = HybridAuthManager.getInstance(RuntimeEnvironment.getApplication())

    /** Runs the main looper in small clock steps until [read] gives a value (about 20 s real time). */
    fun <T> await(what: String, read: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Runs a suspend call of the app on the main thread, as its screens do, and waits for it. */
    fun <T> drive(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.Main).async { block() }
        await("the call") { job.takeIf { it.isCompleted } }
        return job.getCompleted()
    }

    /** The newest one-time code delivered to [login] after [since] messages were in the outbox. */
    fun codeFor(login: String, since: Int): String = await("the code sent to $login") {
        synchronized(BackendStandIn.outbox) { BackendStandIn.outbox.drop(since).toList() }
            .lastOrNull { it.contains(" $login:") }
            ?.let { Regex("code is (\\d{6})").find(it)?.groupValues?.get(1) }
    }

    /** Whether [root] or a view under it shows [text]. */
    fun shows(root: android.view.View, text: String): Boolean =
        (root as? android.widget.TextView)?.text?.toString() == text ||
            (root is android.view.ViewGroup && (0 until root.childCount).any { shows(root.getChildAt(it), text) })

    fun outboxSize(): Int = BackendStandIn.outbox.size

    /** Signs in by e-mail code and returns the signed-in user id. */
    fun byEmail(email: String): String {
        val since = outboxSize()
        drive { auth.startOtpAuthentication(email) }.getOrThrow()
        val code = codeFor(email, since)
        drive { auth.authenticateWithOtp(email, code) }.getOrThrow()
        return auth.getCurrentUserId()!!
    }

    /** Signs in by SMS code (the captcha token as the captcha page would hand it over). */
    fun byPhone(phone: String): String {
        val since = outboxSize()
        drive { auth.startSmsOtpAuthentication(phone, "captcha-token") }.getOrThrow()
        val code = codeFor(phone, since)
        drive { auth.authenticateWithSmsOtp(phone, code) }.getOrThrow()
        return auth.getCurrentUserId()!!
    }
}
