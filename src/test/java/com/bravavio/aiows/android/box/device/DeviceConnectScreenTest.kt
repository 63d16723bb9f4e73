package com.bravavio.aiows.android.box.device

import android.Manifest
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.DeviceManager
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

/** Job 1 on screen: a tap on the scanned recorder opens the connect page, which gets a key, connects and binds it on the account. */
@RunWith(RobolectricTestRunner::class)
class DeviceConnectScreenTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun connectPageBindsTheScannedRecorderToTheAccount() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        RecorderOnAir.signIn("clip.connect@example.com")
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:51", name = "Hera_EE51")
        RecorderOnAir.switchOn(recorder)

        val scan = Robolectric.buildActivity(DeviceScanActivity::class.java).setup().get()
        val list = scan.findViewById<RecyclerView>(R.id.device_recycler_view)
        RecorderOnAir.await("the recorder listed") { list.adapter?.itemCount == 1 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.btn_connect).performClick()
        var next: Intent? = null
        RecorderOnAir.await("the connect page opened") { next = next ?: shadowOf(scan).nextStartedActivity; next != null }
        assertEquals(DeviceConnectActivity::class.java.name, next!!.component?.className)

        val page = Robolectric.buildActivity(DeviceConnectActivity::class.java, next).setup().get()
        RecorderOnAir.await("the preference page") { page.findViewById<android.view.View>(R.id.settings_fields) != null }
        val key = requireNotNull(recorder.storedKey)
        assertEquals(16, key.length)
        val bound = RecorderOnAir.call { DeviceManager.getInstance(app).getDevices().blockingGet() }
        assertEquals(key, bound.data!!.device_list.single { it.device_mac.equals(recorder.address, true) }.device_key)
    }
}
