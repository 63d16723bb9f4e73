package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.network.bean.DeviceItem
import com.bravavio.aiows.android.common.network.bean.DevicesListResponse

/**
 * When the account's server list already holds the device, the pairing continues with that
 * binding: the record is taken into the binding processor, under the account the page started
 * with. Returns whether the handoff took over.
 */
internal class DevicePairingBoundaryHandoff(
    private val activity: DeviceConnectActivity,
    private val accountGate: AccountEpochGate,
    private val snapshot: AccountEpochGate.Snapshot,
) {
    fun execute(devices: DevicesListResponse, conflict: DeviceItem?): Boolean {
        val item = conflict ?: return false
        if (accountGate.snapshot() != snapshot || devices.data?.device_list?.contains(item) != true) return false
        return DeviceBindingProcessor.getInstance(activity).recordServerBinding(item)
    }
}
