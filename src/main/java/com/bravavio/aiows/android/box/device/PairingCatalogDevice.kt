/*
 * Suspends until the bound-device catalog shows the given device as active and usable, or until
 * the account epoch changes. It then returns the device summary, or null if the epoch changed.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

internal suspend fun awaitPairingCatalogDevice(
    catalog: Flow<BoundDevicesState>,
    activeRows: Flow<List<BoundDeviceSummary>>,
    activeRef: Flow<DeviceRef?>,
    bindingStatus: Flow<AccountDeviceBindingStatus>,
    device: DeviceRef,
    deviceId: Int,
    accountEpoch: Long,
): BoundDeviceSummary? {
    val result =
        combine(catalog, activeRows, activeRef, bindingStatus) { state, currentActiveRows, currentRef, status ->
            val summary =
                state.devices
                    .singleOrNull {
                        // Requires exactly one match on id, type and normalized MAC; zero or
                        // several matches give null, and the wait goes on.
                        it.deviceId == deviceId &&
                            it.ref?.type == device.type &&
                            it.ref.normalizedMac == device.normalizedMac
                    }
                    ?.takeIf { it.model != DeviceModel.UNKNOWN && it in currentActiveRows }
                    ?.takeIf {
                        // Cellular-upload models must also be the active ref, with the account
                        // bound.
                        !it.model.supportsCellularUpload ||
                            it.ref == currentRef &&
                            status == AccountDeviceBindingStatus.BOUND
                    }
            state.accountEpoch to summary
        }
            .first { (observedEpoch, summary) ->
                observedEpoch != accountEpoch || summary != null
            }
    // Null when the wait ended because the epoch moved.
    return result.second.takeIf { result.first == accountEpoch }
}
