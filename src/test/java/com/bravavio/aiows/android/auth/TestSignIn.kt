package com.bravavio.aiows.android.auth

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import com.bravavio.aiows.android.auth.proxy.UserSession
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Test support: waiting on the paused main looper, and an e-mail sign-in through the app's auth manager. */
object TestSignIn {

    /**
     * What the app's process start does before a screen opens that Robolectric leaves out: the manifest's
     * androidx.startup provider starting WorkManager. Then signs out, since the auth manager is
     * a process singleton and would carry an earlier test's session.
     */
    fun appStart(context: Context) {
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
        HybridAuthManager.getInstance(context).logout()
    }

    /** The device's network as validated internet (Robolectric's default network is not validated). */
    fun online(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper (its clock moved [stepMs] per round) until [read] gives a value, for up to 20 s real time. */
    fun <T> await(what: String, stepMs: Long = 50, read: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            val looper = shadowOf(Looper.getMainLooper())
            if (stepMs > 0) looper.idleFor(Duration.ofMillis(stepMs)) else looper.idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Runs [block] on IO while the main looper keeps turning (the auth calls post back to it). */
    fun <T> onIo(what: String, block: suspend () -> T): T {
        @Suppress("OPT_IN_USAGE")
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        await(what, stepMs = 0) { job.takeIf { it.isCompleted } }
        @Suppress("OPT_IN_USAGE")
        return job.getCompleted()
    }

    /** Signs [email] in with the code the backend stand-in mails; returns the stored session. */
    fun signIn(context: Context, email: String): UserSession {
        val auth = HybridAuthManager.getInstance(context)
        onIo("the code to be sent") { auth.startOtpAuthentication(email) }.getOrThrow()
        val code = BackendStandIn.outbox.last { it.contains(email) }.substringAfter("code is ").trim()
        onIo("the sign-in") { auth.authenticateWithOtp(email, code) }.getOrThrow()
        return auth.tokenManager.getCurrentSession()!!
    }
}
