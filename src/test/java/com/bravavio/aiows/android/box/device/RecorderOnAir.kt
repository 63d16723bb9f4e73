package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.auth.TestKeyStore
import com.bravavio.aiows.android.auth.TestSignIn
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import androidx.work.Configuration
import androidx.work.WorkManager
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.LoginOutcome
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.Mr20DeviceStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.time.Duration

/**
 * Switches the recorder stand-in (stubs/device) on under Robolectric's Bluetooth shadows: the adapter is
 * on, the device advertises to the app's scans, and a GATT connection the app opens to it connects,
 * discovers its service and carries the app's writes to it.
 */
object RecorderOnAir {
    /** The first view under [view] that shows [text] (a dialog's button found by its word). */
    fun findByText(view: View?, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findByText(view.getChildAt(it), text) }
        else -> null
    }


    fun adapter(): BluetoothAdapter =
        (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    fun switchOn(standIn: RecorderDeviceStandIn): BluetoothDevice {
        val adapter = adapter()
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(standIn.address)
        shadowOf(device).setName(standIn.name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            shadow.setGattCallback(standIn.link(shadow.gattCallback))
            shadow.addDiscoverableService(standIn.service)
            standIn.notifyCharacteristics.forEach(shadow::allowCharacteristicNotification)
            Handler(Looper.getMainLooper()).post { shadow.notifyConnection(standIn.address) }
        }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -45, 0L))
        return device
    }

    /** Switches the MR20 [device] on as [switchOn] does the Hera Clip, advertising with its scan record. */
    fun switchOn(device: Mr20DeviceStandIn): BluetoothDevice {
        val adapter = adapter()
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        val remote = adapter.getRemoteDevice(device.address)
        shadowOf(remote).setName(device.name)
        shadowOf(remote).setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            shadow.setGattCallback(device.link(shadow.gattCallback))
            shadow.addDiscoverableService(device.service)
            device.notifyCharacteristics.forEach(shadow::allowCharacteristicNotification)
            Handler(Looper.getMainLooper()).post { shadow.notifyConnection(device.address) }
        }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(remote, ScanRecord.parseFromBytes(device.advertisement), -45, 0L))
        return remote
    }

    /**
     * Switches the recorder at [address] off: its open links drop as a phone sees a recorder gone (the link's
     * supervision timeout, GATT status 8) and answer nothing more, and a new connection to it never comes up.
     */
    fun switchOff(address: String) {
        val device = adapter().getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor { }
        links(device).forEach { link ->
            val app = link.gattCallback ?: return@forEach link.notifyDisconnection(address)
            link.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                    app.onConnectionStateChange(gatt, GATT_CONN_TIMEOUT, newState)
            })
            link.notifyDisconnection(address)
            // Nothing answers on the dropped link any more: a write the app makes as the drop reaches it is not
            // acknowledged, so its success does not stand in for the drop's status when the app reads it.
            link.setGattCallback(object : BluetoothGattCallback() {})
        }
    }

    /** The status Android reports for a link whose supervision timeout ran out (the peer gone). */
    private const val GATT_CONN_TIMEOUT = 8

    /** The GATT links the app opened to [device]. */
    fun links(device: BluetoothDevice): List<ShadowBluetoothGatt> = shadowOf(device).bluetoothGatts.map { shadowOf(it) }

    /** Runs the main looper in small clock steps ([TestSignIn.turn]) until [done], for as long as TestSignIn's waits give ([TestSignIn.waitedOut]). */
    fun await(what: String, done: () -> Boolean) {
        val startedAt = System.currentTimeMillis()
        var turnedAt = startedAt
        var rounds = 0
        while (!done()) {
            check(!TestSignIn.waitedOut(rounds++, startedAt)) { "timed out waiting for $what" }
            turnedAt = TestSignIn.turn(50, turnedAt)
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs [email] in with the app's e-mail code flow (the code read from the backend stand-in's outbox). */
    fun signIn(email: String): String {
        TestKeyStore.install()
        // What androidx.startup's provider does at launch and Robolectric does not.
        val app = RuntimeEnvironment.getApplication()
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // Robolectric empties the main looper after each test, losing a message EventBus's main-thread poster had sent;
        // marked busy, the poster would hand on no event posted off the main thread again (a new process starts it idle).
        val poster = org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("mainThreadPoster").apply { isAccessible = true }
        (poster.get(org.greenrobot.eventbus.EventBus.getDefault()) as Handler).sendEmptyMessage(0)
        val auth = HybridAuthManager.getInstance(RuntimeEnvironment.getApplication())
        check(call { auth.startOtpAuthentication(email) }.getOrThrow())
        val code = BackendStandIn.outbox.last { it.contains(email) }.substringAfterLast(' ')
        check(call { auth.authenticateWithOtp(email, code) }.getOrThrow() is LoginOutcome.SessionReady)
        return auth.currentUserId!!
    }

    /** Runs a suspend call of the app off the main thread while the main looper turns. */
    @Suppress("OPT_IN_USAGE")
    fun <T> call(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        await("the call") { job.isCompleted }
        job.getCompletionExceptionOrNull()?.let { throw it }
        return job.getCompleted()
    }

    /** Signs in, switches [recorder] on, and has the app scan, connect and verify its key; returns the manager. */
    fun connect(recorder: RecorderDeviceStandIn, email: String): BleDeviceManager {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        signIn(email)
        switchOn(recorder)
        val manager = BleDeviceManager.getInstance(app)
        manager.startScanning()
        val found = manager.scannedDevices.value.single { it.device?.address == recorder.address }
        manager.stopScanning()
        manager.connectToDevice(requireNotNull(found.device), found.deviceType)
        return manager
    }

    private val opened = mutableListOf<ActivityController<out Activity>>()

    /**
     * Signs in, switches the MR20 [device] on, taps it on the scan page and runs the connect page it
     * opens until the device is bound and its control link ready; returns the manager.
     */
    fun bindMr20OnScreen(device: Mr20DeviceStandIn, email: String): BleDeviceManager {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        signIn(email)
        switchOn(device)
        val scan = Robolectric.buildActivity(DeviceScanActivity::class.java).setup().also(opened::add).get()
        val list = scan.findViewById<RecyclerView>(R.id.device_recycler_view)
        await("the MR20 listed") { list.adapter?.itemCount == 1 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_connect).performClick()
        var next: android.content.Intent? = null
        await("the connect page opened") { next = next ?: shadowOf(scan).nextStartedActivity; next != null }
        Robolectric.buildActivity(DeviceConnectActivity::class.java, next).setup().also(opened::add)
        val manager = BleDeviceManager.getInstance(app)
        await("the MR20 bound and its control link ready") {
            manager.bindingProcessor.currentState(device.address)?.phase == DeviceBindingPhase.BOUND && manager.isControlLinkReady()
        }
        return manager
    }

    /** Closes the pages [bindOnScreen] opened, as the end of the app's process does. */
    fun closePages() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    /**
     * Signs in, switches [recorder] on, taps it on the scan page and runs the connect page it opens
     * until the pairing is done (the preference page shows); returns the connect page.
     */
    fun bindOnScreen(recorder: RecorderDeviceStandIn, email: String): DeviceConnectActivity {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        signIn(email)
        switchOn(recorder)
        val scan = Robolectric.buildActivity(DeviceScanActivity::class.java).setup().also(opened::add).get()
        val list = scan.findViewById<RecyclerView>(R.id.device_recycler_view)
        await("the recorder listed") { list.adapter?.itemCount == 1 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_connect).performClick()
        var next: android.content.Intent? = null
        await("the connect page opened") { next = next ?: shadowOf(scan).nextStartedActivity; next != null }
        check(next!!.component?.className == DeviceConnectActivity::class.java.name)
        val page = Robolectric.buildActivity(DeviceConnectActivity::class.java, next).setup().also(opened::add).get()
        await("the preference page") { page.findViewById<View>(R.id.settings_fields) != null }
        return page
    }
}
