/*
 * Exercises the audio upload path end to end. A signed-in user's recording card is made through
 * ApiClient, its file is queued with AudioUploadManager.enqueueUpload, and WorkManager's unique
 * "audio_upload" work carries out the upload. The tests steer that worker in two ways: through the
 * platform's network state, since the work waits for a connected network, and through AI consent,
 * which pauses the queue when withdrawn and reschedules it when accepted. Progress is read by
 * polling the task row and the part numbers that BackendStandIn records, and the end state is
 * checked on UploadStatusActivity rows.
 */
package com.bravavio.aiows.android.upload

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.TestSignIn.onIo
import com.bravavio.aiows.android.auth.TestSignIn.byEmail
import com.bravavio.aiows.android.auth.TestSignIn.waitFor
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.service.RecordingCardRequests
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import java.io.File
import java.util.concurrent.CountDownLatch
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import com.bravavio.aiows.android.box.device.RecorderOnAir.findByText

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UploadQueueTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /**
     * Getters rather than stored values, so every use fetches the current application and the
     * manager instance for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private val manager get() = AudioUploadManager.getInstance(app)

    /** A signed-in user's recording card and its audio file, made as the app makes them. */
    private fun recordingCard(email: String, audio: File): String {
        byEmail(email)
        // capture returns a nullable epoch, and the !! fails the test at once if there is none
        // after sign-in; the same epoch goes with createCard.
        val epoch = OwnedAudioUpload.capture(app)!!
        val card = onIo {
            // The card is built with offlineFallbackCard and has no object key or size yet; the
            // first test later checks that the finished upload's key shows up in this card's
            // audioRef.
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

    /**
     * single() fails the test if the queue holds no task, or more than one, for the card.
     */
    private fun taskOf(cardId: String) = onIo { manager.getAllTasks() }.single { it.cardId == cardId }

    /**
     * The phone's network as the platform reports it. The upload work needs a connected network
     * (AudioUploadManager.scheduleUploadWork), and Robolectric's default network has no internet
     * capability, so WorkManager holds the worker until the test brings the network up.
     */
    private fun network(connected: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val detailed = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        // The network info is set first, and the active network is read only after that; the !!
        // fails if the shadow reports none.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state))
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // A disconnected network gets empty capabilities: without INTERNET the upload work's
        // network condition stays unmet.
        if (connected) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // The shadow setters above tell no listener, so registered callbacks are called by hand;
        // toList copies them first so a callback that registers or unregisters during the loop
        // does not disturb it.
        shadowOf(cm).networkCallbacks.toList().forEach {
            if (connected) {
                it.onAvailable(network)
                it.onCapabilitiesChanged(network, caps)
            } else {
                it.onLost(network)
            }
        }
    }

    /**
     * single() also asserts that exactly one WorkInfo exists under the unique name.
     */
    private fun uploadWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("audio_upload").get().single()

    private fun statusRow(activity: UploadStatusActivity): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until the adapter has one item and that item is laid out as a child, since
        // getChildAt(0) returns a row only once it is attached.
        waitFor("the upload row") { list.adapter?.itemCount == 1 && list.childCount == 1 }
        return list.getChildAt(0)
    }

    @Test
    fun workerUploadsARecordingAndResumesFromTheSentPartAfterAPause() {
        // The network is up before enqueueing, so the worker can start as soon as it is queued.
        network(true)
        val audio = File(app.filesDir, "meeting.m4a").apply { writeBytes(ByteArray(1_000_000) { (it % 97).toByte() }) }
        val cardId = recordingCard("uploader@example.com", audio)
        val screen = Robolectric.buildActivity(UploadStatusActivity::class.java).setup().get()
        // Per the test's own comment, parts after the first hang on this latch; it is released
        // only after the worker has been cancelled, so the upload cannot finish before consent is
        // withdrawn.
        val stall = CountDownLatch(1).also { BackendStandIn.ossStall = it }
        // BackendStandIn's list of uploaded parts outlives single tests, so this test counts only
        // the entries added after this point.
        val sentBefore = BackendStandIn.ossPartUploads.size

        assertTrue(onIo { manager.enqueueUpload(audio.path, cardId).await() })
        // The worker sends part 1; later parts hang on the stalled link while the user withdraws
        // AI consent, which pauses the queue and stops the worker mid-upload.
        waitFor("part 1") { 1 in BackendStandIn.ossPartUploads.drop(sentBefore) }
        AiConsentGate.withdraw(screen)
        waitFor("the worker to stop") { uploadWork().state == WorkInfo.State.CANCELLED }
        assertTrue(taskOf(cardId).status != UploadStatus.UPLOADED)
        // The static hook is cleared and the latch released, so the blocked call returns and parts
        // sent after the resume go through, and no later test inherits the stall.
        BackendStandIn.ossStall = null
        stall.countDown()

        // Consent given again: the queue is scheduled anew and the upload continues from its checkpoint.
        AiConsentGate.ensureAccepted(screen, onAccepted = {})
        // The wait ends either way: at once if consent is already recorded, or after clicking
        // accept once the dialog is up.
        waitFor("the consent dialog") { AiConsentGate.isAccepted() || clickConsentAccept() }
        waitFor("the resumed upload") { taskOf(cardId).status == UploadStatus.UPLOADED }
        // Part 1 was sent exactly once since sentBefore, which shows the resumed upload went on
        // from its checkpoint instead of starting over.
        assertEquals(1, BackendStandIn.ossPartUploads.drop(sentBefore).count { it == 1 })
        val task = taskOf(cardId)
        assertTrue(task.objectKey!!.startsWith("owned-audio/v1/"))
        val epoch = OwnedAudioUpload.capture(app)!!
        val card = onIo { ApiClient.apiService.getCard(cardId, epoch).await() }
        // The card on the server now points at the same object key as the finished task.
        assertEquals(task.objectKey, card.data.payload.info?.audioRef?.objectKey)

        val activity = Robolectric.buildActivity(UploadStatusActivity::class.java).setup().get()
        val row = statusRow(activity)
        assertEquals("meeting.m4a", row.findViewById<TextView>(R.id.tv_file_name).text.toString())
        // The status text is compared directly with UploadStatus.UPLOADED, so the row shows that
        // status value itself.
        assertEquals(UploadStatus.UPLOADED, row.findViewById<TextView>(R.id.tv_status).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.btn_retry).visibility)
    }

    @Test
    fun failedUploadIsRetriedFromTheStatusScreenOnceItsFileIsBack() {
        // With the network down, the worker cannot start before the file is removed below.
        network(false)
        val audio = File(app.filesDir, "lost.m4a").apply { writeBytes(ByteArray(50_000) { 7 }) }
        val cardId = recordingCard("retrier@example.com", audio)
        assertTrue(onIo { manager.enqueueUpload(audio.path, cardId).await() })
        // The bytes are kept so the same file can be put back before the retry.
        val bytes = audio.readBytes()
        audio.delete()

        // Bringing the network up lets the worker run and find the audio file gone.
        network(true)
        waitFor("the worker to give up") { taskOf(cardId).status == UploadStatus.FAILED }

        val activity = Robolectric.buildActivity(UploadStatusActivity::class.java).setup().get()
        val row = statusRow(activity)
        assertEquals(UploadStatus.FAILED, row.findViewById<TextView>(R.id.tv_status).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.tv_failure_reason).text.contains("local audio file missing"))

        // The file is restored before the retry is clicked, so the retried upload finds it.
        audio.writeBytes(bytes)
        // Consent is asked first; accepting it queues the retry, which the worker then uploads.
        row.findViewById<View>(R.id.btn_retry).performClick()
        waitFor("the consent dialog") { AiConsentGate.isAccepted() || clickConsentAccept() }
        waitFor("the retried upload") { taskOf(cardId).status == UploadStatus.UPLOADED }
    }

    /**
     * Returns false when no dialog or no button with the accept text is found, so a waitFor around
     * it keeps polling; returns true once the button has been clicked.
     */
    private fun clickConsentAccept(): Boolean {
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() ?: return false
        val accept = app.getString(R.string.ai_consent_accept)
        val button = findByText(dialog.window!!.decorView, accept) ?: return false
        button.performClick()
        return true
    }
}
