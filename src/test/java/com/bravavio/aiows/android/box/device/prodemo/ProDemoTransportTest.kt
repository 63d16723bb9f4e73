package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Card commands run by ProDemoTransport on a bound Pro card's control link. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ProDemoTransportTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun aLiveStartTheCardNeverConfirmsDoesNotReportTheCaptureStopped() {
        val app = RuntimeEnvironment.getApplication()
        val card = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:51", name = "Hera_Pro_0A1BEE51")
        RecorderOnAir.bindOnScreen(card, "pro.live.start@example.com")
        val manager = BleDeviceManager.getInstance(app)
        // The transport below is built from targetFor's result with !!, so this wait requires a
        // non-null target as well as a ready control link and a file channel with no transfer on
        // it.
        RecorderOnAir.await("the Pro card's control link, its file channel idle") {
            ProDeviceEntry.targetFor(manager) != null && manager.isControlLinkReady() &&
                !FileSyncCoordinator.getInstance(app).isFileChannelBusyExcludingCellularConfig()
        }
        SharedPreferencesUtil.putInt("ai_consent_version", AiConsentGate.CURRENT_VERSION)
        SharedPreferencesUtil.putBoolean("ai_consent_accepted", true)
        val transport = ProDemoTransport(app, ProDeviceEntry.targetFor(manager)!!)
        var stopped = false

        // The card hears the live start but never accepts it: the start fails unconfirmed.
        val outcome = runCatching {
            // call runs execute on Dispatchers.IO while the main looper turns, and rethrows its
            // exception; runCatching turns that into the failure asserted below.
            RecorderOnAir.call {
                transport.execute(ProDemoAction.START_LIVE, {}, onCaptureStopped = { stopped = true })
            }
        }
        assertTrue(outcome.isFailure)
        // The card's heard list is the assertion message, so a missing command shows what was sent
        // instead.
        assertTrue(card.heard.toString(), "APP&UPLOAD&MODE&live" in card.heard)
        assertFalse("a failed start reported the capture stopped", stopped)
    }
}
