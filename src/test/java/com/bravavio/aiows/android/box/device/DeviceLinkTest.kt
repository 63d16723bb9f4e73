/*
 * Tests BleDeviceManager and RecordingManager against a RecorderDeviceStandIn connected through
 * RecorderOnAir. Each test then checks what the recorder heard or holds against what the app
 * keeps. The key and unbind tests compare the recorder's storedKey with KeyManager's key for its
 * address. The recording tests compare the recordings or files the recorder and the app keep. The
 * last test drives RealtimeRecorder directly with McuMessage values, with no link at all.
 */
package com.bravavio.aiows.android.box.device

import android.os.SystemClock
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.ralsanix.ai.box.sdk.realtime.RealtimeRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Binding, reconnection, device information, unbind and recording on a connected recorder (the device stand-in), through BleDeviceManager and RecordingManager. */
@RunWith(RobolectricTestRunner::class)
class DeviceLinkTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun aKeyTheDeviceDoesNotHoldIsRejectedAndTheLinkDrops() {
        // The recorder already holds a different key before the app connects, so the key the app
        // offers does not match it.
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:21", name = "Hera_EE21").apply { storedKey = "someone-elses-key" }
        val manager = RecorderOnAir.connect(recorder, "clip.reject@example.com")

        // The link drop is awaited only after the recorder has heard an APP&SK& command, so the
        // drop follows the key exchange rather than a failed connect.
        RecorderOnAir.await("the device's answer to the key") { recorder.heard.any { it.startsWith("APP&SK&") } }
        RecorderOnAir.await("the link to drop") { manager.connectionState.value == ConnectionState.DISCONNECTED }
        // The refused bind must leave the recorder's own key untouched.
        assertEquals("someone-elses-key", recorder.storedKey)
        assertTrue(manager.connectionState.value != ConnectionState.CONNECTED)
    }

    @Test
    fun aRecorderSwitchedOffIsReconnectedOnceItIsBackOn() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:29", name = "Hera_EE29")
        val manager = RecorderOnAir.connect(recorder, "clip.off@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }

        // The recorder goes off (its link drops as a phone sees it) and stays off for 10 s of the looper clock, the
        // app's attempt to reach it meanwhile left unanswered; once it is back on, the app connects again by itself.
        RecorderOnAir.switchOff(recorder.address)
        // Waits until the app sees the link gone before the off period starts, so the 10 s count
        // begins from a dropped link.
        RecorderOnAir.await("the link gone") { manager.connectionState.value != ConnectionState.CONNECTED }
        // The clock moves in the wait's small steps, so the app's background work keeps pace with it.
        val offUntil = SystemClock.uptimeMillis() + 10_000
        RecorderOnAir.await("10 s with the recorder off") { SystemClock.uptimeMillis() >= offUntil }
        // Still not connected after 10 s, so the reconnect awaited next can only follow switchOn.
        assertTrue(manager.connectionState.value != ConnectionState.CONNECTED)
        RecorderOnAir.switchOn(recorder)
        RecorderOnAir.await("reconnected") { manager.connectionState.value == ConnectionState.CONNECTED }
    }

    @Test
    fun informationShowsBatteryAndVersionsTheDeviceReports() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:22", name = "Hera_EE22")
        val manager = RecorderOnAir.connect(recorder, "clip.info@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }

        // No versions are set on this recorder, so the values asserted below are the ones it
        // reports by default. The wait ends on the Wi-Fi version, and the firmware version is read
        // from the same status.
        manager.queryDeviceFirmwareVersions()
        RecorderOnAir.await("versions") { manager.deviceRuntimeStatus.value.wifiFirmwareVersion != null }
        val status = manager.deviceRuntimeStatus.value
        assertEquals("1.2.0", status.firmwareVersion)
        assertEquals("3.0.1", status.wifiFirmwareVersion)
        // Battery is awaited separately, since it may arrive after the versions.
        RecorderOnAir.await("battery") { manager.deviceRuntimeStatus.value.liveBatteryPercent != null }
        assertEquals(76, manager.deviceRuntimeStatus.value.liveBatteryPercent)
    }

    @Test
    fun unbindReleasesTheKeyOnTheDeviceAndInTheApp() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:23", name = "Hera_EE23")
        val manager = RecorderOnAir.connect(recorder, "clip.unbind@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }

        // The link is expected to drop once unbinding ends. After that, neither the recorder nor
        // KeyManager may hold a key for the address.
        manager.startAuthorizedDeviceUnbind(DeviceUnbindMode.UNBIND_ONLY, BleDeviceManager.DeviceUnbindTrigger.USER, null)
        RecorderOnAir.await("unbound") { manager.connectionState.value == ConnectionState.DISCONNECTED }
        assertNull(recorder.storedKey)
        assertNull(KeyManager.getInstance(app).getDeviceKey(recorder.address))
    }

    @Test
    fun recordingStartsAndStopsOnTheDevice() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:24", name = "Hera_EE24")
        val manager = RecorderOnAir.connect(recorder, "clip.rec@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }
        val recording = RecordingManager.getInstance(app)
        // The count taken before recording lets the test see exactly one new recording after the
        // stop.
        val before = recorder.recordings.size

        assertTrue(recording.startRecording())
        RecorderOnAir.await("recording shown") { recording.isRecording.value }
        // recordingFile names the file while the recorder records and is null after the stop, so
        // the name is taken before stopping.
        val file = recorder.recordingFile!!
        recording.stopRecording()
        RecorderOnAir.await("stopped") { !recording.isRecording.value && recorder.recordingFile == null }
        assertEquals(before + 1, recorder.recordings.size)
        // The new recording is the last entry in the list, under the name held while recording.
        assertEquals(file, recorder.recordings.last().file)
    }

    @Test
    fun reconnectingThePairedDeviceVerifiesTheKeyItHolds() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:25", name = "Hera_EE25")
        val manager = RecorderOnAir.connect(recorder, "clip.again@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }
        // The key is read before disconnecting, so the reconnect can be checked against it.
        val key = recorder.storedKey
        manager.disconnectDevice()
        RecorderOnAir.await("disconnected") { !manager.isConnected() }

        // The reconnect request must report STARTED, since the pairing from the first connect
        // still holds.
        assertEquals(ReconnectRequestResult.STARTED, manager.requestReconnectPairedDevice(userInitiated = true))
        RecorderOnAir.await("connected again") { manager.connectionState.value == ConnectionState.CONNECTED }
        // Two identical APP&SK& commands, one per connection, carry the same key. The reconnect
        // offers the key the recorder already holds, and storedKey stays unchanged.
        assertEquals(listOf("APP&SK&$key", "APP&SK&$key"), recorder.heard.filter { it.startsWith("APP&SK&") })
        assertEquals(key, recorder.storedKey)
    }

    @Test
    fun unbindFailsWithoutALinkAndWipeClearsTheDeviceAndItsKey() {
        val app = RuntimeEnvironment.getApplication()
        val results = mutableListOf<android.content.Intent>()
        // Collects every broadcast for the two unbind outcomes, in arrival order.
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context?, intent: android.content.Intent) { results += intent }
        }
        val filter = android.content.IntentFilter().apply {
            addAction("com.bravavio.aiows.android.DEVICE_UNBOUND")
            addAction("com.bravavio.aiows.android.DEVICE_UNBIND_FAILED")
        }
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter)
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:26", name = "Hera_EE26")
        // The getInstance singleton is the manager whose state is awaited after
        // RecorderOnAir.connect below.
        val manager = BleDeviceManager.getInstance(app)

        // With no link, the wipe-and-unbind request must end in a single DEVICE_UNBIND_FAILED
        // broadcast.
        manager.disconnectDevice()
        manager.startAuthorizedDeviceUnbind(DeviceUnbindMode.WIPE_AND_UNBIND, BleDeviceManager.DeviceUnbindTrigger.USER, null)
        RecorderOnAir.await("the failure") { results.isNotEmpty() }
        assertEquals("com.bravavio.aiows.android.DEVICE_UNBIND_FAILED", results.single().action)

        RecorderOnAir.connect(recorder, "clip.wipe@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }
        manager.startAuthorizedDeviceUnbind(DeviceUnbindMode.WIPE_AND_UNBIND, BleDeviceManager.DeviceUnbindTrigger.USER, null)
        // The list already holds the failure, so the second outcome is awaited by count.
        RecorderOnAir.await("unbound") { results.size == 2 }
        assertEquals("com.bravavio.aiows.android.DEVICE_UNBOUND", results.last().action)
        // After the wipe, the recorder has heard APP&BLE&RESET and holds no recordings, and
        // KeyManager has no key for its address.
        assertTrue(recorder.heard.contains("APP&BLE&RESET"))
        assertTrue(recorder.recordings.isEmpty())
        assertNull(KeyManager.getInstance(app).getDeviceKey(recorder.address))
    }

    @Test
    fun realtimeRecordingKeepsTheAudioTheDeviceStreams() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:27", name = "Hera_EE27")
        val manager = RecorderOnAir.connect(recorder, "clip.live@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }
        val recording = RecordingManager.getInstance(app)
        // Files already in realtime_transcription are set aside, so only the file this recording
        // creates is compared.
        val dir = java.io.File(app.getExternalFilesDir("audioFile"), "realtime_transcription")
        val before = dir.listFiles().orEmpty().toSet()

        assertTrue(recording.startRecording())
        RecorderOnAir.await("recording shown and audio subscribed") { recording.isRecording.value && recorder.audioSubscribed }
        // Five packets of 120 bytes each, packet i holding byte values i to i+119. The kept file
        // should reach 5 × 120 = 600 bytes, and its content shows the packet order.
        val packets = List(5) { i -> ByteArray(120) { (it + i).toByte() } }
        // Each packet must be accepted by streamAudio.
        packets.forEach { assertTrue(recorder.streamAudio(it)) }
        RecorderOnAir.await("the audio kept") {
            // Waits for exactly one new file whose length is 600, meaning all five packets were
            // written.
            dir.listFiles().orEmpty().filterNot { it in before }.singleOrNull()?.length() == 600L
        }
        val kept = dir.listFiles().orEmpty().single { it !in before }
        recording.stopRecording()
        RecorderOnAir.await("stopped") { !recording.isRecording.value }
        // The packets joined in their sent order must equal the kept file's bytes.
        assertTrue(packets.reduce { a, b -> a + b }.contentEquals(kept.readBytes()))
    }

    /** A recording paused and then stopped on the device leaves the next recording's audio kept, not skipped as paused. */
    @Test
    fun theRecordingAfterOnePausedAndStoppedKeepsItsAudio() {
        // RealtimeRecorder is fed McuMessage values directly, so the test needs no link.
        val recorder = RealtimeRecorder(RuntimeEnvironment.getApplication())
        // A recording runs, is paused and is then stopped, so the pause comes before the stop.
        recorder.handleMcuMessage(McuMessage.RecordingRuntime("REC_0900.opus", 1))
        recorder.handleMcuMessage(McuMessage.PauseOk)
        recorder.handleMcuMessage(McuMessage.StopOk)

        // A new runtime message starts the next recording, whose audio must be kept even though
        // the previous recording was paused.
        recorder.handleMcuMessage(McuMessage.RecordingRuntime("REC_0910.opus", 1))
        recorder.processAudioData(ByteArray(120) { it.toByte() })
        // 120 bytes in must give a 120-byte file, so the packet was written and not dropped as
        // paused.
        assertEquals(120L, recorder.getCurrentRecordingFile()!!.length())
        // Releases the recorder once the check is done.
        recorder.release()
    }
}
