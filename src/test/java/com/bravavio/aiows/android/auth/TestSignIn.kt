package com.bravavio.aiows.android.auth

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.proxy.UserSession
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.rx3.await
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Test support: the backend stand-in, waits on the paused main looper, and sign-in through the app's
 * own auth manager with the code the stand-in delivers (read from its outbox).
 */
object TestSignIn {

    /** Starts the backend stand-in and points the app at it; the phone's key store is stood in for first. */
    fun backend() {
        TestKeyStore.install()
        System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
    }

    /**
     * What the app's process start does before a screen opens that Robolectric leaves out: the manifest's
     * androidx.startup provider starting WorkManager. Then signs out, since the auth manager is
     * a process singleton and would carry an earlier test's session.
     */
    fun appStart(context: Context) {
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
        HybridAuthManager.getInstance(context).logout()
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

    /** The device's network as validated internet (Robolectric's default network is not validated). */
    fun online(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    val auth: HybridAuthManager get() = HybridAuthManager.getInstance(RuntimeEnvironment.getApplication())

    /**
     * How long a wait gives its condition: [WAIT_ROUNDS] turns of the main looper (each moves its clock by the
     * real time since the last, at most the wait's step, and pauses 20 ms, so two minutes at the least), or, where
     * the turns crawl on a loaded machine, [WAIT_BACKSTOP_MS] of real time. The app's background work (stand-in
     * calls, Room, WorkManager) takes seconds even on a loaded machine, so a passing run reaches neither.
     */
    const val WAIT_ROUNDS = 6_000
    const val WAIT_BACKSTOP_MS = 10 * 60_000L

    /**
     * One turn of the main looper: its clock moves by the real time since [turnedAt], at most [stepMs], so the app's
     * timeouts never run ahead of the stand-ins' threads on a loaded machine; with [stepMs] 0 it only runs what is due.
     * Gives the time of this turn.
     */
    fun turn(stepMs: Long, turnedAt: Long): Long {
        val now = System.currentTimeMillis()
        val looper = shadowOf(Looper.getMainLooper())
        if (stepMs > 0) looper.idleFor(Duration.ofMillis((now - turnedAt).coerceIn(1, stepMs))) else looper.idle()
        return now
    }

    /** Whether a wait begun at [startedAt] (real time) that has turned the main looper [rounds] times has had its time. */
    fun waitedOut(rounds: Int, startedAt: Long): Boolean =
        rounds >= WAIT_ROUNDS || System.currentTimeMillis() - startedAt >= WAIT_BACKSTOP_MS

    /** Runs the main looper ([turn], at most [stepMs] a round) until [read] gives a value, for as long as [waitedOut] allows. */
    fun <T> await(what: String, stepMs: Long = 50, read: () -> T?): T {
        val startedAt = System.currentTimeMillis()
        var turnedAt = startedAt
        var rounds = 0
        while (!waitedOut(rounds++, startedAt)) {
            turnedAt = turn(stepMs, turnedAt)
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Runs the main looper ([turn], at most [stepMs] a round) until [done] holds, for as long as [await] waits. */
    fun waitFor(what: String = "the condition", stepMs: Long = 0, done: () -> Boolean) {
        await(what, stepMs) { true.takeIf { done() } }
    }

    /** Runs [block] on IO while the main looper keeps turning (the app's calls post back to it); rethrows its failure. */
    fun <T> onIo(what: String = "the call", stepMs: Long = 0, block: suspend () -> T): T {
        @Suppress("OPT_IN_USAGE")
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        await(what, stepMs) { job.takeIf { it.isCompleted } }
        @Suppress("OPT_IN_USAGE")
        return job.getCompleted()
    }

    /** Runs a suspend call of the app on the main thread, as its screens do, and waits for it. */
    fun <T> drive(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.Main).async { block() }
        await("the call") { job.takeIf { it.isCompleted } }
        @Suppress("OPT_IN_USAGE")
        return job.getCompleted()
    }

    fun outboxSize(): Int = BackendStandIn.outbox.size

    /** The newest one-time code delivered to [login] after [since] messages were in the outbox. */
    fun codeFor(login: String, since: Int): String = await("the code sent to $login") {
        synchronized(BackendStandIn.outbox) { BackendStandIn.outbox.drop(since).toList() }
            .lastOrNull { it.contains(" $login:") }
            ?.let { Regex("code is (\\d{6})").find(it)?.groupValues?.get(1) }
    }

    /** Signs [email] in with the code the backend stand-in mails; returns the stored session. */
    fun signIn(context: Context, email: String): UserSession {
        // On a phone androidx.startup's provider (from the merged manifest) initializes WorkManager,
        // which sign-in's account-switch cleanup reaches.
        if (!WorkManager.isInitialized()) WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
        val auth = HybridAuthManager.getInstance(context)
        val since = outboxSize()
        onIo("the code to be sent") { auth.startOtpAuthentication(email) }.getOrThrow()
        val code = codeFor(email, since)
        onIo("the sign-in") { auth.authenticateWithOtp(email, code) }.getOrThrow()
        return auth.tokenManager.getCurrentSession()!!
    }

    /** Signs [email] in by e-mail code and returns the signed-in user id. */
    fun byEmail(email: String): String = signIn(RuntimeEnvironment.getApplication(), email).userId

    /** Signs in by SMS code (the captcha token as the captcha page would hand it over). */
    fun byPhone(phone: String): String {
        val since = outboxSize()
        drive { auth.startSmsOtpAuthentication(phone, "captcha-token") }.getOrThrow()
        val code = codeFor(phone, since)
        drive { auth.authenticateWithSmsOtp(phone, code) }.getOrThrow()
        return auth.getCurrentUserId()!!
    }

    /**
     * A returning user: an earlier test's account leaves, [email] signs in and has a name (onboarded),
     * so the app's start goes home. The app is installed from an APK, not from Play (Robolectric has
     * no install source, which the app reads as Play and keeps for the process): updates are asked
     * of the app's own server. Returns the user id.
     */
    fun onboarded(email: String): String {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.packageinstaller", "com.android.packageinstaller")
        TestKeyStore.install()
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        HybridAuthManager.getInstance(app).logout()
        val userId = byEmail(email)
        val saved = onIo("the name", 50) { MemoryRepository.saveIdentity(listOf("Tester"), null).await() }
        check(saved is MemoryResult.Success) { "about-you: $saved" }
        return userId
    }

    /** A transcribed recording of the signed-in account in which [speaker] speaks (what an upload leaves on the server). */
    fun recording(title: String, speaker: String, summary: String) {
        val token = ProxyAuthManager.getInstance(HeraApp.getInstance()).getAuthToken()
        val body = """{"type":"transcript","title":"$title","payload":{"info":{"summary":"$summary"},
            "transcript_segments":[{"index":0,"speaker_name":"$speaker","content":"$summary"}]}}"""
        val request = Request.Builder().url("${System.getProperty(ApiOrigin.PROPERTY)}/v3/cards")
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
    }

    /** Whether [root] or a view under it shows [text]. */
    fun shows(root: View, text: String): Boolean =
        (root as? TextView)?.text?.toString() == text ||
            (root is ViewGroup && (0 until root.childCount).any { shows(root.getChildAt(it), text) })

    /** The texts of the shown text views under [root], in layout order. */
    fun shownTexts(root: View): List<String> =
        if (!root.isShown) emptyList()
        else if (root is ViewGroup) (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) }
        else listOfNotNull((root as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() })
}
