/*
 * Builds the bound-device roster for a RecyclerView from a device list plus the shared active,
 * transport, connection and switching state. submitSnapshot calls projectBoundDevicePresentation
 * once per device to pick a status string, an optional action string and a loading flag. It then
 * adds the current-device marker and whether actions are enabled. onBindViewHolder reads only the
 * Row, chooses between the normal action views and the account-unbind views, and sends clicks to
 * onOpen, onAction or onFirmwareUpdate. Diff matches rows by device id and full MAC, so list
 * updates are tracked per device.
 */
package com.bravavio.aiows.android.box.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.StringRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.BoundDeviceSummary
import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceSwitchState
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.DeviceUiProfileRegistry
import com.bravavio.aiows.android.box.device.renderDeviceArtwork
import com.bravavio.aiows.android.box.device.resolveArtworkRes
import com.bravavio.aiows.android.databinding.ItemBoundDeviceBinding

/** Bound-device roster adapter. */
class BoundDeviceAdapter(
    private val onOpen: (BoundDeviceSummary) -> Unit,
    private val onAction: (BoundDeviceSummary) -> Unit,
    private val onFirmwareUpdate: (BoundDeviceSummary) -> Unit = onOpen
) : ListAdapter<BoundDeviceAdapter.Row, BoundDeviceAdapter.Holder>(Diff) {

    /**
     * Holds everything the binder needs for one item. Diff compares whole rows with data-class
     * equality, so a change in any field here, or in the device summary, rebinds that item.
     */
    data class Row(
        val device: BoundDeviceSummary,
        val active: Boolean,
        @StringRes val statusRes: Int,
        @StringRes val actionRes: Int?,
        val actionEnabled: Boolean,
        val loading: Boolean
    )

    /**
     * Replaces the list with one row per device, in input order. firmwareUpdateTarget only changes
     * the action of the active, connected device whose ref equals it.
     */
    fun submitSnapshot(
        devices: List<BoundDeviceSummary>,
        active: DeviceRef?,
        transport: DeviceRef?,
        connectionState: ConnectionState,
        switchState: DeviceSwitchState,
        firmwareUpdateTarget: DeviceRef? = null
    ) {
        // The active marker may move immediately, but the current-device layer
        // becomes clickable only once the switching state machine is settled.
        val idle = switchState == DeviceSwitchState.Idle
        submitList(devices.map { device ->
            val presentation = projectBoundDevicePresentation(
                device = device,
                active = active,
                transport = transport,
                connectionState = connectionState,
                switchState = switchState,
                firmwareUpdateTarget = firmwareUpdateTarget
            )
            // A device with a pending unbind or binding recovery is never marked current, even if
            // its ref equals active. A null ref never counts as current, so a null ref and a null
            // active do not match. Actions stay disabled while any switch is running or an unbind
            // retry is in progress. A pending unbind enables its action only when a retry is
            // allowed: for example, pending with retry allowed, Idle and not retrying gives true.
            Row(
                device = device,
                active = !device.accountUnbindPending &&
                    !device.bindingRecoveryPending &&
                    device.ref != null &&
                    device.ref == active,
                statusRes = presentation.statusRes,
                actionRes = presentation.actionRes,
                actionEnabled = (!device.accountUnbindPending || device.accountUnbindRetryAllowed) &&
                    idle &&
                    !device.accountUnbindRetrying,
                loading = presentation.loading
            )
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemBoundDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = getItem(position)
        val context = holder.itemView.context
        // Rows with a pending account unbind use the separate unbind button and progress views.
        // All other rows use the normal action and switch progress views. The rest of the method
        // writes to whichever pair is chosen here.
        val accountActionView = if (row.device.accountUnbindPending) {
            holder.binding.accountUnbindAction
        } else {
            holder.binding.action
        }
        val accountProgressView = if (row.device.accountUnbindPending) {
            holder.binding.accountUnbindProgress
        } else {
            holder.binding.switchProgress
        }
        holder.binding.accountUnbindActions.visibility =
            if (row.device.accountUnbindPending) View.VISIBLE else View.GONE
        // Views are recycled, so the normal action and progress views are hidden and disabled
        // here. Otherwise state left from a non-pending row could show beside the unbind controls.
        if (row.device.accountUnbindPending) {
            holder.binding.action.visibility = View.GONE
            holder.binding.action.isEnabled = false
            holder.binding.switchProgress.visibility = View.GONE
        }

        holder.binding.name.setText(row.device.displayNameRes)
        holder.binding.mac.text = row.device.fullMac
        // Firmware update is detected only by the action string id. In that case the status line
        // becomes the status text, a middle dot, and then the update title.
        val firmwareUpdate = row.actionRes == R.string.dd_fw_update_btn
        holder.binding.status.text = if (firmwareUpdate) {
            val action = context.getString(R.string.firmware_update_title_default)
            context.getString(row.statusRes) + " · " + action
        } else {
            context.getString(row.statusRes)
        }
        // The hint appears only when the unbind is blocked and no retry is allowed.
        holder.binding.accountUnbindHint.visibility =
            if (row.device.accountUnbindBlocked && !row.device.accountUnbindRetryAllowed) View.VISIBLE else View.GONE

        // Unbind buttons are capped at 140 dp converted to pixels, which is 280 px at density 2.0,
        // and at three lines. Other buttons are reset to unbounded so a recycled view does not
        // keep the cap.
        accountActionView.maxWidth = if (row.device.accountUnbindPending) {
            (140 * context.resources.displayMetrics.density).toInt()
        } else {
            Int.MAX_VALUE
        }
        accountActionView.maxLines = if (row.device.accountUnbindPending) {
            3
        } else {
            Int.MAX_VALUE
        }
        // Connected is decided by comparing the status string id, and it switches the status text
        // to the action colour.
        val connected = row.statusRes == R.string.device_connection_connected
        holder.binding.status.background = null
        holder.binding.status.setTextColor(
            context.getColor(
                if (connected) R.color.device_roster_action_text else R.color.onboarding_muted_text
            )
        )

        holder.binding.currentMarker.visibility =
            if (row.active) View.VISIBLE else View.GONE

        val profile = DeviceUiProfileRegistry.profileFor(row.device.ref?.type ?: DeviceType.UNKNOWN)
        renderDeviceArtwork(holder.binding.artwork, profile.artwork, R.drawable.device_artwork_hera_card)

        // This later assignment decides the container's visibility. The container shows only for
        // pending-unbind rows that have an action or are loading.
        holder.binding.accountUnbindActions.visibility =
            if (row.device.accountUnbindPending && (row.actionRes != null || row.loading)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        accountActionView.visibility =
            if (row.loading || row.statusRes == R.string.device_connection_connecting) {
                View.INVISIBLE
            } else {
                if (row.actionRes == null) View.GONE else View.VISIBLE
            }
        accountProgressView.visibility =
            if (row.loading || row.statusRes == R.string.device_connection_connecting) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // A null actionRes leaves the button GONE or INVISIBLE, so the fallback label only fills
        // the text.
        accountActionView.setText(row.actionRes ?: R.string.device_action_switch)
        accountActionView.setBackgroundResource(R.drawable.bg_device_roster_action)
        accountActionView.setTextColor(context.getColorStateList(R.color.device_roster_action_text))
        accountActionView.isEnabled = row.actionEnabled
        accountActionView.contentDescription =
            if (firmwareUpdate) {
                context.getString(row.device.displayNameRes) + " · " + context.getString(R.string.firmware_update_entry_title)
            } else {
                null
            }
        // The listener is null when there is no action. The firmware-update action goes to
        // onFirmwareUpdate, which defaults to onOpen; every other action goes to onAction.
        accountActionView.setOnClickListener(
            row.actionRes?.let { View.OnClickListener { (if (firmwareUpdate) onFirmwareUpdate else onAction)(row.device) } }
        )
        accountActionView.renderDetailsChevron(
            row.active &&
                row.actionRes == null &&
                !row.loading &&
                !row.device.accountUnbindPending &&
                row.statusRes != R.string.device_connection_connecting
        )

        // Tapping the row opens the device only when actions are enabled and no unbind is pending.
        // Otherwise the listener is cleared so a recycled row cannot keep an old callback.
        holder.binding.root.isEnabled = row.actionEnabled && !row.device.accountUnbindPending
        holder.binding.root.setOnClickListener(
            if (row.actionEnabled && !row.device.accountUnbindPending) View.OnClickListener { onOpen(row.device) } else null
        )
        val markerDescription = if (row.active) {
            context.getString(R.string.device_current_checked) + " · "
        } else {
            ""
        }
        // The accessibility text reuses the status text set above, including any firmware suffix.
        // When the row is current, that text is prefixed with the current-device label.
        holder.binding.root.contentDescription = context.getString(
            R.string.device_row_content_description_fmt,
            context.getString(row.device.displayNameRes),
            row.device.fullMac,
            "$markerDescription${holder.binding.status.text}"
        )
    }

    class Holder(val binding: ItemBoundDeviceBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Item identity needs both deviceId and fullMac to match. Content equality is the Row
     * data-class equals.
     */
    private object Diff : DiffUtil.ItemCallback<Row>() {
        override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean =
            oldItem.device.deviceId == newItem.device.deviceId &&
                oldItem.device.fullMac == newItem.device.fullMac

        override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem == newItem
    }
}

/**
 * Looks up the same profile artwork as the binder, with the same fallback drawable. A device with
 * a null ref uses the UNKNOWN type's profile.
 */
internal fun boundDeviceArtworkRes(device: BoundDeviceSummary): Int =
    DeviceUiProfileRegistry
        .profileFor(device.ref?.type ?: DeviceType.UNKNOWN)
        .artwork
        .resolveArtworkRes(R.drawable.device_artwork_hera_card)

internal fun projectBoundDevicePresentation(
    device: BoundDeviceSummary,
    active: DeviceRef?,
    transport: DeviceRef?,
    connectionState: ConnectionState,
    switchState: DeviceSwitchState,
    firmwareUpdateTarget: DeviceRef? = null
): BoundDevicePresentation {
    // The switch target is the device being moved to, or the original device while Restoring. Idle
    // has no switch target.
    val switchTarget = when (switchState) {
        is DeviceSwitchState.Connecting -> switchState.to
        is DeviceSwitchState.Disconnecting -> switchState.to
        is DeviceSwitchState.Restoring -> switchState.original
        DeviceSwitchState.Idle -> null
    }
    // Refs are compared only when the device ref is non-null, so null never matches null.
    val isActive = device.ref != null && device.ref == active
    val isSwitchTarget = device.ref != null && device.ref == switchTarget
    val isTransportDevice = device.ref != null && device.ref == transport

    // The first matching case wins, so unbind and recovery states override connection state.
    // Connected or connecting is shown only for the active device that is also the transport while
    // no switch runs. For example, active and transport with RECONNECTING and Idle gives
    // connecting. The same device while a switch to another device is running gives disconnected.
    val statusRes = when {
        device.accountUnbindRetrying -> R.string.device_account_unbind_retrying
        device.accountUnbindBlocked -> R.string.device_account_unbind_incomplete
        device.accountUnbindPending -> R.string.device_account_unbind_pending
        device.bindingRecoveryPending -> R.string.pro_binding_recovery_status
        !device.connectable -> R.string.device_connection_unsupported
        isSwitchTarget && switchState is DeviceSwitchState.Restoring -> R.string.device_status_restoring
        isSwitchTarget -> R.string.device_status_switching
        isActive && isTransportDevice && switchState == DeviceSwitchState.Idle && connectionState == ConnectionState.CONNECTED ->
            R.string.device_connection_connected

        isActive && isTransportDevice && switchState == DeviceSwitchState.Idle &&
            connectionState in setOf(
                ConnectionState.CONNECTING,
                ConnectionState.KEY_VERIFYING,
                ConnectionState.RECONNECTING
            ) -> R.string.device_connection_connecting

        else -> R.string.device_connection_disconnected
    }

    // A blocked unbind always offers retry, even with a null ref, while recovery needs a ref. The
    // active device offers reconnect when disconnected, and firmware update only when connected
    // and equal to firmwareUpdateTarget. Any other connectable device offers switch. An active
    // device that is switching or connecting gets null.
    val actionRes = when {
        device.accountUnbindBlocked -> R.string.device_account_unbind_retry
        device.bindingRecoveryPending && device.ref != null -> R.string.pro_binding_recovery_continue
        !device.connectable || device.ref == null -> null
        isActive && statusRes == R.string.device_connection_disconnected -> R.string.device_action_reconnect
        isActive &&
            statusRes == R.string.device_connection_connected &&
            device.ref == firmwareUpdateTarget -> R.string.dd_fw_update_btn
        !isActive -> R.string.device_action_switch
        else -> null
    }

    // The row shows progress while an unbind retry runs or while this device is the switch target.
    return BoundDevicePresentation(
        statusRes = statusRes,
        actionRes = actionRes,
        loading = device.accountUnbindRetrying || isSwitchTarget
    )
}
