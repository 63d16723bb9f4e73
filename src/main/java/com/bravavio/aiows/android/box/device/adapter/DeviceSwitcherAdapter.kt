/*
 * Shows the bound devices as a RecyclerView list. Each row has a name, MAC, connection status,
 * artwork and at most one primary action: switch, reconnect, firmware update or account-unbind
 * retry. submitSnapshot runs each device through projectBoundDevicePresentation and builds a Row
 * from the result, together with the active ref and switch state. ListAdapter then diffs the rows
 * with Diff and calls onBindViewHolder only for rows that changed. Binding sets the visibility,
 * enabled state, labels and listeners on every call, so a recycled holder carries nothing over
 * from its previous row. Clicks go to four callbacks, and the three specific ones default to
 * onClick.
 */
package com.bravavio.aiows.android.box.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.bravavio.aiows.android.databinding.ItemDeviceSwitcherBinding

/** Adapter for the device switcher list. */
class DeviceSwitcherAdapter(
    private val onClick: (BoundDeviceSummary) -> Unit,
    private val onReconnect: (BoundDeviceSummary) -> Unit = onClick,
    private val onSwitch: (BoundDeviceSummary) -> Unit = onClick,
    private val onFirmwareUpdate: (BoundDeviceSummary) -> Unit = onClick
) : ListAdapter<DeviceSwitcherAdapter.Row, DeviceSwitcherAdapter.Holder>(Diff) {

    /**
     * One rendered entry. statusRes and actionRes are string resource ids, and a null actionRes
     * means the row has no primary action.
     */
    data class Row(
        val device: BoundDeviceSummary,
        val active: Boolean,
        val statusRes: Int,
        val enabled: Boolean,
        val loading: Boolean,
        val actionRes: Int? = null
    )

    class Holder(val binding: ItemDeviceSwitcherBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Row identity needs both deviceId and fullMac to match. A device whose MAC changes under the
     * same id is diffed as a removal plus an insertion, not as an update.
     */
    private object Diff : DiffUtil.ItemCallback<Row>() {
        override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean {
            return oldItem.device.deviceId == newItem.device.deviceId &&
                oldItem.device.fullMac == newItem.device.fullMac
        }

        /**
         * Data-class equality compares every Row field, including the whole BoundDeviceSummary, so
         * any change in the summary causes a rebind.
         */
        override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        return Holder(ItemDeviceSwitcherBinding.inflate(inflater, parent, false))
    }

    /**
     * Pending account-unbind rows drive the accountUnbindAction/accountUnbindProgress pair, and
     * all other rows use action/switchProgress. All later steps go through primaryActionButton and
     * primaryActionProgress, so they style whichever pair is live.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = getItem(position)
        val context = holder.itemView.context
        val primaryActionButton =
            if (row.device.accountUnbindPending) holder.binding.accountUnbindAction else holder.binding.action
        val primaryActionProgress =
            if (row.device.accountUnbindPending) {
                holder.binding.accountUnbindProgress
            } else {
                holder.binding.switchProgress
            }
        holder.binding.accountUnbindActions.visibility =
            if (row.device.accountUnbindPending) View.VISIBLE else View.GONE
        // The normal button and progress are never touched again for a pending row, so they are
        // hidden and disabled here to clear state left by a recycled non-pending row.
        if (row.device.accountUnbindPending) {
            holder.binding.action.visibility = View.GONE
            holder.binding.action.isEnabled = false
            holder.binding.switchProgress.visibility = View.GONE
        }
        holder.binding.name.setText(row.device.displayNameRes)
        holder.binding.mac.text = row.device.fullMac
        // The firmware case is recognised only by comparing actionRes with the firmware button
        // string. The flag then adds the status suffix, sets the button's content description and
        // routes the click to onFirmwareUpdate.
        val isFirmwareRow = row.actionRes == R.string.dd_fw_update_btn
        holder.binding.status.text = if (isFirmwareRow) {
            context.getString(row.statusRes) + " · " +
                context.getString(R.string.firmware_update_title_default)
        } else {
            context.getString(row.statusRes)
        }
        // Only the connected status uses the action text colour; every other status, connecting
        // included, is muted.
        holder.binding.status.setTextColor(
            context.getColor(
                if (row.statusRes == R.string.device_connection_connected) {
                    R.color.device_roster_action_text
                } else {
                    R.color.onboarding_muted_text
                }
            )
        )
        // The status text is never truncated.
        holder.binding.status.maxLines = Int.MAX_VALUE
        holder.binding.status.ellipsize = null
        // The hint is shown when account unbinding is blocked and cannot be retried.
        holder.binding.accountUnbindHint.visibility =
            if (row.device.accountUnbindBlocked && !row.device.accountUnbindRetryAllowed) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // Bound the account-unbind action width at normal font scales so it
        // leaves room for the row name and status; every other row keeps full text.
        primaryActionButton.maxWidth =
            if (
                row.device.accountUnbindPending &&
                context.resources.configuration.fontScale < 1.3f
            ) {
                (140 * context.resources.displayMetrics.density).toInt()
            } else {
                Int.MAX_VALUE
            }
        primaryActionButton.maxLines = Int.MAX_VALUE

        holder.binding.currentMarker.visibility = if (row.active) View.VISIBLE else View.GONE
        // For example, a pending row that is neither blocked nor loading ends up GONE here, while
        // a pending row that is blocked shows its actions.
        holder.binding.accountUnbindActions.visibility =
            // Pending account-unbind rows show their actions while blocked or loading.
            if (
                !row.device.accountUnbindPending ||
                (!row.device.accountUnbindBlocked && !row.loading)
            ) {
                View.GONE
            } else {
                View.VISIBLE
            }
        // Order matters: loading or connecting is checked first and gives INVISIBLE rather than
        // GONE, so the button keeps its space for the progress indicator shown in the same cases
        // below. A connecting row with a switch action is therefore INVISIBLE, not VISIBLE.
        primaryActionButton.visibility =
            when {
                row.loading || row.statusRes == R.string.device_connection_connecting -> View.INVISIBLE
                row.actionRes == null -> View.GONE
                row.device.accountUnbindPending && !row.device.accountUnbindBlocked -> View.GONE
                else -> View.VISIBLE
            }
        // Blocked account-unbind rows show the retry label.
        val actionLabel =
            when {
                row.device.accountUnbindBlocked ->
                    R.string.device_account_unbind_retry
                else -> row.actionRes ?: R.string.device_action_switch
            }
        primaryActionButton.setText(actionLabel)
        // The primary action is only enabled when the row has an action.
        primaryActionButton.isEnabled = row.enabled && row.actionRes != null
        primaryActionButton.contentDescription =
            if (isFirmwareRow) {
                "${context.getString(row.device.displayNameRes)} · " +
                    context.getString(R.string.firmware_update_entry_title)
            } else {
                null
            }
        // The listener checks the captured row again, so a disabled button never fires. Routing
        // order is firmware, then active, then switch: an active row carrying the firmware action
        // calls onFirmwareUpdate, not onReconnect.
        primaryActionButton.setOnClickListener {
            if (row.enabled && row.actionRes != null) {
                when {
                    isFirmwareRow -> onFirmwareUpdate(row.device)
                    row.active -> onReconnect(row.device)
                    else -> onSwitch(row.device)
                }
            }
        }
        // The progress is visible under exactly the same condition that makes the button INVISIBLE
        // above.
        primaryActionProgress.visibility =
            if (row.loading || row.statusRes == R.string.device_connection_connecting) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // The chevron is requested only for the active row with no action that is settled: not
        // loading, not connecting and not pending unbind.
        primaryActionButton.renderDetailsChevron(
            row.active &&
                row.actionRes == null &&
                !row.loading &&
                !row.device.accountUnbindPending &&
                row.statusRes != R.string.device_connection_connecting
        )
        // A device with no ref falls back to the UNKNOWN profile.
        val profile = DeviceUiProfileRegistry.profileFor(row.device.ref?.type ?: DeviceType.UNKNOWN)
        holder.binding.artwork.renderDeviceArtwork(
            profile.artwork,
            heraCardRes = R.drawable.device_artwork_hera_card
        )
        // Pending rows can't be tapped as a whole even when enabled; their interaction goes
        // through the account-unbind button.
        holder.binding.root.isEnabled = row.enabled && !row.device.accountUnbindPending
        // Loading rows stay fully opaque although disabled. Only rows that are disabled and not
        // loading are dimmed to 0.55.
        holder.binding.root.alpha = if (row.enabled || row.loading) 1f else 0.55f
        // Passing null drops any listener kept from a previous bind of this holder.
        holder.binding.root.setOnClickListener(
            if (row.enabled && !row.device.accountUnbindPending) {
                View.OnClickListener { onClick(row.device) }
            } else {
                null
            }
        )
        // This reads the status text set earlier, so it must run after it, and it already includes
        // the firmware suffix. For example, an active row reads name, MAC and the current marker,
        // then " · " and the status.
        holder.binding.root.contentDescription = context.getString(
            R.string.device_row_content_description_fmt,
            context.getString(row.device.displayNameRes),
            row.device.fullMac,
            buildString {
                if (row.active) {
                    append(context.getString(R.string.device_current_checked))
                    append(" · ")
                }
                append(holder.binding.status.text)
            }
        )
    }

    /**
     * Each call replaces the whole list. submitList diffs it against the previous snapshot and
     * dispatches only the changed rows.
     */
    fun submitSnapshot(
        devices: List<BoundDeviceSummary>,
        active: DeviceRef?,
        transport: DeviceRef?,
        connectionState: ConnectionState,
        switchState: DeviceSwitchState,
        firmwareUpdateTarget: DeviceRef? = null
    ) {
        // Any switch state other than Idle disables every row in this snapshot.
        val idle = switchState == DeviceSwitchState.Idle
        // A device with a null ref is never active, even when active is also null. Enabled also
        // needs the device to be connectable or allowed to retry unbinding, and not already
        // retrying. For example, a connectable device during a switch gets enabled = false and is
        // dimmed unless its presentation is loading.
        submitList(
            devices.map { device ->
                val presentation =
                    projectBoundDevicePresentation(
                        device,
                        active,
                        transport,
                        connectionState,
                        switchState,
                        firmwareUpdateTarget
                    )
                // Rows pending account unbinding are never marked active; rows are
                // only enabled while no switch is in progress.
                Row(
                    device = device,
                    active = device.ref?.let { it == active } == true && !device.accountUnbindPending,
                    statusRes = presentation.statusRes,
                    enabled =
                        (device.connectable || device.accountUnbindRetryAllowed) &&
                            idle &&
                            !device.accountUnbindRetrying,
                    loading = presentation.loading,
                    actionRes = presentation.actionRes
                )
            }
        )
    }
}
