package com.bravavio.aiows.android.box.device

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.DeviceLastSyncStore
import com.bravavio.aiows.android.box.filesync.FileSyncStatus
import com.bravavio.aiows.android.box.filesync.HomeSyncProjection
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.databinding.ActivityDeviceSettingsBinding
import java.time.Instant
import java.time.ZoneId

class DeviceSettingsActivity : BaseActivity() {

    private lateinit var binding: ActivityDeviceSettingsBinding

    private var reviewCount: Int = 0

    private var reconnectFailed: Boolean = false

    private var lastSyncEvent: AppEvent.FileSyncProgressEvent? = null

    fun renderIdentityCard(uiProfile: DeviceUiProfile) {
        getBleDeviceManager().activeDeviceInfo()
        binding.tvDeviceName.setText(
            uiProfile.productNameRes(
                getBleDeviceManager().activeDeviceModel(),
            ),
        )
        renderDeviceArtwork(
            imageView = binding.ivDeviceProduct,
            artwork = uiProfile.artwork,
            placeholderRes = R.drawable.img_dd_device_product,
        )
        val state = getBleDeviceManager().connectionState.value
        val bluetoothOff = getBleDeviceManager().isBluetoothPoweredOff
        // Bluetooth being off overrides any stale connection state, so a device last seen as
        // connected is not shown as connected.
        val connected = !bluetoothOff && state == ConnectionState.CONNECTED
        val connecting = !bluetoothOff &&
            (
                state == ConnectionState.CONNECTING ||
                    state == ConnectionState.KEY_VERIFYING ||
                    state == ConnectionState.RECONNECTING
                )
        binding.tvDeviceConnection.setText(
            when {
                bluetoothOff -> R.string.device_status_bluetooth_off
                connected -> R.string.device_connected
                connecting -> R.string.dd_state_connecting
                // The failed label is only reached when the radio is on and the device is neither
                // connected nor connecting.
                reconnectFailed -> R.string.dd_state_failed
                else -> R.string.dd_state_disconnected
            },
        )
        bindDeviceHeaderConnection(binding.deviceStatusDot, connected, connecting)

        val live = getBleDeviceManager().deviceRuntimeStatus.value
        val battery = DeviceBatteryDisplay.resolve(
            live.liveBatteryPercent,
            null,
            HomeSyncProjection.PillThresholds.DEFAULT.batteryLowPercent,
        )
        val batteryPercent = battery.percent
        binding.tvDeviceBattery.setText(
            when {
                // A percentage is shown only while connected; a cached reading is not shown as
                // current when the link is down.
                connected && batteryPercent != null ->
                    getString(R.string.percent_fmt, batteryPercent)
                connecting -> getString(R.string.dd_battery_checking)
                else -> getString(R.string.dd_battery_unknown)
            },
        )
        val batteryColor = ContextCompat.getColor(
            this,
            if (connected && battery.isLow) {
                R.color.device_battery_low
            } else {
                R.color.device_battery_normal
            },
        )
        binding.tvDeviceBattery.setTextColor(batteryColor)
        binding.ivDeviceBattery.imageTintList = ColorStateList.valueOf(batteryColor)

        val currentModeRes = currentModeLabelRes(
            status = getBleDeviceManager().deviceRuntimeStatus.value,
            session = getBleDeviceManager().currentDeviceControlSession(),
            model = getBleDeviceManager().activeDeviceModel(),
        )
        binding.tvDeviceCurrentMode.bindCurrentDeviceMode(
            if (connected) currentModeRes else null,
        )
        val serialNumber = DeviceIdentity.serialNumberFrom(
            getBleDeviceManager().pairedDeviceAddress,
        )
        // The identity block and its divider are hidden together when no serial number can be
        // derived from the paired address.
        binding.deviceIdentityFields.visibility =
            if (serialNumber != null) View.VISIBLE else View.GONE
        binding.deviceHeroDivider.visibility =
            if (serialNumber != null) View.VISIBLE else View.GONE
        serialNumber?.let { binding.tvDeviceSn.text = it }
    }


