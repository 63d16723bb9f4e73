package com.bravavio.aiows.android.home.wifi

import android.net.ConnectivityManager
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import com.ralsanix.ai.box.sdk.repository.RecorderRepository
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/**
 * The Hera Clip's reply to the hotspot credentials query reaches the app's sync
 * listener, which asks the system for the recorder's hotspot network; once the system reports it
 * available, the hotspot counts as bound.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HotspotCredentialsJoinTest {

    /**
     * Runs once before any test in the class, so the backend from TestSignIn is ready before the
     * recorder is bound.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun theRecordersCredentialsReplyMakesTheAppJoinItsHotspot() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:51", name = "Hera_EE51")
        RecorderOnAir.bindOnScreen(recorder, "clip.hotspot@example.com")
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Obtained before the query so the coordinator instance exists when the reply arrives.
        val wifi = WifiProvisioningCoordinator.getInstance(app)

        // Without this snapshot, callbacks registered during setup would also count as new and
        // would also receive the fake onAvailable below.
        val before = connectivity.networkCallbacks.toSet()
        // Fails with a NullPointerException if the device manager has no Bluetooth client yet.
        RecorderRepository(BleDeviceManager.getInstance(app).bleClient!!).wifiInfo()
        // Polls until at least one callback registered after the snapshot appears; each such
        // callback then gets a fake network with id 51.
        RecorderOnAir.await("the hotspot network requested") { (connectivity.networkCallbacks - before).isNotEmpty() }
        (connectivity.networkCallbacks - before).forEach { it.onAvailable(ShadowNetwork.newInstance(51)) }

        assertTrue(recorder.heard.toString(), "APP&WIFI" in recorder.heard)
        // Holds only if a new callback's onAvailable made the coordinator mark the hotspot bound.
        assertTrue(wifi.isHotspotBound())
    }
}
