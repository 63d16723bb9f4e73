package com.bravavio.aiows.android.box.device

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.bravavio.aiows.android.box.device.clock.DeviceClockReporter
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * A clock sync the server could not take is sent again when the phone's network returns.
 * Alone in its class (its own process): the app's network manager lives for the process and watches
 * the network of the first test's application.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceClockNetworkReturnTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    /** The phone's network comes up as validated internet, as the platform reports it to the app's callbacks. */
    private fun networkReturns() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) }
    }

    @Test
    fun aSyncTheServerCouldNotTakeIsReportedWhenTheNetworkReturns() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:A4", name = "Hera_EEA4").apply { unanswered = setOf("T") }
        RecorderOnAir.bindOnScreen(recorder, "clip.clock4@example.com")
        // The phone has no validated network and the server is down when the unanswered sync expires and is sent.
        val reporter = DeviceClockReporter.get(RuntimeEnvironment.getApplication())
        val port = BackendStandIn.start(0)
        BackendStandIn.stop()
        try {
            RecorderOnAir.await("the send failed") { reporter.nextAttempt > 0 && reporter.job == null }
        } finally {
            BackendStandIn.start(port)
        }
        val refused = DeviceClockSyncTest.journal().single { !it.reported }.request.clock_sync_id
        assertTrue(DeviceClockSyncTest.reports("AA:BB:CC:DD:EE:A4").isEmpty())
        // The outage outlasts the reporter's 60 s pause after a failed send.
        repeat(1_200) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

        networkReturns()
        RecorderOnAir.await("the sync reported") { DeviceClockSyncTest.reports("AA:BB:CC:DD:EE:A4").isNotEmpty() }
        assertEquals(refused, DeviceClockSyncTest.reports("AA:BB:CC:DD:EE:A4").single().get("clock_sync_id").asString)
    }
}
