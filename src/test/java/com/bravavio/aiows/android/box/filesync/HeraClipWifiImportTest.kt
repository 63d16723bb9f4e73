package com.bravavio.aiows.android.box.filesync

import android.net.ConnectivityManager
import android.view.View
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceAutoImportStore
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.box.device.ReconnectRequestResult
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import com.bravavio.aiows.android.stubs.device.WifiFileServerStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowNetwork

/**
 * A Hera Clip whose recordings add up to more than 2 MiB (by the app's estimate
 * from their length) has its hotspot prepared once for the batch; the phone joins it and the
 * recordings are read over Wi-Fi into the same cards as a BLE read. A read the hotspot drops part
 * way is asked for again; a hotspot the phone never joins leaves the batch on BLE. An import paused
 * while its hotspot is prepared and continued soon after is read to its end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HeraClipWifiImportTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestSignIn.backend()
            WifiFileServerStandIn.start()
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Binds [recorder], turns automatic import on and reconnects it, so its recordings are imported; [joins] plays the phone's system, once [joinNow]. */
    private fun importOnConnect(recorder: RecorderDeviceStandIn, email: String, joins: Boolean, joinNow: () -> Boolean = { true }) {
        RecorderOnAir.bindOnScreen(recorder, email)
        val manager = BleDeviceManager.getInstance(app)
        val epoch = AccountEpochGates.get(app).snapshot().generation
        assertTrue(DeviceAutoImportStore.write(DeviceRef(recorder.address, DeviceType.HERA_CLIP), epoch, true))
        manager.disconnectDevice()
        RecorderOnAir.await("the link gone") { !manager.isConnected() }
        assertEquals(ReconnectRequestResult.STARTED, manager.requestReconnectPairedDevice(userInitiated = true))

        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val joined = mutableMapOf<ConnectivityManager.NetworkCallback, android.net.Network>()
        val task = { FileSyncCoordinator.getInstance(app).importTaskRepository.task.value }
        RecorderOnAir.await("the import over") {
            // The system brings up each hotspot network the app asks for, and the recorder sees the phone join.
            if (joins && joinNow()) (connectivity.networkCallbacks - joined.keys).forEach {
                joined[it] = ShadowNetwork.newInstance(70 + joined.size)
                recorder.phoneJoined = true
                it.onAvailable(joined.getValue(it))
            }
            task()?.phase == ImportTaskPhase.COMPLETED
        }
        // The recorder closes its hotspot (APP&WIFIC) and the system reports the network lost.
        if ("APP&WIFIC" in recorder.heard) joined.forEach { (callback, network) -> callback.onLost(network) }
    }

    private fun assertImported(recorder: RecorderDeviceStandIn) {
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        recorder.recordings.forEach { held ->
            val row = runBlocking { dao.queryByDeviceFileKey(SyncedDeviceFileStore.buildKey(recorder.address, held.dir, held.file)) }!!
            assertArrayEquals(held.audio, File(row.audioFilePath!!).readBytes())
        }
    }

    @Test
    fun recordingsAboveTwoMebibytesAreImportedOverTheHotspot() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:71", name = "Hera_EE71").apply { recordings.removeAt(2) }
        importOnConnect(recorder, "clip.wifi@example.com", joins = true)

        assertImported(recorder)
        val heard = recorder.heard
        assertEquals(heard.toString(), 1, heard.count { it == "APP&WIFIO" })
        assertTrue(heard.toString(), heard.indexOf("APP&U&WIFI") < heard.indexOfFirst { it.startsWith("APP&U&2025") })
    }

    @Test
    fun aReadTheHotspotDropsIsReadAgainIntoOneCard() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:72", name = "Hera_EE72").apply {
            recordings.removeAt(2)
            wifiCutAfter = recordings[0].audio.size / 2
        }
        importOnConnect(recorder, "clip.wifidrop@example.com", joins = true)

        assertImported(recorder)
        val first = recorder.recordings[0]
        assertEquals(recorder.heard.toString(), 2, recorder.heard.count { it == "APP&U&${first.dir}&${first.file}" })
        val key = SyncedDeviceFileStore.buildKey(recorder.address, first.dir, first.file)
        assertEquals(1, runBlocking { HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao().queryAll() }.count { it.deviceFileKey == key })
    }

    @Test
    fun aHotspotThePhoneNeverJoinsLeavesTheBatchOnBle() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:73", name = "Hera_EE73").apply { recordings.removeAt(2) }
        importOnConnect(recorder, "clip.nowifi@example.com", joins = false)

        assertImported(recorder)
        assertTrue(recorder.heard.toString(), "APP&WIFIO" in recorder.heard && "APP&U&WIFI" !in recorder.heard)
    }

    @Test
    fun aContinueSoonAfterAPauseWhileTheHotspotIsPreparedFinishesTheImport() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:74", name = "Hera_EE74").apply { recordings.removeAt(2) }
        val screen by lazy { Robolectric.buildActivity(ImportTaskActivity::class.java).setup().get() }
        val phase = { FileSyncCoordinator.getInstance(app).importTaskRepository.task.value?.phase }
        var step = 0
        // Once the recorder opens its hotspot, the import screen's pause; once paused, its continue (tapped again while
        // the pause still settles, which takes no second action); the phone joins the hotspot once the import goes on.
        importOnConnect(recorder, "clip.wifipause@example.com", joins = true) {
            val now = phase()
            if (step == 0 && "APP&WIFIO" in recorder.heard && now == ImportTaskPhase.RUNNING) {
                screen.findViewById<View>(R.id.btn_secondary).performClick(); step = 1
            }
            if (step >= 1 && now == ImportTaskPhase.PAUSED_USER) {
                screen.findViewById<View>(R.id.btn_primary).performClick(); step = 2
            }
            step == 2 && now != ImportTaskPhase.PAUSED_USER
        }

        assertImported(recorder)
    }
}
