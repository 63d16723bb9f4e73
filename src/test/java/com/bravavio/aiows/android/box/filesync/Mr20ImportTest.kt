/*
 * Runs the MR20 binding and import flow end to end through the app's scan and connect screens
 * under Robolectric, then checks the card ledger. bindOnScreen sets up the shadow Bluetooth
 * adapter and a GATT interceptor that puts the device between the app and its callback, then
 * scans, taps connect and waits for a bound device with a ready control link.
 * confirmAutomaticImport must follow it, on the page it returns, to choose automatic import. Each
 * test calls the two in that order and then polls card rows by device file key; both are internal
 * so another test can reuse them on a fresh instance.
 */
package com.bravavio.aiows.android.box.filesync

import android.Manifest
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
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
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * An MR20 bound on screen, with automatic import chosen and started on the preference page
 * the connect page shows, has its catalog read over BLE once the choice is confirmed, and each recording it held is imported by the MR20 transport (the
 * selector starts on BLE) into a card row with its audio.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Mr20ImportTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /** Has the app scan [device], tap it and run the connect page until the device is bound and its link ready. */
    internal fun bindOnScreen(device: Mr20DeviceStandIn, email: String): DeviceConnectActivity {
        val app = RuntimeEnvironment.getApplication()
        // At this SDK level the platform refuses scanning and connecting without these two runtime
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        RecorderOnAir.signIn(email)
        val adapter = RecorderOnAir.adapter()
        // The adapter must report both an on state and enabled before the app sees Bluetooth as
        // usable.
        shadowOf(adapter).setState(android.bluetooth.BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        val remote = adapter.getRemoteDevice(device.address)
        shadowOf(remote).setName(device.name)
        // Runs when the app opens a GATT connection. It wraps the app's callback with device.link,
        // registers the device's service and notifying characteristics, and posts the connection
        // so it arrives after the connect call returns, not inside it.
        shadowOf(remote).setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            shadow.setGattCallback(device.link(shadow.gattCallback))
            shadow.addDiscoverableService(device.service)
            device.notifyCharacteristics.forEach(shadow::allowCharacteristicNotification)
            Handler(Looper.getMainLooper()).post { shadow.notifyConnection(device.address) }
        }
        // Exactly one scan result, built from the device's advertisement bytes, so the list below
        // waits for a count of 1.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(remote, ScanRecord.parseFromBytes(device.advertisement), -45, 0L))
        val scan = Robolectric.buildActivity(DeviceScanActivity::class.java).setup().get()
        val list = scan.findViewById<RecyclerView>(R.id.device_recycler_view)
        RecorderOnAir.await("the MR20 listed") { list.adapter?.itemCount == 1 }
        // A RecyclerView with no size binds no view holders, so without this layout
        // findViewHolderForAdapterPosition(0) would return null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_connect).performClick()
        var next: Intent? = null
        // nextStartedActivity hands each intent out once, so `next ?:` keeps the first one found
        // instead of overwriting it with null on a later poll.
        RecorderOnAir.await("the connect page opened") { next = next ?: shadowOf(scan).nextStartedActivity; next != null }
        val page = Robolectric.buildActivity(DeviceConnectActivity::class.java, next).setup().get()
        val manager = BleDeviceManager.getInstance(app)
        // Both conditions are needed: a device can reach BOUND before its control link is ready
        // for commands.
        RecorderOnAir.await("the MR20 bound and its control link ready") {
            manager.bindingProcessor.currentState(device.address)?.phase == DeviceBindingPhase.BOUND && manager.isControlLinkReady()
        }
        return page
    }

    /** On the preference page the connect page shows once bound, the user picks automatic import and starts. */
    internal fun confirmAutomaticImport(page: DeviceConnectActivity) {
        // settings_fields exists only once the page has switched to its preference view.
        RecorderOnAir.await("the preference page") { page.findViewById<View>(R.id.settings_fields) != null }
        page.findViewById<View>(R.id.option_import_automatic).performClick()
        page.findViewById<View>(R.id.btn_primary).performClick()
        val note = page.findViewById<android.widget.TextView>(R.id.tv_change_later)
        val failed = page.getString(R.string.device_pref_import_save_failed)
        // The wait ends on either outcome, a finished page or the save-failed text, so the
        // assertion below fails fast instead of timing out.
        RecorderOnAir.await("the preference saved") { page.isFinishing || note.text.toString() == failed }
        assertTrue(note.text.toString() != failed)
    }

    @Test
    fun boundMr20HasItsCatalogReadOverBleAndItsRecordingsImportedIntoCardRows() {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val device = Mr20DeviceStandIn()
        confirmAutomaticImport(bindOnScreen(device, "mr20.import@example.com"))

        val keys = device.recordings.map { SyncedDeviceFileStore.buildKey(device.address, it.dir, it.file) }
        // Polls until a card row exists for every key, not just one of them.
        RecorderOnAir.await("both recordings imported") { keys.all { runBlocking { dao.queryByDeviceFileKey(it) } != null } }
        // device.heard holds what the app wrote to the device; the message prints it when the
        // assertion fails.
        assertTrue(device.heard.toString(), "YJJ_BLE&LIST_DIRS" in device.heard)
        device.recordings.zip(keys).forEach { (held, key) ->
            assertTrue(device.heard.toString(), "YJJ_BLE&U&${held.dir}&${held.file}" in device.heard)
            val row = runBlocking { dao.queryByDeviceFileKey(key) }!!
            assertArrayEquals(held.audio, File(row.audioFilePath!!).readBytes())
            // Besides identical audio bytes, the row's duration must equal the recording's
            // seconds.
            assertEquals(held.seconds, row.duration)
        }
    }

    /** Once an import has completed, a recording made with the device's own button is imported in the next batch. */
    @Test
    fun aRecordingMadeOnTheDeviceAfterAnImportIsImportedInTheNextBatch() {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        // Each test gets its own address and name, so card keys from different tests never
        // collide.
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:03", name = "YLF_0003")
        confirmAutomaticImport(bindOnScreen(device, "mr20.next@example.com"))
        val keys = device.recordings.map { SyncedDeviceFileStore.buildKey(device.address, it.dir, it.file) }
        RecorderOnAir.await("both recordings imported") { keys.all { runBlocking { dao.queryByDeviceFileKey(it) } != null } }
        val repository = FileSyncCoordinator.getInstance(app).importTaskRepository
        // Waiting for the task to be let go means the recordings made next start a new batch
        // instead of joining the finished one.
        RecorderOnAir.await("the completed import let go") { runBlocking { repository.snapshot() }?.task == null }

        // The test reads the new recording as the last entry of device.recordings after two button
        // presses made 2 s apart.
        device.pressButton()
        Thread.sleep(2_000)
        device.pressButton()
        val made = device.recordings.last()
        val key = SyncedDeviceFileStore.buildKey(device.address, made.dir, made.file)
        RecorderOnAir.await("the recording made on the device imported") { runBlocking { dao.queryByDeviceFileKey(key) } != null }
    }

    @Test
    fun aRecordingTheDeviceCannotOpenIsSkippedAndTheNextOneImported() {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:02", name = "YLF_0002", answersInfo = false)
        // Only the first recording gets opens = false; the second stays unchanged, so the import
        // must move past the first one to reach it.
        device.recordings[0] = device.recordings[0].copy(opens = false)
        confirmAutomaticImport(bindOnScreen(device, "mr20.refused@example.com"))

        // The keys keep the device's order: the refused recording first, the held one second.
        val (refused, held) = device.recordings.map { SyncedDeviceFileStore.buildKey(device.address, it.dir, it.file) }
        RecorderOnAir.await("the second recording imported") { runBlocking { dao.queryByDeviceFileKey(held) } != null }
        assertNull(runBlocking { dao.queryByDeviceFileKey(refused) })
        val files = runBlocking { FileSyncCoordinator.getInstance(app).importTaskRepository.snapshot() }!!.task!!.files
        // The refused file stays in the task, marked FAILED, and has no card row.
        assertEquals(ImportFileState.FAILED, files.single { it.key(device.address) == refused }.state)
    }
}
