/*
 * Watches Bluetooth LE scan results for one device and settles a shared deferred with an
 * availability Observation. Each qualifying result has its advertised name and service UUIDs
 * classified through DeviceProfileRegistry. If the device type matches, PRESENT is reported. A
 * scan failure or a SecurityException while reading results reports UNAVAILABLE.
 */
package com.bravavio.aiows.android.box.device

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import com.bravavio.aiows.android.box.device.model.BleDeviceInfo

import kotlinx.coroutines.CompletableDeferred

class RecoverySelectedDeviceScanCallback(
    private val address: String,
    private val scanStartedAtNanos: Long,
    private val target: BleDeviceInfo,
    private val result: CompletableDeferred<AvailabilityReconnectGate.Observation>
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, scanResult: ScanResult) {
        try {
            // Only advertisements from the target address seen since this scan began count.
            if (
                scanResult.device.address != address ||
                scanResult.timestampNanos < scanStartedAtNanos
            ) {
                return
            }
            val advertisement = DeviceProfileRegistry.classifyAdvertisement(
                DeviceProfileRegistry.resolveAdvertisementName(
                    scanResult.scanRecord?.deviceName,
                    scanResult.device.name
                ),
                scanResult.scanRecord?.serviceUuids.orEmpty().map { it.uuid }
            )
            // A type mismatch leaves the deferred open so later results can still match. After the
            // first completion, further complete calls have no effect, so the first outcome wins.
            if (advertisement.type == target.deviceType) {
                result.complete(AvailabilityReconnectGate.Observation.PRESENT)
            }
        } catch (_: SecurityException) {
            // Losing permission mid-scan is reported as unavailability instead of being thrown out
            // of the scan callback.
            result.complete(AvailabilityReconnectGate.Observation.UNAVAILABLE)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        result.complete(AvailabilityReconnectGate.Observation.UNAVAILABLE)
    }
}
