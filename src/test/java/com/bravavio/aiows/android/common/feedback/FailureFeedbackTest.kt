/*
 * Drives one upload into the failed state, then sends feedback from that upload's row on the
 * upload status screen. The helper network switches the shadowed ConnectivityManager between
 * connected and disconnected and tells each registered network callback. The test blocks the
 * network, queues an upload and deletes its audio file, then restores the network and waits for
 * the FAILED status. The row opens a FigDialog whose note field and checkbox are found by walking
 * the view tree with find. The sent report is then picked out of BackendStandIn.feedbackReceived
 * by its trace_id.
 */
package com.bravavio.aiows.android.common.feedback

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.service.RecordingCardRequests
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.upload.AudioUploadManager
import com.bravavio.aiows.android.upload.OwnedAudioUpload
import com.bravavio.aiows.android.upload.UploadStatus
import com.bravavio.aiows.android.upload.UploadStatusActivity
import java.io.File
import java.util.Base64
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Feedback on a failed upload, from its row on the upload status screen, with a screenshot of the screen. */
@RunWith(RobolectricTestRunner::class)
class FailureFeedbackTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /**
     * A getter rather than a stored value, so it reads the application Robolectric set up for the
     * test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Sets the active network info and its capabilities to match connected, then calls every
     * registered callback: onAvailable and onCapabilitiesChanged when connected, onLost otherwise.
     */
    private fun network(connected: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val detailed = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state))
        // The capabilities and the callbacks below are all keyed by this one Network.
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // A disconnected network keeps empty capabilities; a connected one gets INTERNET and
        // VALIDATED.
        if (connected) listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // The callbacks are copied with toList() first, so a callback that registers or
        // unregisters during the loop does not change the list being iterated.
        shadowOf(cm).networkCallbacks.toList().forEach { if (connected) { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) } else it.onLost(network) }
    }

    /**
     * Depth-first search that returns the first view of type cls, the root included; children are
     * tried in index order, and a non-matching leaf yields null.
     */
    private fun <T : View> find(view: View, cls: Class<T>): T? = if (cls.isInstance(view)) cls.cast(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls) } }

    @Test
    fun failedUploadFeedbackSendsTheNoteItsContextAndTheScreenshot() {
        // Offline first, so the queued upload cannot run before its audio file is deleted.
        network(false)
        val userId = TestSignIn.onboarded("failure@example.com")
        // An upload whose audio file is gone by the time the network is back fails for good.
        val audio = File(app.filesDir, "lost.m4a").apply { writeBytes(ByteArray(20_000) { 7 }) }
        // The card is created through the API with no audio object key or file size, naming only
        // the local file.
        val card = TestSignIn.onIo {
            ApiClient.apiService.createCard(RecordingCardRequests.offlineFallbackCard(title = "Lost", meetingTimeMs = 1_700_000_000_000L,
                durationMs = 60_000L, audioObjectKey = null, fileSize = null, fileName = audio.name,
                recordingSessionId = UUID.randomUUID().toString(), language = null), OwnedAudioUpload.capture(app)!!).await()
        }.data.card_id
        val manager = AudioUploadManager.getInstance(app)
        assertTrue(TestSignIn.onIo { manager.enqueueUpload(audio.path, card).await() })
        // The file is deleted while still offline; once the network returns, the upload cannot
        // find its audio and fails.
        audio.delete()
        network(true)
        // single requires exactly one task for this card.
        TestSignIn.waitFor("the upload to fail") { TestSignIn.onIo { manager.getAllTasks() }.single { it.cardId == card }.status == UploadStatus.FAILED }

        val screen = Robolectric.buildActivity(UploadStatusActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Only the one failed upload exists, so exactly one row is expected.
        TestSignIn.waitFor("the failed row", stepMs = 50) { list.childCount == 1 }
        list.getChildAt(0).findViewWithTag<View>("hera.failure-feedback.entry").performClick()
        val dialog = ShadowDialog.getLatestDialog() as FigDialog
        find(dialog.window!!.decorView, EditText::class.java)!!.setText("Upload failed after the train tunnel")
        // The checkbox must be enabled before it is ticked; the report below is still expected to
        // carry diagnostic_log as disabled.
        find(dialog.window!!.decorView, CheckBox::class.java)!!.apply { assertTrue(isEnabled) }.isChecked = true
        dialog.findViewById<View>(R.id.primary_button).performClick()

        // Snapshots the list under its own lock, then takes the latest entry whose trace_id is
        // this user's id; await returns that entry once it exists.
        val received = TestSignIn.await("the feedback at the stand-in", stepMs = 50) {
            synchronized(BackendStandIn.feedbackReceived) { BackendStandIn.feedbackReceived.toList() }.lastOrNull { it.get("trace_id")?.asString == userId }
        }
        // The typed note comes first, then a blank line and the diagnostics segment.
        assertTrue(received.get("note").asString.startsWith("Upload failed after the train tunnel\n\n[Hera diagnostics v1] "))
        val context = received.getAsJsonObject("context")
        assertEquals("captured", context.get("screenshot_status").asString)
        assertEquals("disabled", context.get("diagnostic_log").asString)
        assertEquals("recording-uploads", context.get("page").asString)
        val jpeg = Base64.getDecoder().decode(received.getAsJsonObject("screenshot").get("data").asString)
        // 0xFF 0xD8 is the JPEG start-of-image marker; masking with 0xFF turns the signed bytes
        // into 0 to 255 so they compare with the ints.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
    }
}
