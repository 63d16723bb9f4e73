/*
 * Recovers a HERA_CLIP binding that was sent to the device but not yet confirmed by the server, by
 * checking whether the server already lists a matching HERA_CARD_PRO device and adopting it.
 * applies gates every path on the pending binding's type, desired state, strategy and phase. run
 * fetches a fresh device list and, through a ProExistingBindingRecoveryPort, either adopts and
 * connects, falls back to the legacy flow, or reports unavailable. adoptedState builds the BOUND
 * state an adoption produces, and canResumeAdopted later checks such a state against a target ref
 * and server id.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.common.network.bean.DeviceItem
import com.bravavio.aiows.android.common.network.bean.DevicesListResponse
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable

object ProExistingBindingRecovery {
    fun applies(state: DeviceBindingState?, selectedType: DeviceType = DeviceType.HERA_CLIP): Boolean =
        selectedType == DeviceType.HERA_CLIP &&
            state != null &&
            state.deviceType == DeviceType.HERA_CLIP &&
            state.desiredState == DeviceBindingDesiredState.BOUND &&
            state.bindingStrategy == DeviceBindingStrategy.DEVICE_THEN_SERVER &&
            state.phase in setOf(DeviceBindingPhase.BIND_PENDING_DEVICE, DeviceBindingPhase.BIND_PENDING_SERVER)

    /**
     * Returns the server id only when it is positive, was requested in the current epoch and has
     * an operation id; e.g. (5, 3, "op", 3) gives 5, while (5, 2, "op", 3) or (0, 3, "op", 3) give
     * null.
     */
    fun requestedServerId(
        serverId: Int?,
        requestEpoch: Long?,
        operationId: String?,
        currentEpoch: Long,
    ): Int? =
        serverId?.takeIf { it > 0 && requestEpoch == currentEpoch && !operationId.isNullOrBlank() }

    /**
     * Accepts only a finished adoption: a BOUND state with no operation id that holds the adopted
     * id, whose local and server MACs both normalize to the target's MAC; a null serverDeviceMac
     * fails. A pinned id, if given, must equal the adopted id.
     */
    fun canResumeAdopted(
        state: DeviceBindingState?,
        target: DeviceRef,
        adoptedServerId: Int?,
        environment: String,
        pinnedServerId: Int? = null,
    ): Boolean =
        adoptedServerId != null && adoptedServerId > 0 &&
            (pinnedServerId == null || pinnedServerId == adoptedServerId) &&
            state != null &&
            state.phase == DeviceBindingPhase.BOUND &&
            state.desiredState == DeviceBindingDesiredState.BOUND &&
            state.deviceType == DeviceType.HERA_CLIP &&
            target.type == DeviceType.HERA_CLIP &&
            state.bindingStrategy == DeviceBindingStrategy.DEVICE_THEN_SERVER &&
            state.deviceId == adoptedServerId &&
            state.serverEnvironment == environment &&
            state.bindOperationId == null &&
            DeviceBindingState.normalizeMac(state.deviceMac) == target.normalizedMac &&
            state.serverDeviceMac?.let { DeviceBindingState.normalizeMac(it) == target.normalizedMac } == true

    fun run(
        expected: DeviceBindingState,
        freshDevices: Single<DevicesListResponse>,
        port: ProExistingBindingRecoveryPort,
        expectedServerDeviceId: Int? = null,
    ): Disposable {
        // 选择已失效时静默结束；仅会话失效时上报不可用
        fun ready(): Boolean {
            if (!port.selectionStillCurrent()) return false
            if (!port.stillCurrent()) {
                port.unavailable()
                return false
            }
            return true
        }

        // Reports only while both checks pass; when just the session check fails, ready has
        // already reported, so exactly one report is made.
        fun unavailable() {
            if (!ready()) return
            port.unavailable()
        }

        // Without a positive pinned server id, or with a binding that does not apply, no fetch is
        // made and the legacy flow continues; the empty Disposable leaves the caller nothing to
        // cancel.
        if (expectedServerDeviceId == null || expectedServerDeviceId <= 0 || !applies(expected)) {
            if (ready()) port.continueLegacy()
            return Disposable.empty()
        }
        // Both callbacks recheck first, because the selection or session may have changed while
        // the request was in flight; a request error is reported as unavailable.
        return freshDevices.subscribe({ response ->
            if (!ready()) return@subscribe
            val data = response.data
            if (!response.success || data == null) {
                unavailable()
                return@subscribe
            }
            val expectedMac = DeviceBindingState.normalizeMac(expected.deviceMac)
            val matches = data.device_list
                .orEmpty()
                .filter { DeviceBindingState.normalizeMac(it.device_mac.orEmpty()) == expectedMac }
            val candidate = matches.singleOrNull()
            // With a pin, the candidate must be the single MAC match with that id, the selected
            // type and the HERA_CARD_PRO model; two or more matches give a null candidate and fail
            // here. This report skips the ready recheck.
            if (!matchesPinnedDevice(candidate, expectedServerDeviceId, expected.deviceType)) {
                port.unavailable()
                return@subscribe
            }
            if (matches.size > 1) {
                port.unavailable()
                return@subscribe
            }
            // adopt is called last, only after the model, type 1, a positive id and a 16-character
            // alphanumeric key all pass; connectExisting follows only if adopt returned true and
            // both checks still hold.
            if (DeviceModel.fromApiValue(candidate?.model) != DeviceModel.HERA_CARD_PRO) {
                unavailable()
            } else if (
                candidate != null &&
                candidate.device_type == 1 &&
                (candidate.device_id ?: 0) > 0 &&
                candidate.device_key.orEmpty().matches(Regex("[A-Za-z0-9]{16}")) &&
                port.adopt(candidate)
            ) {
                if (ready()) port.connectExisting()
            } else if (ready()) {
                port.unavailable()
            }
        }, {
            unavailable()
        })
    }

    fun matchesPinnedDevice(
        device: DeviceItem?,
        expectedServerDeviceId: Int?,
        selectedType: DeviceType,
    ): Boolean {
        // A null pin accepts any device, even a null one.
        if (expectedServerDeviceId == null) return true
        return device != null &&
            device.device_id == expectedServerDeviceId &&
            device.device_type == selectedType.apiValue &&
            DeviceModel.fromApiValue(device.model) == DeviceModel.HERA_CARD_PRO
    }

    fun adoptedState(
        expected: DeviceBindingState,
        device: DeviceItem,
        environment: String,
        now: Long,
    ): DeviceBindingState? {
        // Any failed check gives null. The binding must apply, be unadopted and come from the same
        // environment. The server entry must be type 1 with a positive id, the HERA_CARD_PRO
        // model, a 16-character alphanumeric key and the same normalized MAC. A recorded
        // serverDeviceMac must match too, while a null one is skipped.
        if (
            !applies(expected) ||
            expected.deviceId != null ||
            expected.serverEnvironment != environment ||
            device.device_type != 1 ||
            (device.device_id ?: 0) <= 0 ||
            DeviceModel.fromApiValue(device.model) != DeviceModel.HERA_CARD_PRO ||
            !device.device_key.orEmpty().matches(Regex("[A-Za-z0-9]{16}")) ||
            DeviceBindingState.normalizeMac(device.device_mac.orEmpty()) != DeviceBindingState.normalizeMac(expected.deviceMac) ||
            expected.serverDeviceMac?.let {
                DeviceBindingState.normalizeMac(it) != DeviceBindingState.normalizeMac(device.device_mac)
            } == true
        ) return null
        // deviceMac is stored normalized while serverDeviceMac keeps the server's raw form;
        // updatedAt is the caller's now.
        return DeviceBindingState(
            userId = expected.userId,
            deviceMac = DeviceBindingState.normalizeMac(device.device_mac),
            deviceName = device.device_name,
            phase = DeviceBindingPhase.BOUND,
            desiredState = DeviceBindingDesiredState.BOUND,
            deviceId = device.device_id,
            updatedAt = now,
            serverEnvironment = environment,
            serverDeviceMac = device.device_mac,
        )
    }
}
