package com.bravavio.aiows.android.box.filesync

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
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
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.startup.view.StartupActivity
import com.bravavio.aiows.android.stubs.device.Mr20DeviceStandIn
import java.io.File
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.rx3.await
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager

/**
 * An MR20 import whose BLE link drops after the first of its two recordings lands
 * interrupted (link lost), and when the app next comes to the foreground and the link is back the
 * task is reconciled against the device's catalog and the card ledger and resumed (or, where the
 * rules say so, sent to review instead). An import the end of the app's process cuts is found by the
 * app's next start and reconciled and finished the same way.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Mr20ImportRecoveryTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val screens = mutableListOf<ActivityController<out Activity>>()

    /** The file whose upload request never reaches the device: the link drops as the app asks for it. */
    private var dropOn: String? = null

    /** The file the device never hears of: the app's process ends as it asks for it. */
    private var dieOn: String? = null

    /** Passes everything on to the device, but drops the link when the app asks it to upload [dropOn]. */
    private fun dropping(gatt: BluetoothGatt, address: String, device: BluetoothGattCallback) = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = device.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = device.onServicesDiscovered(gatt, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = device.onDescriptorWrite(gatt, descriptor, status)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = device.onMtuChanged(gatt, mtu, status)
        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val file = dropOn
            if (file != null && String(characteristic.value ?: ByteArray(0)).startsWith("YJJ_BLE&U&") && file in String(characteristic.value)) {
                dropOn = null
                Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyDisconnection(address) }
                return
            }
            val last = dieOn
            if (last != null && String(characteristic.value ?: ByteArray(0)).startsWith("YJJ_BLE&U&") && last in String(characteristic.value)) {
                dieOn = null
                endProcess()
                return
            }
            device.onCharacteristicWrite(g, characteristic, status)
        }
    }

    /** Binds [device] on screen as Mr20ImportTest does, with automatic import chosen on its preference page. */
    private fun bindWithAutomaticImport(device: Mr20DeviceStandIn, email: String) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        RecorderOnAir.signIn(email)
        val adapter = RecorderOnAir.adapter()
        shadowOf(adapter).setState(android.bluetooth.BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        val remote = adapter.getRemoteDevice(device.address)
        shadowOf(remote).setName(device.name)
        shadowOf(remote).setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            shadow.setGattCallback(dropping(gatt, device.address, device.link(shadow.gattCallback)))
            shadow.addDiscoverableService(device.service)
            device.notifyCharacteristics.forEach(shadow::allowCharacteristicNotification)
            Handler(Looper.getMainLooper()).post { shadow.notifyConnection(device.address) }
        }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(remote, ScanRecord.parseFromBytes(device.advertisement), -45, 0L))
        val scanScreen = Robolectric.buildActivity(DeviceScanActivity::class.java).setup().also(screens::add)
        val list = scanScreen.get().findViewById<RecyclerView>(R.id.device_recycler_view)
        RecorderOnAir.await("the MR20 listed") { list.adapter?.itemCount == 1 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_connect).performClick()
        var next: Intent? = null
        RecorderOnAir.await("the connect page opened") { next = next ?: shadowOf(scanScreen.get()).nextStartedActivity; next != null }
        val page = Robolectric.buildActivity(DeviceConnectActivity::class.java, next).setup().also(screens::add).get()
        val manager = BleDeviceManager.getInstance(app)
        RecorderOnAir.await("the MR20 bound and its control link ready") {
            manager.bindingProcessor.currentState(device.address)?.phase == DeviceBindingPhase.BOUND && manager.isControlLinkReady()
        }
        RecorderOnAir.await("the preference page") { page.findViewById<View>(R.id.settings_fields) != null }
        page.findViewById<View>(R.id.option_import_automatic).performClick()
        page.findViewById<View>(R.id.btn_primary).performClick()
        RecorderOnAir.await("the preference saved") { page.isFinishing }
    }

    private fun task(): ImportTask? = runBlocking { FileSyncCoordinator.getInstance(app).importTaskRepository.snapshot() }?.task

    /** The link drops as the app asks for the second recording: the task lands interrupted, link lost. */
    private fun importUntilTheLinkDrops(device: Mr20DeviceStandIn, email: String) {
        dropOn = device.recordings[1].file
        bindWithAutomaticImport(device, email)
        RecorderOnAir.await("the import interrupted") { task()?.phase == ImportTaskPhase.INTERRUPTED }
        assertEquals(ImportTaskInterruptionReason.LINK_LOST, task()!!.interruptionReason)
        assertEquals(listOf(ImportFileState.DONE, ImportFileState.FAILED), task()!!.files.map { it.state })
    }

    /** The user leaves the app and comes back to it: every screen stops, then one starts again. */
    private fun leaveAndReturn() {
        screens.forEach { it.pause().stop() }
        screens.first().start()
    }

    /**
     * The app's process ends: its coroutines and the import task's writer stop at once (what it stored
     * stays), and the system records a low-memory kill as a phone's ActivityManager does.
     */
    private fun endProcess() {
        val sync = FileSyncCoordinator.getInstance(app)
        sync.scope.cancel()
        sync.mr20BleImportTransport.scope.cancel()
        (ImportTaskRepository::class.java.getDeclaredField("dispatcher").apply { isAccessible = true }
            .get(sync.importTaskRepository) as ExecutorCoroutineDispatcher).close()
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.applicationInfo.processName)
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setTimestamp(System.currentTimeMillis()).build()
        )
        processEnded = true
    }

    private var processEnded = false

    /**
     * What is left of the ended process goes (its pages, its link to the device, its singletons), and the
     * app starts again from its launcher as DeviceRestartTest starts it; the start reconnects the device.
     */
    private fun startAgain() {
        // A returning user: the account has its name, so the start goes home.
        TestSignIn.onIo("the name", 50) { MemoryRepository.saveIdentity(listOf("Tester"), null).await() }
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
        val before = BleDeviceManager.getInstance(app)
        before.disconnectDevice()
        RecorderOnAir.await("the link gone") { !before.isConnected() }
        dropDeviceSingletons()
        TestSignIn.online(app)
        val startup = Robolectric.buildActivity(StartupActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            .setup().also(screens::add).get()
        var home: Intent? = null
        RecorderOnAir.await("the start routed") { home = home ?: shadowOf(startup).nextStartedActivity; home != null }
        assertEquals(HomeActivity::class.java.name, home!!.component?.className)
        Robolectric.buildActivity(HomeActivity::class.java, home).setup().also(screens::add)
        RecorderOnAir.await("reconnected") { BleDeviceManager.peekInstance()?.isControlLinkReady() == true }
    }

    /** The process-wide device and import singletons go, as with the process that held them (an earlier test's too). */
    private fun dropDeviceSingletons() = listOf(
        BleDeviceManager::class.java to "instance", RecordingManager::class.java to "INSTANCE",
        FileSyncCoordinator::class.java to "instance", ImportTaskRepository::class.java to "instance",
        DeviceFileSyncManager::class.java to "instance",
    ).forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }

    /** The import task as the restarted app holds it (read without starting anything the app did not). */
    private fun restartedTask(): ImportTask? = FileSyncCoordinator.peekInstance()?.importTaskRepository?.task?.value

    private fun card(device: Mr20DeviceStandIn, recording: Mr20DeviceStandIn.Recording) = runBlocking {
        HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
            .queryByDeviceFileKey(SyncedDeviceFileStore.buildKey(device.address, recording.dir, recording.file))
    }

    @Test
    fun anImportWhoseLinkDroppedIsResumedWhenTheAppReturnsAndTheLinkIsBack() {
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:11", name = "YLF_0011")
        val (first, second) = device.recordings.toList()
        importUntilTheLinkDrops(device, "mr20.recover@example.com")
        assertTrue(card(device, first) != null)
        assertNull(card(device, second))

        leaveAndReturn()
        RecorderOnAir.await("the import resumed and finished") { task()?.phase == ImportTaskPhase.COMPLETED }
        assertTrue(device.heard.toString(), "YJJ_BLE&U&${second.dir}&${second.file}" in device.heard)
        listOf(first, second).forEach { held ->
            val row = card(device, held)!!
            assertArrayEquals(held.audio, File(row.audioFilePath!!).readBytes())
        }
        assertEquals(listOf(ImportFileState.DONE, ImportFileState.DONE), task()!!.files.map { it.state })
        assertEquals(1, task()!!.automaticRecoveryAttempts)
    }

    /** The app's process ends as it asks for the second recording; its next start finishes the import. */
    @Test
    fun anImportCutByTheEndOfTheAppsProcessIsRecoveredAtTheNextStartAndCompleted() {
        dropDeviceSingletons()
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:13", name = "YLF_0013")
        val (first, second) = device.recordings.toList()
        dieOn = second.file
        bindWithAutomaticImport(device, "mr20.procdeath@example.com")
        RecorderOnAir.await("the process ended as the second recording was asked for") { processEnded }
        assertEquals(ImportTaskPhase.RUNNING, FileSyncCoordinator.getInstance(app).importTaskRepository.task.value!!.phase)
        assertTrue(card(device, first) != null)

        startAgain()
        RecorderOnAir.await("the import recovered and finished") { restartedTask()?.phase == ImportTaskPhase.COMPLETED }
        val recovered = restartedTask()!!
        assertEquals(1, recovered.automaticRecoveryAttempts)
        assertEquals(listOf(ImportFileState.DONE, ImportFileState.DONE), recovered.files.map { it.state })
        listOf(first, second).forEach { held -> assertArrayEquals(held.audio, File(card(device, held)!!.audioFilePath!!).readBytes()) }
        assertEquals(1, device.heard.count { it.startsWith("YJJ_BLE&U&${first.dir}&${first.file}") })
        val rows = runBlocking { HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao().queryAll() }
        assertEquals(1, rows.count { it.deviceFileKey == SyncedDeviceFileStore.buildKey(device.address, first.dir, first.file) })
    }

    /** A recording gone from the device while the link was down cannot be resumed: the task goes to review. */
    @Test
    fun aRecordingGoneFromTheDeviceMeanwhileSendsTheTaskToReviewInsteadOfResuming() {
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:12", name = "YLF_0012")
        val second = device.recordings[1]
        importUntilTheLinkDrops(device, "mr20.recover.gone@example.com")
        synchronized(device) { device.recordings.remove(second) }

        leaveAndReturn()
        RecorderOnAir.await("the task sent to review") { task()?.phase == ImportTaskPhase.NEEDS_REVIEW }
        assertEquals(listOf(ImportFileState.DONE, ImportFileState.OUTCOME_UNKNOWN), task()!!.files.map { it.state })
        assertNull(card(device, second))
        assertTrue(device.heard.toString(), "YJJ_BLE&U&${second.dir}&${second.file}" !in device.heard)
    }
}
