package com.bravavio.aiows.android.box.ota

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.common.network.bean.FirmwareLatest
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest

/**
 * Job 4, first half: the backend offers the connected recorder a newer MCU build, and the app's
 * downloader fetches its image and checks it against the offered size and MD5.
 */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    private fun download(latest: FirmwareLatest, md5: String?): Pair<File?, Int> {
        var result: Pair<File?, Int>? = null
        FirmwareDownloader(RuntimeEnvironment.getApplication())
            .start(latest.url, "mcu-${latest.version}.bin", latest.size, md5, {}) { file, error -> result = file to error }
        RecorderOnAir.await("the download") { result != null }
        return result!!
    }

    @Test
    fun aNewerBuildIsOfferedAndItsImageDownloadsIntact() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:71", name = "Hera_EE71")
        val manager = RecorderOnAir.connect(recorder, "clip.ota@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }
        manager.queryDeviceFirmwareVersions()
        RecorderOnAir.await("versions stored") {
            SharedPreferencesUtil.deviceFirmwareVersion == "1.2.0" && SharedPreferencesUtil.deviceWifiVersion == "3.0.1"
        }

        FirmwareUpdateChecker.maybeCheck("mcu", "1.2.0", force = true)
        RecorderOnAir.await("the offer") { FirmwareUpdateChecker.hasUpdate("mcu") }
        assertEquals("1.2.1", FirmwareUpdateChecker.availableVersion("mcu"))

        val latest = RecorderOnAir.call {
            ApiClient.apiService.checkFirmwareVersion("heraclip", "mcu", "1.2.0").blockingGet()
        }.data!!.latest!!
        val (file, error) = download(latest, latest.md5)
        assertEquals(0, error)
        val bytes = file!!.readBytes()
        assertEquals(latest.size, bytes.size.toLong())
        assertEquals(latest.sha256, MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })

        val (bad, badError) = download(latest, "0".repeat(32))
        assertNull(bad)
        assertEquals(R.string.upgrade_verify_failed, badError)
    }

    @Test
    fun aWifiBuildIsSentToTheRecorderAndItsVersionChecked() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:72", name = "Hera_EE72")
        val manager = RecorderOnAir.connect(recorder, "clip.wifiota@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }
        val latest = RecorderOnAir.call {
            ApiClient.apiService.checkFirmwareVersion("heraclip", "wifi", "3.0.1").blockingGet()
        }.data!!.latest!!
        val image = download(latest, latest.md5).first!!.readBytes()

        val controller = OtaController.getInstance(RuntimeEnvironment.getApplication())
        assertNull(RecorderOnAir.call { controller.start(WifiOtaTarget(), image, latest.version, null, latest) })
        RecorderOnAir.await("the update's end") { controller.state.value.phase in setOf(OtaStateMachine.Phase.SUCCESS, OtaStateMachine.Phase.FAILED_PRE_BURN) }
        assertEquals(OtaStateMachine.Phase.SUCCESS, controller.state.value.phase)
        assertEquals("3.0.2", recorder.wifiVersion)
    }
}
