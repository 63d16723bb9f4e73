package com.bravavio.aiows.android.trans

import com.bravavio.aiows.android.auth.TestKeyStore
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileSyncRequest
import com.bravavio.aiows.android.home.bean.FileSyncResponse
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import androidx.work.Configuration
import androidx.work.WorkManager
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

/**
 * What the trans/ and voiceprint/ tests share: the backend stand-in, a user signed in through the
 * app's own e-mail code sign-in, and a recording uploaded and bound the way the app's upload does it
 * (file-upload URL, PUT of the audio, offline bind).
 */
object TransFixture {

    fun backend() {
        TestKeyStore.install()
        System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
    }

    /** Runs [block] off the main thread while the paused main looper is run, and returns its value. */
    fun <T> offMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        val thread = Thread { result = runCatching { runBlocking { block() } } }
        thread.start()
        await("background work") { result }
        return result!!.getOrThrow()
    }

    /** Runs the main looper in small clock steps until [read] gives a value (about 20 s at most). */
    fun <T> await(what: String, read: () -> T?): T {
        // Counted in rounds, not by the clock: the app's clock is the test's own, run by idleFor.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Signs [email] in with the code the stand-in mails, through the app's auth manager. */
    fun signIn(email: String = "ana@example.com") {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's androidx-startup provider does not run under Robolectric, so WorkManager,
        // which sign-in's account-switch cleanup reaches, is set up here as that provider would.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val auth = HybridAuthManager.getInstance(app)
        if (auth.isAuthenticated()) return
        offMain { auth.startOtpAuthentication(email).getOrThrow() }
        val code = BackendStandIn.outbox.last { it.contains(email) }.let { Regex("code is (\\d{6})").find(it)!!.groupValues[1] }
        offMain { auth.authenticateWithOtp(email, code).getOrThrow() }
        consentToAi()
    }

    /** Accepts the AI data consent in the app's own consent dialog, which uploads and transcripts need. */
    fun consentToAi() {
        if (AiConsentGate.isAccepted()) return
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        AiConsentGate.ensureAccepted(host, onAccepted = {})!!.findViewById<View>(R.id.primary_button).performClick()
        check(AiConsentGate.isAccepted())
    }

    /** Asks for an upload URL for [fileName] and PUTs [audio] there, as the app's upload does; no bind yet. */
    fun uploaded(fileName: String, audio: ByteArray, put: Boolean = true): FileSyncResponse.FileSyncBean {
        val upload = offMain {
            ApiClient.getApiService().createFileUploadUrl(FileSyncRequest(fileName = fileName, fileSize = audio.size.toLong(), contentType = "audio/mp4", duration = 3)).await()
        }.data
        if (put) {
            val connection = URL(upload.upload_url).openConnection() as HttpURLConnection
            connection.requestMethod = "PUT"
            connection.doOutput = true
            connection.outputStream.use { it.write(audio) }
            check(connection.responseCode == 200) { "upload answered ${connection.responseCode}" }
        }
        return upload
    }

    /** Uploads [audio] as [fileName] and binds it, as the app's upload does; returns the new card's id. */
    fun recording(fileName: String = "weekly-sync.m4a", audio: ByteArray = ByteArray(48_000) { (it % 251).toByte() }): String {
        val api = ApiClient.getApiService()
        val upload = uploaded(fileName, audio)
        val bound = offMain {
            api.offlineBind(FileOfflineBindRequest(cardId = upload.card_id!!, objectKey = upload.object_key!!, fileSize = audio.size.toLong(), durationSec = 3.0)).await()
        }
        val cardId = bound.data!!.cardId!!
        return cardId
    }

    /** The object key of [cardId]'s audio, as the app's card read gives it. */
    fun objectKeyOf(cardId: String): String = offMain {
        ApiClient.getApiService().getCard(cardId).await()
    }.data.payload.info.audioRef!!.objectKey!!

    /** The text of every shown TextView under [view], in screen order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The shown view under [root] whose text is [text]. */
    fun withText(root: View, text: String): View? = when {
        !root.isShown -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { withText(root.getChildAt(it), text) }
        else -> null
    }

    /** The decor of the dialog shown last. */
    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** Opens the detail page of [cardId] and waits until its transcript is listed. */
    fun openDetail(cardId: String): RecordingDetailV3Activity {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(
            RecordingDetailV3Activity::class.java,
            RecordingDetailV3Activity.newInstance(app, cardId = cardId, openTranscript = true),
        ).setup().get()
        val list = activity.findViewById<View>(R.id.recordingTranscriptSpeakerList)
        await("the transcript") { texts(list).takeIf { t -> t.any { it.contains("stand-in transcript") } } }
        return activity
    }
}
