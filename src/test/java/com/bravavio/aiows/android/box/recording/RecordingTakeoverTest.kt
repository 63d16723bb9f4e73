/*
 * Connects a recorder that already has an open recording file and checks that RecordingManager,
 * with no call from the test, comes to show it as recording with its authority settled. Stopping
 * from the app must then clear the recorder's open file and leave it with exactly one more
 * finished recording than it had before the connect.
 */
package com.bravavio.aiows.android.box.recording

import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The connect itself hands the recorder to RecordingManager, which asks the recorder whether it is recording. */
@RunWith(RobolectricTestRunner::class)
class RecordingTakeoverTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Points ApiOrigin at the loopback backend once for the class, before any connect
            // reaches the network.
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun aRecordingTheRecorderRunsWhenItConnectsIsShownAndStopsFromTheApp() {
        // A set recordingFile makes the recorder report an ongoing recording when it is asked
        // after the connect.
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:51", name = "Hera_EE51").apply { recordingFile = "REC_0900.opus" }
        val before = recorder.recordings.size
        val manager = RecorderOnAir.connect(recorder, "clip.takeover@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }
        val recording = RecordingManager.getInstance(RuntimeEnvironment.getApplication())

        // isRecording alone is not enough; the takeover counts as done only once
        // recordingAuthorityPending has also cleared.
        RecorderOnAir.await("the recording taken over") { recording.isRecording.value && !recording.recordingAuthorityPending.value }
        recording.stopRecording()
        // Both sides must agree: the app stops showing a recording and the recorder closes its
        // open file.
        RecorderOnAir.await("stopped") { !recording.isRecording.value && recorder.recordingFile == null }
        assertEquals(before + 1, recorder.recordings.size)
        assertFalse(recording.recordingAuthorityPending.value)
    }
}
