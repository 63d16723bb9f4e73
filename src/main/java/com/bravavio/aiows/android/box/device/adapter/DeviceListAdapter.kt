/*
 * Lists scanned BLE devices in a RecyclerView, with one row per BleDeviceInfo. Each row shows a
 * product name chosen through the device type's UI profile, the MAC address, the artwork and a
 * badge when another user has bound the device. Rows arrive through ListAdapter submissions, and
 * DIFF_CALLBACK matches them by address, or by name when the address is blank. Tapping an enabled
 * connect button hands that row's device to the onDeviceClick callback passed at construction.
 */
package com.bravavio.aiows.android.box.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.DeviceUiProfileRegistry
import com.bravavio.aiows.android.box.device.model.BindState
import com.bravavio.aiows.android.box.device.model.BleDeviceInfo
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.box.device.renderDeviceArtwork
import com.bravavio.aiows.android.box.device.scanProductNameRes

/**
 * 设备列表适配器
 */
class DeviceListAdapter(
    private val onDeviceClick: (BleDeviceInfo) -> Unit
) : ListAdapter<BleDeviceInfo, DeviceListAdapter.DeviceViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ble_device, parent, false)
        return DeviceViewHolder(view)
    }

    /**
     * Holders are recycled, so each branch below sets enablement, text, background and listener
     * again, and the badge's visibility is set either way; no state carries over from a previous
     * row.
     */
    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val ctx = holder.itemView.context
        val deviceInfo = getItem(position)
        val profile = DeviceUiProfileRegistry.profileFor(deviceInfo.deviceType)

        holder.deviceName.setText(scanProductNameRes(profile, deviceInfo.name))
        // A null device or a null address shows the common_unknown text instead of a MAC.
        holder.deviceStatus.text = ctx.getString(
            R.string.device_mac_fmt,
            deviceInfo.device?.address ?: ctx.getString(R.string.common_unknown),
        )

        renderDeviceArtwork(holder.deviceIcon, profile.artwork, R.mipmap.ic_ble_device_example3)

        // Devices bound by another user show a badge; they (except MR20) and
        // non-connectable devices get a disabled button.
        val boundOther = deviceInfo.bindState == BindState.BOUND_OTHER
        holder.boundBadge.visibility = if (boundOther) View.VISIBLE else View.GONE

        // For example, a connectable MR20 bound by another user still gets an enabled Connect
        // button. A bound-other device of any other type shows ble_bound_by_other. A free but
        // non-connectable device shows the protocol-pending text.
        val unconnectable = (boundOther && deviceInfo.deviceType != DeviceType.MR20) ||
            !deviceInfo.isConnectable
        if (unconnectable) {
            holder.connectButton.apply {
                isEnabled = false
                text = ctx.getString(
                    if (boundOther) R.string.ble_bound_by_other
                    else R.string.device_scan_protocol_pending_button,
                )
                setBackgroundResource(R.drawable.bg_button_gray)
                // Removing the listener stops a recycled holder from firing onDeviceClick for the
                // device it showed before.
                setOnClickListener(null)
                scaleX = 1f
                scaleY = 1f
            }
        } else {
            holder.connectButton.apply {
                isEnabled = true
                text = ctx.getString(R.string.ble_connect)
                setBackgroundResource(R.drawable.bg_button_black)
                ClickEffectUtils.playClickEffect(this)
                // The lambda captures this bind's deviceInfo, and a later bind replaces it.
                setOnClickListener { onDeviceClick(deviceInfo) }
            }
        }
    }

    /**
     * 设备列表项 ViewHolder
     */
    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceIcon: ImageView = itemView.findViewById(R.id.iv_device_icon)
        val deviceName: TextView = itemView.findViewById(R.id.tv_device_name)
        val deviceStatus: TextView = itemView.findViewById(R.id.tv_device_status)
        val connectButton: TextView = itemView.findViewById(R.id.btn_connect)
        val boundBadge: TextView = itemView.findViewById(R.id.tv_bound_badge)
    }

    private companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<BleDeviceInfo>() {
            override fun areItemsTheSame(
                oldItem: BleDeviceInfo,
                newItem: BleDeviceInfo
            ): Boolean {
                // 使用设备地址作为唯一标识，地址为空时使用名称
                return deviceKey(oldItem) == deviceKey(newItem)
            }

            override fun areContentsTheSame(
                oldItem: BleDeviceInfo,
                newItem: BleDeviceInfo
            ): Boolean {
                // A change reported by BleDeviceInfo's equals makes DiffUtil rebind the row in
                // place.
                return oldItem == newItem
            }

            // If the address is null and the name is null, both keys are null, so two such devices
            // count as the same item.
            private fun deviceKey(item: BleDeviceInfo): String? =
                item.device?.address?.takeIf { it.isNotBlank() } ?: item.name
        }
    }
}
