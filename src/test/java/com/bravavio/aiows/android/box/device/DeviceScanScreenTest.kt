/*
 * Grants the Bluetooth scan and connect permissions, signs in and switches a recorder on, in that
 * order, before DeviceScanActivity is built. The test then waits for the list to hold exactly one
 * item. It taps the help area and checks that the next started activity is
 * ConnectTroubleshootActivity.
 */
package com.bravavio.aiows.android.box.device

import android.Manifest
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** On screen, the scan page lists the recorder it finds, and its help opens the troubleshooting page. */
@RunWith(RobolectricTestRunner::class)
class DeviceScanScreenTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun scanPageListsTheRecorderAndHelpOpensTroubleshooting() {
        val app = RuntimeEnvironment.getApplication()
        // Granted before the page is built, so the scan page finds both permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        RecorderOnAir.signIn("clip.scan@example.com")
        RecorderOnAir.switchOn(RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:31", name = "Hera_EE31"))

        val page = Robolectric.buildActivity(DeviceScanActivity::class.java).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.device_recycler_view)
        // Waits for exactly one item; an empty list or a second item both keep the wait from
        // passing.
        RecorderOnAir.await("the recorder listed") { list.adapter?.itemCount == 1 }

        page.findViewById<android.view.View>(R.id.help_container).performClick()
        assertEquals(ConnectTroubleshootActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
    }
}