    fun renderFilesRow(space: DeviceFileSyncManager.DeviceSpace?) {
        // Live import state takes precedence over connectivity.
        val identity = getImportTaskRepository().activeIdentity.value
        val task = getImportTaskRepository().task.value
        val scope = currentPresentationScope()
        val scopedTask = scope?.task(task, identity)
        // The last progress event is shown only when it belongs to the attempt the current scope
        // matches; an event from an earlier attempt or another device is dropped.
        val progress = lastSyncEvent
            ?.takeIf { scope?.matchesAttempt(it.identity, identity) == true }
        val syncStatus = progress
            ?.let { event ->
                FileSyncStatus(
                    state = event.state,
                    progress = event.progress,
                    boostRequested = event.boostRequested,
                    identity = event.identity,
                    byteProgress = event.fileByteProgress,
                )
            }
        val importState = HomeSyncProjection.taskSummary(
            scopedTask,
            syncStatus,
            getBleDeviceManager().activeDeviceConnectionState(),
            null,
        )

        // Import owns this row while it is running.
        val importing = importState as? HomeSyncProjection.SummaryBarState.Importing
        // Returns early so the pending-review badge and storage text below never overwrite the
        // import display.
        if (importing != null) {
            binding.tvDeviceFilesBadge.visibility = View.VISIBLE
            binding.tvDeviceFilesBadge.text = importing.percent
                ?.let { getString(R.string.dd_badge_importing_fmt, it) }
                ?: getString(R.string.import_task_state_running)
            binding.tvDeviceFilesPrimary.text = getString(
                R.string.dd_transfer_progress_fmt,
                importing.currentIndex,
                importing.totalFiles,
            )
            // Speed is only available from a matching progress event; without one the secondary
            // line is hidden, not left with old text.
            binding.tvDeviceFilesSecondary.visibility = if (progress != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
            progress?.let {
                binding.tvDeviceFilesSecondary.text = getString(
                    R.string.dd_transfer_speed_fmt,
                    it.speed,
                )
            }
            binding.deviceFilesProgress.visibility = View.VISIBLE
            // With no percentage the bar spins, and progress is reset to 0 so an old value is not
            // kept.
            binding.deviceFilesProgress.isIndeterminate = importing.percent == null
            binding.deviceFilesProgress.progress = importing.percent ?: 0
            return
        }

        // Other import states show a fixed title and subtitle.
        val nonTransferDetail = when (importState) {
            HomeSyncProjection.SummaryBarState.Paused ->
                R.string.import_bar_paused_title to R.string.import_bar_paused_sub
            HomeSyncProjection.SummaryBarState.Reconciling ->
                R.string.import_bar_reconciling_title to R.string.import_bar_reconciling_sub
            HomeSyncProjection.SummaryBarState.Failed ->
                R.string.import_bar_failed_title to R.string.import_bar_failed_sub
            HomeSyncProjection.SummaryBarState.Settings ->
                R.string.import_bar_settings_title to R.string.import_bar_settings_sub
            HomeSyncProjection.SummaryBarState.Success ->
                R.string.import_bar_success_title to R.string.import_bar_success_sub
            is HomeSyncProjection.SummaryBarState.Importing,
            is HomeSyncProjection.SummaryBarState.Ota,
            null,
            -> null
        }
        // Fixed states hide the badge and bar that an earlier import pass may have left visible.
        if (nonTransferDetail != null) {
            binding.tvDeviceFilesBadge.visibility = View.GONE
            binding.deviceFilesProgress.visibility = View.GONE
            binding.tvDeviceFilesPrimary.setText(nonTransferDetail.first)
            binding.tvDeviceFilesSecondary.visibility = View.VISIBLE
            binding.tvDeviceFilesSecondary.setText(nonTransferDetail.second)
            return
        }

        // Visibility is always set, so a badge shown in an earlier pass is cleared once the count
        // drops to zero.
        binding.tvDeviceFilesBadge.visibility = if (reviewCount > 0) View.VISIBLE else View.GONE
        if (reviewCount > 0) {
            binding.tvDeviceFilesBadge.text =
                getString(R.string.dd_badge_pending_fmt, reviewCount)
        }
        binding.deviceFilesProgress.visibility = View.GONE

        val live = getBleDeviceManager().connectionState.value
        binding.tvDeviceFilesPrimary.text = when {
            live == ConnectionState.CONNECTED -> {
                val spaceData = space
                // Free space may be zero but total must be positive; a negative free or a
                // non-positive total is treated as not yet read, so the row says checking.
                if (spaceData == null || spaceData.freeMb < 0 || spaceData.totalMb <= 0) {
                    getString(R.string.dd_files_checking)
                } else {
                    // Clamped so a free figure above the total never shows negative usage, e.g.
                    // total 1000 and free 1200 gives 0 used.
                    val used = (spaceData.totalMb - spaceData.freeMb).coerceAtLeast(0)
                    getString(
                        R.string.dd_storage_used_fmt,
                        formatStorageMb(used),
                        formatTotalStorageMb(spaceData.totalMb),
                    )
                }
            }
            // Any state on the way to a connection counts as checking, the same set as the
            // connecting state in the identity card.
            live == ConnectionState.CONNECTING ||
                live == ConnectionState.KEY_VERIFYING ||
                live == ConnectionState.RECONNECTING ->
                getString(R.string.dd_files_checking)
            // The pending count appears in the text only when the device is offline; when
            // connected the storage text is shown.
            reviewCount > 0 ->
                getString(R.string.dd_files_offline_pending_fmt, reviewCount)
            else -> getString(R.string.dd_files_offline)
        }

        val ref = getBleDeviceManager().activeDeviceRef.value
        val lastSyncAt = ref?.let {
            DeviceLastSyncStore.production(this).read(it.type, it.normalizedMac)
        } ?: 0L
        binding.tvDeviceFilesSecondary.visibility =
            if (lastSyncAt > 0) View.VISIBLE else View.GONE
        if (lastSyncAt > 0) {
            // The stored value is epoch milliseconds and is shown in the phone's current time
            // zone.
            val time = Instant.ofEpochMilli(lastSyncAt).atZone(ZoneId.systemDefault())
            binding.tvDeviceFilesSecondary.text = getString(
                R.string.dd_last_sync_fmt,
                LAST_SYNC_FORMAT.format(time),
            )
        }
    }


}
