/*
 * Decides whether a bound device offers cellular upload and builds its target. The summary comes
 * either from the active bound device or from the bound device whose MAC matches. All three
 * lookups end in `targetOf`.
 */
package com.bravavio.aiows.android.box.device.cellular

import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.BoundDeviceSummary
import com.bravavio.aiows.android.box.device.DeviceBindingState

object CellularUploadEntry {
    fun targetFor(manager: BleDeviceManager): CellularUploadTarget? =
        targetOf(manager.activeBoundSummary(), entryEnabled = true)

    fun isAvailable(manager: BleDeviceManager): Boolean = targetFor(manager) != null

    fun targetForMac(manager: BleDeviceManager, deviceMac: String?): CellularUploadTarget? {
        // A null or blank normalised MAC returns null before any search. Matching ignores case.
        val normalized = DeviceBindingState.normalizeMac(deviceMac ?: "").takeIf { it.isNotBlank() } ?: return null
        val summary = manager.boundDevices.value.firstOrNull { it.fullMac.equals(normalized, ignoreCase = true) }
        return targetOf(summary, entryEnabled = true)
    }

    fun targetOf(summary: BoundDeviceSummary?, entryEnabled: Boolean): CellularUploadTarget? {
        if (summary == null || !entryEnabled) return null
        val model = summary.model ?: return null
        // A model without cellular support, a pending unbind or a pending binding recovery each
        // rule the device out.
        if (!model.supportsCellularUpload || summary.accountUnbindPending || summary.bindingRecoveryPending) return null
        val deviceId = summary.deviceId?.takeIf { it > 0 } ?: return null
        // The device id must be positive. A blank MAC is passed on as null.
        return CellularUploadTarget(deviceId, summary.fullMac.takeIf(String::isNotBlank))
    }
}
