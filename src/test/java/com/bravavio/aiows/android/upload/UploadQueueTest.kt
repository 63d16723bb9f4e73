package com.bravavio.aiows.android.upload

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.TestSignIn.onIo
import com.bravavio.aiows.android.auth.TestSignIn.byEmail
import com.bravavio.aiows.android.auth.TestSignIn.waitFor
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.service.RecordingCardRequests
import java.io.File
import java.util.UUID
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UploadQueueTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = AudioUploadManager.getInstance(app)

    /** A signed-in user's recording card and its audio file, made as the app makes them. */
    private fun recordingCard(email: String, audio: File): String {
        byEmail(email)
        val epoch = OwnedAudioUpload.capture(app)!!
        val card = onIo {
            ApiClient.apiService.createCard(
                RecordingCardRequests.offlineFallbackCard(
                    title = "Weekly sync", meetingTimeMs = 1_700_000_000_000L, durationMs = 60_000L,
                    audioObjectKey = null, fileSize = null, fileName = audio.name,
                    recordingSessionId = UUID.randomUUID().toString(), language = null,
                ),
                epoch,
            ).await()
        }
        assertTrue(card.success)
        return card.data.card_id
    }

    private fun taskOf(cardId: String) = onIo { manager.getAllTasks() }.single { it.cardId == cardId }

    private fun statusRow(activity: UploadStatusActivity): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor("the upload row") { list.adapter?.itemCount == 1 && list.childCount == 1 }
        return list.getChildAt(0)
    }

    @Test
    fun recordingUploadsToOssAndTheStatusScreenShowsItUploaded() {
        val audio = File(app.filesDir, "meeting.m4a").apply { writeBytes(ByteArray(300_000) { (it % 97).toByte() }) }
        val cardId = recordingCard("uploader@example.com", audio)

        assertTrue(onIo { manager.enqueueUpload(audio.path, cardId).await() })
        // The worker's step (AudioUploadWorker runs it; WorkManager does not start it under Robolectric).
        assertEquals(AudioUploadManager.UploadResult.SUCCESS, onIo { manager.processNextTask() })

        val task = taskOf(cardId)
        assertEquals(UploadStatus.UPLOADED, task.status)
        assertTrue(task.objectKey!!.startsWith("owned-audio/v1/"))
        val epoch = OwnedAudioUpload.capture(app)!!
        val card = onIo { ApiClient.apiService.getCard(cardId, epoch).await() }
        assertEquals(task.objectKey, card.data.payload.info?.audioRef?.objectKey)

        val activity = Robolectric.buildActivity(UploadStatusActivity::class.java).setup().get()
        val row = statusRow(activity)
        assertEquals("meeting.m4a", row.findViewById<TextView>(R.id.tv_file_name).text.toString())
        assertEquals(UploadStatus.UPLOADED, row.findViewById<TextView>(R.id.tv_status).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.btn_retry).visibility)
    }

    @Test
    fun failedUploadIsRetriedFromTheStatusScreenOnceItsFileIsBack() {
        val audio = File(app.filesDir, "lost.m4a").apply { writeBytes(ByteArray(50_000) { 7 }) }
        val cardId = recordingCard("retrier@example.com", audio)
        assertTrue(onIo { manager.enqueueUpload(audio.path, cardId).await() })
        val bytes = audio.readBytes()
        audio.delete()

        assertEquals(AudioUploadManager.UploadResult.GIVE_UP, onIo { manager.processNextTask() })
        assertEquals(UploadStatus.FAILED, taskOf(cardId).status)

        val activity = Robolectric.buildActivity(UploadStatusActivity::class.java).setup().get()
        val row = statusRow(activity)
        assertEquals(UploadStatus.FAILED, row.findViewById<TextView>(R.id.tv_status).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.tv_failure_reason).text.contains("local audio file missing"))

        audio.writeBytes(bytes)
        // Consent is asked first; accepting it queues the retry.
        row.findViewById<View>(R.id.btn_retry).performClick()
        waitFor("the consent dialog") { com.bravavio.aiows.android.common.dialog.AiConsentGate.isAccepted() || clickConsentAccept() }
        waitFor("the retry") { taskOf(cardId).status == UploadStatus.PENDING }

        assertEquals(AudioUploadManager.UploadResult.SUCCESS, onIo { manager.processNextTask() })
        assertEquals(UploadStatus.UPLOADED, taskOf(cardId).status)
    }

    private fun clickConsentAccept(): Boolean {
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() ?: return false
        val accept = app.getString(R.string.ai_consent_accept)
        val button = findByText(dialog.window!!.decorView, accept) ?: return false
        button.performClick()
        return true
    }

    private fun findByText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) findByText(view.getChildAt(i), text)?.let { return it }
        }
        return null
    }
}
