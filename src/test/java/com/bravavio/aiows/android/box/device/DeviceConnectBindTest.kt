/*
 * Checks that a recorder new to the account gets bound in two ways. RecorderOnAir.connect drives
 * the manager's connection directly, and bindOnScreen goes through the scan and connect pages.
 * Each test compares the key the recorder stores with the key KeyManager keeps under the
 * recorder's address, so a bind counts only when both sides hold the same key. The second test
 * also asserts that no fallback toast was shown.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The app finds the recorder by scanning, connects over GATT and binds it with a key.
 * A recorder new to the account, bound from the scan and connect pages, binds with
 * no toast of a missing remote result.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceConnectBindTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Runs once before any test of the class. The port that BackendStandIn.start returns
            // goes into the local origin written to ApiOrigin.PROPERTY.
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun scanConnectAndBindStoresTheKeyOnTheDevice() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn()
        val manager = RecorderOnAir.connect(recorder, "clip.owner@example.com")

        // The key assertions below read state that binding sets, so the test first waits for
        // CONNECTED.
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }
        assertNotNull(recorder.storedKey)
        assertEquals(recorder.storedKey, KeyManager.getInstance(app).getDeviceKey(recorder.address))
    }

    @Test
    fun aFreshBindOnScreenShowsNoFallbackToast() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:41", name = "Hera_EE41")
        RecorderOnAir.bindOnScreen(recorder, "clip.fresh@example.com")
        assertEquals(recorder.storedKey, KeyManager.getInstance(app).getDeviceKey(recorder.address))
        // Builds the expected toast text from the fallback string, with the continue-setup string
        // as its format argument. showedToast compares exact text, so the assertion rules out only
        // a toast with this wording.
        val fallback = app.getString(R.string.bind_fallback_remote_result_missing, app.getString(R.string.pairing_continue_setup))
        assertFalse(ShadowToast.showedToast(fallback))
    }
}
