package com.bravavio.aiows.android.box.filesync

import android.Manifest
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceBindingPhase
import com.bravavio.aiows.android.box.device.DeviceConnectActivity
import com.bravavio.aiows.android.box.device.DeviceScanActivity
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.stubs.device.Mr20DeviceStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Issue 10, job 3: an MR20 bound on screen with automatic import and "delete after import" chosen
 * (and confirmed) on its preference page has each recording imported with an import proof, and the
 * deletion runner then deletes the original on the device over BLE.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Mr20DeleteAfterImportTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Binds [device] on screen as Mr20ImportTest does and picks automatic import with [deleteAfterImport]. */
    private fun bindAndChoose(device: Mr20DeviceStandIn, email: String, deleteAfterImport: Boolean) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        RecorderOnAir.signIn(email)
        val adapter = RecorderOnAir.adapter()
        shadowOf(adapter).setState(android.bluetooth.BluetoothAdapter.STATE_ON)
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
        val scan = Robolectric.buildActivity(DeviceScanActivity::class.java).setup().get()
        val list = scan.findViewById<RecyclerView>(R.id.device_recycler_view)
        RecorderOnAir.await("the MR20 listed") { list.adapter?.itemCount == 1 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_connect).performClick()
        var next: Intent? = null
        RecorderOnAir.await("the connect page opened") { next = next ?: shadowOf(scan).nextStartedActivity; next != null }
        val page = Robolectric.buildActivity(DeviceConnectActivity::class.java, next).setup().get()
        val manager = BleDeviceManager.getInstance(app)
        RecorderOnAir.await("the MR20 bound and its control link ready") {
            manager.bindingProcessor.currentState(device.address)?.phase == DeviceBindingPhase.BOUND && manager.isControlLinkReady()
        }
        RecorderOnAir.await("the preference page") { page.findViewById<View>(R.id.settings_fields) != null }
        page.findViewById<View>(R.id.option_import_automatic).performClick()
        page.findViewById<View>(if (deleteAfterImport) R.id.option_delete else R.id.option_keep).performClick()
        page.findViewById<View>(R.id.btn_primary).performClick()
        if (deleteAfterImport) {
            val enable = app.getString(R.string.device_retention_confirm_enable)
            RecorderOnAir.await("the deletion confirmed") {
                findByText(ShadowDialog.getLatestDialog()?.window?.decorView, enable)?.performClick() != null
            }
        }
        RecorderOnAir.await("the preference saved") { page.isFinishing }
    }

    /**
     * Waits for [done] while the app comes to the foreground, which wakes the deletion runner: a
     * catalog read that the app's own status polling interleaves leaves a sent task reconciling
     * until the next pass.
     */
    private fun awaitPasses(what: String, done: () -> Boolean) {
        val coordinator = FileSyncCoordinator.getInstance(app)
        RecorderOnAir.await(what) { coordinator.onAppForeground(); done() }
    }

    private fun findByText(view: View?, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) findByText(view.getChildAt(i), text)?.let { return it }
        }
        return null
    }

    @Test
    fun recordingsImportedUnderDeleteAfterImportAreDeletedOnTheDevice() {
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val device = Mr20DeviceStandIn()
        val held = device.recordings.toList()
        bindAndChoose(device, "mr20.delete@example.com", deleteAfterImport = true)

        RecorderOnAir.await("both originals deleted on the device") { synchronized(device) { device.recordings.isEmpty() } }
        val deletion = FileSyncCoordinator.getInstance(app).deletionCoordinator
        awaitPasses("both deletions settled") {
            runBlocking { deletion.repository.refresh() }.let { tasks -> tasks.size == 2 && tasks.all { it.phase == DeviceDeletionPhase.DELETED } }
        }
        held.forEach { recording ->
            assertTrue(device.heard.toString(), "YJJ_BLE&D&${recording.dir}&${recording.file}" in device.heard)
            val row = runBlocking { dao.queryByDeviceFileKey(SyncedDeviceFileStore.buildKey(device.address, recording.dir, recording.file)) }!!
            assertTrue(File(row.audioFilePath!!).isFile)
        }
    }

    /** A delete the device answers with an error leaves the original on it and the task not deleted, until the user's retry deletes it. */
    @Test
    fun aDeleteTheDeviceRefusesKeepsTheOriginalUntilRetried() {
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:03", name = "YLF_0003")
        val refused = device.recordings[1]
        device.refusesDelete += refused.file
        bindAndChoose(device, "mr20.refused.delete@example.com", deleteAfterImport = true)

        val deletion = FileSyncCoordinator.getInstance(app).deletionCoordinator
        val key = SyncedDeviceFileStore.buildKey(device.address, refused.dir, refused.file)
        fun tasks() = runBlocking { deletion.repository.refresh() }.filter { it.target.deviceFileKey == key }
        awaitPasses("the refused delete settled") { tasks().singleOrNull()?.phase == DeviceDeletionPhase.NOT_DELETED }
        assertTrue("YJJ_BLE&D&${refused.dir}&${refused.file}" in device.heard)
        assertTrue(synchronized(device) { refused in device.recordings })

        device.refusesDelete.clear()
        assertTrue(runBlocking { deletion.retryConfirmed(setOf(tasks().single().id)) })
        RecorderOnAir.await("the retried delete reached the device") { synchronized(device) { device.recordings.isEmpty() } }
        awaitPasses("the retried delete settled") { tasks().any { it.phase == DeviceDeletionPhase.DELETED } }
    }
}
