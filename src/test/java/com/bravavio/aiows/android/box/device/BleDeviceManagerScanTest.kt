/*
 * Checks the scan filter of BleDeviceManager on a simulated Bluetooth adapter. Permissions are
 * granted, the adapter is switched on, and a scan is started. Two results are then fed straight
 * into the single LE scan callback the manager registered. Only the device named "Hera_EE01" is
 * listed, typed HERA_CLIP, and the device named "Pixel" is dropped.
 */
package com.bravavio.aiows.android.box.device

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The scan lists recorders by their advertised name, typed by the profile registry. */
@RunWith(RobolectricTestRunner::class)
class BleDeviceManagerScanTest {

    @Test
    fun scanListsHeraClipAndSkipsOtherDevices() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setState(android.bluetooth.BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        val manager = BleDeviceManager.getInstance(app)

        manager.startScanning()
        assertTrue(manager.isScanning())

        // single() fails if the manager registered no scan callback, or more than one.
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        val clip = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01").also { shadowOf(it).setName("Hera_EE01") }
        val phone = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02").also { shadowOf(it).setName("Pixel") }
        callback.onScanResult(1, ScanResult(clip, null, -40, 0L))
        // The skipped device has the stronger signal, so it is left out by name, not by signal
        // strength.
        callback.onScanResult(1, ScanResult(phone, null, -30, 0L))

        val listed = manager.scannedDevices.value
        assertEquals(listOf("AA:BB:CC:DD:EE:01"), listed.map { it.device?.address })
        assertEquals(DeviceType.HERA_CLIP, listed.single().deviceType)

        manager.stopScanning()
        assertTrue(!manager.isScanning())
    }
}
