/*
 * Finds the cellular upload target for a BLE device manager, but only while its account binding
 * status is BOUND; otherwise it returns null. Otherwise the active bound summary goes to
 * CellularUploadEntry.targetOf, always with the flag true.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.device.AccountDeviceBindingStatus
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.BoundDeviceSummary
import com.bravavio.aiows.android.box.device.cellular.CellularUploadEntry
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget

object ProDeviceEntry {

    fun targetFor(manager: BleDeviceManager): CellularUploadTarget? {
        if (manager.accountDeviceBindingStatus.value != AccountDeviceBindingStatus.BOUND) return null
        return targetOf(manager.activeBoundSummary())
    }

    fun targetOf(summary: BoundDeviceSummary?): CellularUploadTarget? =
        CellularUploadEntry.targetOf(summary, true)
}
