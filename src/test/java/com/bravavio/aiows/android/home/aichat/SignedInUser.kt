package com.bravavio.aiows.android.home.aichat

import com.bravavio.aiows.android.auth.TestKeyStore
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Test support: the backend stand-in, waits on the paused main looper, and sign-in through the app's own e-mail code flow. */
object SignedInUser {
    private lateinit var origin: String

    /** Starts the backend stand-in and points the app at it; the phone's key store is stood in for first. */
    fun startBackend() {
        TestKeyStore.install()
        origin = "http://127.0.0.1:${BackendStandIn.start(0)}"
        System.setProperty(ApiOrigin.PROPERTY, origin)
    }

    /** A transcribed recording of the signed-in account in which [speaker] speaks (what an upload leaves on the server). */
    fun recording(title: String, speaker: String, summary: String) {
        val token = ProxyAuthManager.getInstance(HeraApp.getInstance()).getAuthToken()
        val body = """{"type":"transcript","title":"$title","payload":{"info":{"summary":"$summary"},
            "transcript_segments":[{"index":0,"speaker_name":"$speaker","content":"$summary"}]}}"""
        val request = Request.Builder().url("$origin/v3/cards").header("Authorization", "Bearer $token")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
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

    /** Runs a suspend call of the app off the main thread while the main looper turns. */
    fun <T> call(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor("the call") { job.isCompleted }
        @Suppress("OPT_IN_USAGE")
        return job.getCompleted()
    }

    /** Signs [email] in: the code is asked for, read from the stand-in's outbox, and verified. */
    fun signIn(email: String) {
        // On a phone androidx.startup's provider (from the merged manifest) initializes WorkManager.
        if (!WorkManager.isInitialized()) WorkManager.initialize(HeraApp.getInstance(), Configuration.Builder().build())
        val auth = ProxyAuthManager.getInstance(HeraApp.getInstance())
        assertTrue(call { auth.startOtpAuthentication(email) }.isSuccess)
        val code = BackendStandIn.outbox.last { it.contains(email) }.takeLast(6)
        val r = call { auth.authenticateWithOtp(email, code) }
        r.exceptionOrNull()?.let { throw AssertionError("sign-in failed", it) }
        assertTrue(auth.isAuthenticated())
    }
}
