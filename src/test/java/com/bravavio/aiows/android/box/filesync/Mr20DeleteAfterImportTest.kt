package com.bravavio.aiows.android.box.filesync

import android.Manifest
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceBindingPhase
import com.bravavio.aiows.android.box.device.DeviceConnectActivity
import com.bravavio.aiows.android.box.device.DeviceScanActivity
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.home.adapter.HomeAdapter
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.home.view.HomeFragment
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.bravavio.aiows.android.upload.UploadStatusActivity
import com.bravavio.aiows.android.stubs.device.Mr20DeviceStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import com.bravavio.aiows.android.box.device.RecorderOnAir.findByText

/**
 * An MR20 bound on screen with automatic import and "delete after import" chosen
 * (and confirmed) on its preference page has each recording imported with an import proof, and the
 * deletion runner then deletes the original on the device over BLE; with "keep on device", deleting
 * a recording's card on home or on its detail page with its original ticked deletes that original.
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

    private var syncService: ServiceController<FileSyncService>? = null

    /** The sync service a test bound ends with it, so the next test's sign-in may stop file sync. */
    @After
    fun endSyncService() {
        syncService?.destroy()
    }

    /** Binds [device] on screen as Mr20ImportTest does and picks automatic import with [deleteAfterImport]. */
    private fun bindAndChoose(device: Mr20DeviceStandIn, email: String, deleteAfterImport: Boolean, signedIn: () -> Unit = {}) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        RecorderOnAir.signIn(email)
        signedIn()
        val adapter = RecorderOnAir.adapter()
        shadowOf(adapter).setState(android.bluetooth.BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        val remote = adapter.getRemoteDevice(device.address)
        shadowOf(remote).setName(device.name)
        onAir(device)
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

    /** A GATT connection the app opens to [device] connects and carries its writes to it. */
    private fun onAir(device: Mr20DeviceStandIn) {
        shadowOf(RecorderOnAir.adapter().getRemoteDevice(device.address)).setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            shadow.setGattCallback(device.link(shadow.gattCallback))
            shadow.addDiscoverableService(device.service)
            device.notifyCharacteristics.forEach(shadow::allowCharacteristicNotification)
            Handler(Looper.getMainLooper()).post { shadow.notifyConnection(device.address) }
        }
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

    /**
     * Gives AI consent on its dialog and binds FileSyncService, so imported MR20 recordings go to the
     * cloud and get their cards (as Mr20CloudReleaseTest does).
     */
    private fun releaseImportsToTheCloud() {
        // The name home asks for at first start, as TestSignIn.onboarded gives it.
        RecorderOnAir.call { MemoryRepository.saveIdentity(listOf("Tester"), null).await() }
        com.bravavio.aiows.android.auth.TestSignIn.online(app)
        val service = Robolectric.buildService(FileSyncService::class.java).create().also { syncService = it }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FileSyncService::class.java), service.get().onBind(null))
        val host = Robolectric.buildActivity(UploadStatusActivity::class.java).setup().get()
        AiConsentGate.ensureAccepted(host, onAccepted = {})
        RecorderOnAir.await("the consent dialog accepted") {
            AiConsentGate.isAccepted() ||
                findByText(ShadowDialog.getLatestDialog()?.window?.decorView, app.getString(R.string.ai_consent_accept))?.performClick() != null
        }
    }

    /** Home's multi-select: long-press [cardId]'s row, "select" on its menu, tap delete; returns the deletion sheet's view. */
    private fun homeDeleteSheet(cardId: String): View {
        val activity = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(app)).setup().get()
        lateinit var fragment: HomeFragment
        RecorderOnAir.await("home's list shows the card") {
            (activity.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME) as? HomeFragment)?.also { fragment = it }
                ?.messages?.any { it is HomeCardTask.Card && it.cardVo?.card_id == cardId } == true
        }
        val position = fragment.messages.indexOfFirst { it is HomeCardTask.Card && it.cardVo?.card_id == cardId }
        val holder = fragment.adapter.createViewHolder(fragment.mBinding.homeRecyclerView, fragment.adapter.getItemViewType(position))
        fragment.adapter.bindViewHolder(holder, position)
        (holder as HomeAdapter.AudioCardViewHolder).cardView.performLongClick()
        findByText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.home_card_menu_select))!!.performClick()
        activity.findViewById<View>(R.id.multiSelectDelete).performClick()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    private fun detailPage(cardId: String): RecordingDetailV3Activity =
        Robolectric.buildActivity(RecordingDetailV3Activity::class.java, RecordingDetailV3Activity.newInstance(app, cardId = cardId)).setup().get()

    /** The card's detail page: its menu's delete; returns the deletion sheet's view. */
    private fun detailDeleteSheet(page: RecordingDetailV3Activity): View {
        page.findViewById<View>(R.id.recordingMenuBtn).performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(R.id.recordingMoreDelete).performClick()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /**
     * Imports [device]'s recordings with "keep on device" into their cloud cards, then deletes the first
     * one's card from the sheet [sheetOf] opens for it (home's multi-select unless told) with its
     * original ticked (offered but left unticked without [withOriginal]); [confirmed] runs once the sheet
     * is confirmed, before the undo offer runs out.
     * Returns the original's device file key.
     */
    private fun deleteFirstCardWithItsOriginal(
        device: Mr20DeviceStandIn,
        email: String,
        sheetOf: (String) -> View = ::homeDeleteSheet,
        withOriginal: Boolean = true,
        confirmed: () -> Unit = {},
    ): String {
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val first = device.recordings.first()
        bindAndChoose(device, email, deleteAfterImport = false) { releaseImportsToTheCloud() }
        val key = SyncedDeviceFileStore.buildKey(device.address, first.dir, first.file)
        var cardId: String? = null
        RecorderOnAir.await("the recording's cloud card") { cardId = runBlocking { dao.queryByDeviceFileKey(key) }?.cardId; cardId != null }

        val sheet = sheetOf(cardId!!)
        val original = sheet.findViewById<CheckBox>(R.id.deleteSource)
        RecorderOnAir.await("the sheet offers the original on the recorder") { original.visibility == View.VISIBLE && original.isEnabled }
        if (withOriginal) original.performClick()
        sheet.findViewById<View>(R.id.confirm).performClick()
        confirmed()
        // The undo offer runs out, then the deletion goes ahead.
        repeat(110) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)) }
        RecorderOnAir.await("the card in the trash") {
            RecorderOnAir.call { ApiClient.apiService.getTrashedCards().await() }.data.any { it.cardId == cardId }
        }
        return key
    }

    /** The card's deletion task: one CARD_TRASH task for [key] whose phase is [phase]. */
    private fun cardTaskIn(key: String, phase: DeviceDeletionPhase) = awaitPasses("the card's deletion $phase") {
        runBlocking { FileSyncCoordinator.getInstance(app).deletionCoordinator.repository.refresh() }.singleOrNull()
            ?.let { it.source == DeviceDeletionSource.CARD_TRASH && it.target.deviceFileKey == key && it.phase == phase } == true
    }

    /**
     * A recording imported with "keep on device" whose card is deleted from home's multi-select with
     * "also delete on the recorder" ticked: the card goes to the trash and its original (only that
     * one) is deleted on the MR20.
     */
    @Test
    fun aKeptRecordingsCardDeletedWithItsOriginalFromHomeIsDeletedOnTheDevice() {
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:05", name = "YLF_0005")
        val (gone, kept) = device.recordings.toList()
        val key = deleteFirstCardWithItsOriginal(device, "mr20.card.delete@example.com")

        RecorderOnAir.await("the original deleted on the device") { synchronized(device) { gone !in device.recordings } }
        assertTrue("YJJ_BLE&D&${gone.dir}&${gone.file}" in device.heard)
        assertTrue(synchronized(device) { kept in device.recordings })
        assertFalse(device.heard.any { it.startsWith("YJJ_BLE&D&${kept.dir}&${kept.file}") })
        cardTaskIn(key, DeviceDeletionPhase.DELETED)
    }

    /**
     * The recorder drops off after the deletion is confirmed: the card still goes to the trash, its
     * original's deletion waits queued and is sent once the recorder is reconnected.
     */
    @Test
    fun anOriginalWhoseRecorderDropsOffIsDeletedOnReconnect() {
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:06", name = "YLF_0006")
        val gone = device.recordings.first()
        val manager = BleDeviceManager.getInstance(app)
        val key = deleteFirstCardWithItsOriginal(device, "mr20.card.offline@example.com", confirmed = {
            RecorderOnAir.switchOff(device.address)
            RecorderOnAir.await("the recorder gone") { !manager.isControlLinkReady() }
        })
        cardTaskIn(key, DeviceDeletionPhase.QUEUED)
        assertTrue(synchronized(device) { gone in device.recordings })
        assertFalse(device.heard.any { it.startsWith("YJJ_BLE&D&") })

        onAir(device)
        manager.requestReconnectPairedDevice(userInitiated = true)
        RecorderOnAir.await("the original deleted on reconnect") { synchronized(device) { gone !in device.recordings } }
        cardTaskIn(key, DeviceDeletionPhase.DELETED)
    }

    /**
     * The same kept recording's card deleted from its detail page's menu with the recorder's
     * original ticked: the card goes to the trash, the page closes and only that original is
     * deleted on the MR20.
     */
    @Test
    fun aKeptRecordingsCardDeletedWithItsOriginalFromItsDetailPageIsDeletedOnTheDevice() {
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:07", name = "YLF_0007")
        val (gone, kept) = device.recordings.toList()
        lateinit var page: RecordingDetailV3Activity
        val key = deleteFirstCardWithItsOriginal(device, "mr20.detail.delete@example.com", sheetOf = { page = detailPage(it); detailDeleteSheet(page) })

        RecorderOnAir.await("the page closed") { page.isFinishing }
        RecorderOnAir.await("the original deleted on the device") { synchronized(device) { gone !in device.recordings } }
        assertTrue(synchronized(device) { kept in device.recordings })
        assertFalse(device.heard.any { it.startsWith("YJJ_BLE&D&${kept.dir}&${kept.file}") })
        cardTaskIn(key, DeviceDeletionPhase.DELETED)
    }

    /**
     * Confirmed from the detail page with the offered original left unticked: the card goes to the
     * trash and the page closes, but no deletion is queued and both originals stay on the MR20.
     */
    @Test
    fun anUntickedOriginalStaysOnTheDeviceWhenItsCardIsDeletedFromItsDetailPage() {
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:08", name = "YLF_0008")
        val held = device.recordings.toList()
        lateinit var page: RecordingDetailV3Activity
        deleteFirstCardWithItsOriginal(device, "mr20.detail.keep@example.com", sheetOf = { page = detailPage(it); detailDeleteSheet(page) }, withOriginal = false)

        RecorderOnAir.await("the page closed") { page.isFinishing }
        assertTrue(runBlocking { FileSyncCoordinator.getInstance(app).deletionCoordinator.repository.refresh() }.isEmpty())
        assertFalse(device.heard.any { it.startsWith("YJJ_BLE&D&") })
        assertTrue(synchronized(device) { device.recordings.toList() == held })
    }
}
