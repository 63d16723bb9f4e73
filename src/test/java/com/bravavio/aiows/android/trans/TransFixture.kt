package com.bravavio.aiows.android.trans

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.auth.TestSignIn.onIo
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileSyncRequest
import com.bravavio.aiows.android.home.bean.FileSyncResponse
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.rx3.await
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * What the trans/ and voiceprint/ tests share: a user signed in (TestSignIn) who accepted the AI
 * consent, and a recording uploaded and bound the way the app's upload does it (file-upload URL,
 * PUT of the audio, offline bind).
 */
object TransFixture {

    /** Signs [email] in with the code the stand-in mails (unless signed in already) and accepts the AI consent. */
    fun signIn(email: String = "ana@example.com") {
        if (!TestSignIn.auth.isAuthenticated()) TestSignIn.byEmail(email)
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
        val upload = onIo(stepMs = 50) {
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

    /** Uploads [audio] as [fileName] ([durationSec] long) and binds it, as the app's upload does; returns the new card's id. */
    fun recording(fileName: String = "weekly-sync.m4a", audio: ByteArray = ByteArray(48_000) { (it % 251).toByte() }, durationSec: Double = 3.0): String {
        val api = ApiClient.getApiService()
        val upload = uploaded(fileName, audio)
        val bound = onIo(stepMs = 50) {
            api.offlineBind(FileOfflineBindRequest(cardId = upload.card_id!!, objectKey = upload.object_key!!, fileSize = audio.size.toLong(), durationSec = durationSec)).await()
        }
        val cardId = bound.data!!.cardId!!
        return cardId
    }

    /** The object key of [cardId]'s audio, as the app's card read gives it. */
    fun objectKeyOf(cardId: String): String = onIo(stepMs = 50) {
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
