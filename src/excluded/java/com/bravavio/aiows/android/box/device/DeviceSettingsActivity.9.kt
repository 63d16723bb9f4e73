package com.bravavio.aiows.android.box.device

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.filesync.DeviceFileReviewCountCache
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.DeviceImportPresentationScope
import com.bravavio.aiows.android.box.ota.FirmwareUpdateChecker
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.databinding.ActivityDeviceSettingsBinding
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceSettingsActivity : BaseActivity() {

    private lateinit var binding: ActivityDeviceSettingsBinding
    private var reviewCount: Int = 0
    private var reviewCountGeneration: Long = 0L
    private var reviewCountJob: Job? = null
    private var reconnectPending: Boolean = false
    private var reconnectFailed: Boolean = false
    private var pendingUsbFileReadEnable: Boolean = false
    private var pendingUsbSession: DeviceSession? = null
    private var acknowledgedUsbSession: DeviceSession? = null

    private var usbConfirmationTimeout: Runnable? = null

    fun renderFirmwareEntry() {
        if (allows(DeviceSettingsAction.FIRMWARE_INFORMATION)) {
            val session = bleDeviceManager.currentDeviceControlSession()
            val identity = session?.let { DeviceSessionIdentity.of(it.ref.type, it.ref.mac, it.transportEpoch) }
            val status = bleDeviceManager.deviceRuntimeStatus.value
                .takeIf { identity != null && it.identity == identity }
            val unavailable = getString(R.string.mr20_firmware_version_unavailable)
            binding.tvFirmwareUpdateDesc.text = if (bleDeviceManager.activeDeviceModel() == DeviceModel.HERA_CARD_PRO) {
                // Card-mode firmware is shown only when it was reported for this exact session. A
                // version from an earlier connection is treated as unavailable.
                val mcuVersion = status?.cardModeFirmware?.takeIf { it.session == session }?.version
                if (session == null) getString(R.string.mr20_firmware_need_connect)
                else getString(R.string.pro_mcu_firmware_version, mcuVersion ?: unavailable)
            } else if (status == null) getString(R.string.mr20_firmware_need_connect)
            else getString(
                R.string.mr20_firmware_versions,
                status.firmwareVersion ?: unavailable,
                status.wifiFirmwareVersion ?: unavailable
            )
            binding.tvFirmwareUpdateDesc.setTextColor(ContextCompat.getColor(this, R.color.dd_text_sub))
            return
        }

        val channels = mutableListOf<String>()
        if (FirmwareUpdateChecker.hasUpdate("mcu")) {
            channels += getString(R.string.dd_channel_bluetooth)
        }
        if (FirmwareUpdateChecker.hasUpdate("wifi")) {
            channels += getString(R.string.dd_channel_wifi)
        }

        if (channels.isEmpty()) {
            binding.tvFirmwareUpdateDesc.setText(R.string.dd_firmware_entry_desc)
            binding.tvFirmwareUpdateDesc.setTextColor(ContextCompat.getColor(this, R.color.dd_text_sub))
        } else {
            // The channel count is passed twice: once to pick the plural form and once as the
            // format argument, followed by the joined channel names.
            binding.tvFirmwareUpdateDesc.text = AppLocaleResolver.quantityString(
                this,
                R.plurals.dd_firmware_entry_updates_fmt,
                channels.size,
                channels.size,
                channels.joinToString(getString(R.string.dd_firmware_channel_separator))
            )
            binding.tvFirmwareUpdateDesc.setTextColor(ContextCompat.getColor(this, R.color.dd_entry_accent))
        }
    }

    fun onConnectionStateChanged(state: ConnectionState) {
        when (state) {
            ConnectionState.CONNECTED -> {
                reconnectPending = false
                reconnectFailed = false
                queryFirmwareInformation()
            }
            ConnectionState.CONNECTING,
            ConnectionState.KEY_VERIFYING,
            ConnectionState.RECONNECTING -> reconnectFailed = false
            ConnectionState.DISCONNECTED -> {
                // With Bluetooth off, a disconnect is expected and is not reported as a failed
                // reconnect.
                if (bleDeviceManager.isBluetoothPoweredOff()) {
                    reconnectPending = false
                    reconnectFailed = false
                } else if (reconnectPending) {
                    reconnectPending = false
                    reconnectFailed = true
                }
            }
        }
        renderAll()
        refreshReviewCount()
    }

    fun refreshReviewCount() {
        val scope = currentPresentationScope()
        // The generation is bumped before any early return, so a job still in flight sees a
        // mismatch and drops its result even when this call goes no further.
        val requestGeneration = ++reviewCountGeneration
        reviewCountJob?.cancel()
        if (!allows(DeviceSettingsAction.FILE_MANAGEMENT)) {
            reviewCountJob?.cancel(); reviewCountJob = null
            reviewCount = 0; return
        }
        val targetMac = scope?.normalizedMac
        if (!bleDeviceManager.isConnected()) {
            // While disconnected the row shows the last cached count for this device instead of
            // clearing it to 0.
            reviewCount = DeviceFileReviewCountCache.read(targetMac)?.count ?: 0
            renderFilesRow(activeDeviceSpace()); return
        }
        reviewCountJob?.cancel()
        reviewCountJob = lifecycleScope.launch {
            val fresh = withContext(Dispatchers.IO) { countReviews(this@DeviceSettingsActivity) }
            // Drop results of superseded requests or of a changed account/device scope.
            if (isFinishing || isDestroyed || requestGeneration != reviewCountGeneration || scope == null ||
                scope != currentPresentationScope() || !bleDeviceManager.isConnected()) return@launch
            // A failed count (null) falls back to the cached value for the same MAC, then to 0.
            // Only a fresh count is written back to the cache.
            reviewCount = fresh ?: DeviceFileReviewCountCache.read(targetMac)?.count ?: 0
            fresh?.let { DeviceFileReviewCountCache.write(targetMac, it) }
            renderFilesRow(activeDeviceSpace())
        }
    }

    private fun queryDeviceStorageInfo() {
        if (!allows(DeviceSettingsAction.FILE_MANAGEMENT) || !bleDeviceManager.isConnected()) return
        when (DeviceSpaceQueryRouter.routeFor(activeDeviceType())) {
            DeviceSpaceQueryRoute.CLOSED -> Unit
            DeviceSpaceQueryRoute.MR20_RUNTIME -> bleDeviceManager.queryDeviceSpace()
            DeviceSpaceQueryRoute.HERA_CLIP_LEGACY -> syncManager.queryDeviceSpace()
        }
    }

    private fun queryFirmwareInformation() {
        if (activeDeviceType() == DeviceType.MR20) {
            bleDeviceManager.queryDeviceFirmwareVersions()
        }
    }

    private fun currentPresentationScope(): DeviceImportPresentationScope? {
        val gate = AccountEpochGates.get(this).snapshot()
        // A generation is used only while the account gate is OPEN. Otherwise null is passed, so
        // presentation-scoped results are discarded.
        val generation = gate.generation?.takeIf { gate.state == AccountEpochGate.State.OPEN }
        return DeviceImportPresentationScope.of(generation, bleDeviceManager.activeDeviceRef.value)
    }

    fun activeDeviceType(): DeviceType =
        bleDeviceManager.activeDeviceInfo()?.deviceType ?: DeviceType.UNKNOWN

    fun activeDeviceSpace(): DeviceFileSyncManager.DeviceSpace? =
        when (DeviceSpaceQueryRouter.routeFor(activeDeviceType())) {
            DeviceSpaceQueryRoute.MR20_RUNTIME ->
                bleDeviceManager.deviceRuntimeStatus.value.storage?.let {
                    DeviceFileSyncManager.DeviceSpace(it.freeMb, it.totalMb)
                }
            DeviceSpaceQueryRoute.HERA_CLIP_LEGACY -> syncManager.lastDeviceSpace()
            DeviceSpaceQueryRoute.CLOSED -> null
        }

    /**
     * Free space keeps one decimal, e.g. 1536 MB -> "1.5 GB". Locale.US keeps the decimal point
     * regardless of device locale.
     */
    private fun formatStorageMb(mb: Int): String =
        if (mb >= 1024) String.format(Locale.US, "%.1f GB", mb / 1024.0) else "$mb MB"

    /**
     * The total rounds up to whole GB, e.g. 1500 MB -> "2 GB". Values under 1024 stay in MB.
     */
    private fun formatTotalStorageMb(mb: Int): String =
        if (mb >= 1024) "${kotlin.math.ceil(mb / 1024.0).toInt()} GB" else "$mb MB"

    private fun showUsbFileReadEnableDialog() {
        val session = bleDeviceManager.currentDeviceControlSession() ?: run {
            showErrorMessage(getString(R.string.usb_file_read_set_failed))
            return
        }
        FigDialog.Builder(this)
            .setTitle(getString(R.string.usb_file_read_confirm_title))
            .setMessage(getString(if (activeDeviceType() == DeviceType.MR20) {
                R.string.mr20_usb_file_read_confirm_message
            } else {
                R.string.usb_file_read_confirm_message
            }))
            .setPrimaryAction(getString(R.string.usb_file_read_enable)) { startUsbFileReadEnable(session) }
            .setSecondaryAction(getString(R.string.cancel))
            .show()
    }

    private fun startUsbFileReadEnable(expectedSession: DeviceSession?) {
        if (!allows(DeviceSettingsAction.USB_FILE_ACCESS) || pendingUsbFileReadEnable) return
        val session = bleDeviceManager.currentDeviceControlSession()
        // The dialog captured the session when it opened. If the device reconnected or changed
        // since then, the enable is refused rather than sent to a different session.
        if (session != expectedSession) {
            showErrorMessage(getString(R.string.usb_file_read_set_failed))
            return
        }
        pendingUsbFileReadEnable = true
        pendingUsbSession = session
        binding.btnUsbFileRead.isEnabled = false
        if (!syncManager.setUsbFileReadEnabled(true)) {
            clearPendingUsbConfirmation()
            showErrorMessage(getString(R.string.usb_file_read_set_failed))
            return
        }
        // A state callback during setUsbFileReadEnabled may already have confirmed or cleared the
        // request. In that case no timeout is armed.
        if (!pendingUsbFileReadEnable) return
        usbConfirmationTimeout = Runnable {
            // The timeout fires only if this same request is still pending on the same session. A
            // later request, or a confirmation that arrived in time, leaves it doing nothing.
            if (!isFinishing && !isDestroyed && pendingUsbFileReadEnable && pendingUsbSession == session) {
                clearPendingUsbConfirmation()
                showErrorMessage(getString(R.string.usb_file_read_set_failed))
            }
        }
        binding.root.postDelayed(usbConfirmationTimeout!!, 2_500)
    }

    private fun renderUsbState() {
        val current = bleDeviceManager.currentDeviceControlSession()
        // The acknowledgement holds only for the session that confirmed it, while that session
        // stays connected. Any reconnect or switch resets the label to the default description.
        if (acknowledgedUsbSession != current ||
            bleDeviceManager.connectionState.value != ConnectionState.CONNECTED
        ) acknowledgedUsbSession = null
        binding.tvUsbStatus.setText(
            if (acknowledgedUsbSession != null) R.string.parity_usb_enabled else R.string.dd_usb_desc
        )
    }
}
