/*
 * Connects a recorder through RecorderOnAir, waits until its reported MCU and Wi-Fi versions are
 * stored in SharedPreferencesUtil, then has FirmwareUpdateChecker ask the backend and expose the
 * offered MCU version. The offer is fetched again directly through ApiClient, so the test holds
 * the image's URL, size, MD5 and SHA-256. FirmwareDownloader then runs twice on that image: once
 * with the offered MD5, where the file must match the size and SHA-256, and once with a different
 * MD5, where it must be refused.
 */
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
 * The backend offers the connected recorder a newer MCU build, and the app's
 * downloader fetches its image and checks it against the offered size and MD5. (The transfer to the
 * device does not run: OtaFraming.len's format hides its conversion letter.)
 */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Set once before any test so ApiClient's requests go to the loopback backend on the
            // port that BackendStandIn.start returns.
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    /**
     * Starts the download and blocks in RecorderOnAir.await until the completion callback fills
     * result, then returns the file and error code it received; the empty lambda passed before
     * that callback does nothing.
     */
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
        // Both values come from the recorder's reply, so waiting on them proves the version query
        // completed before the update check runs.
        RecorderOnAir.await("versions stored") {
            SharedPreferencesUtil.deviceFirmwareVersion == "1.2.0" && SharedPreferencesUtil.deviceWifiVersion == "3.0.1"
        }

        FirmwareUpdateChecker.maybeCheck("mcu", "1.2.0", force = true)
        // The offer is not in place when maybeCheck returns, so hasUpdate is polled until it turns
        // true.
        RecorderOnAir.await("the offer") { FirmwareUpdateChecker.hasUpdate("mcu") }
        assertEquals("1.2.1", FirmwareUpdateChecker.availableVersion("mcu"))

        val latest = RecorderOnAir.call {
            ApiClient.apiService.checkFirmwareVersion("heraclip", "mcu", "1.2.0").blockingGet()
        }.data!!.latest!!
        // A file with error 0 means the downloader accepted it; the size and SHA-256 checks then
        // confirm the bytes on their own, with each digest byte written as two lowercase hex
        // digits.
        val (file, error) = download(latest, latest.md5)
        assertEquals(0, error)
        val bytes = file!!.readBytes()
        assertEquals(latest.size, bytes.size.toLong())
        assertEquals(latest.sha256, MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })

        // With an expected MD5 that differs from the offered one, the same image must be refused:
        // no file comes back, and the error is the verify-failed string id.
        val (bad, badError) = download(latest, "0".repeat(32))
        assertNull(bad)
        assertEquals(R.string.upgrade_verify_failed, badError)
    }
}
