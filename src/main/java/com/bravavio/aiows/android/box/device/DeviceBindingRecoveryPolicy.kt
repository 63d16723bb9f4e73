/*
 * Decides which recovery steps a stored device binding state allows, and builds a restarted state
 * for two of them. Each predicate reads only the state, plus a DeviceRef target or a device list
 * where one is given, and returns false on any mismatch. The two restart functions check their own
 * predicate first and return null when it fails. Otherwise they call
 * DeviceBindingReducer.requestBind with the old state's user, MAC, name, type and strategy and a
 * new operation id.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.common.network.bean.DevicesListResponse

internal object DeviceBindingRecoveryPolicy {
    fun canProbeRejectedBondHandover(state: DeviceBindingState): Boolean {
        return state.deviceType == DeviceType.MR20 &&
            state.bondHandover == true &&
            state.phase == DeviceBindingPhase.BLOCKED &&
            state.lastErrorCode == "DEVICE_HANDOVER_NOT_AUTHORIZED" &&
            state.deviceId == null &&
            !state.accountUnbindPending &&
            state.desiredState == DeviceBindingDesiredState.BOUND
    }

    /**
     * Returns true only when a successful device list shows that a device the stored state holds
     * as fully bound is no longer on the server.
     */
    internal fun confirmsMissingBound(
        expected: DeviceBindingState,
        target: DeviceRef,
        environment: String,
        response: DevicesListResponse,
    ): Boolean {
        // With no payload, bound id or server MAC there is nothing to confirm, so the result is
        // false.
        val data = response.data ?: return false
        val boundId = expected.deviceId ?: return false
        val boundMac = expected.serverDeviceMac ?: return false
        // Both the local and the server MAC are compared after normalizeMac, so a state from
        // another environment, type or device never counts as missing.
        if (
            !response.success ||
            !target.type.isRecordingDevice ||
            boundId <= 0 ||
            expected.phase != DeviceBindingPhase.BOUND ||
            expected.desiredState != DeviceBindingDesiredState.BOUND ||
            expected.lastErrorCode != null ||
            expected.serverEnvironment != environment ||
            expected.deviceType != target.type ||
            DeviceBindingState.normalizeMac(expected.deviceMac) != target.normalizedMac ||
            DeviceBindingState.normalizeMac(boundMac) != target.normalizedMac
        ) {
            return false
        }
        val devices = data.device_list
        // A declared resume device must actually be present in the returned list.
        data.resume_device_id?.let { declaredId -> if (devices.isEmpty() || devices.none { it.device_id == declaredId }) return false }
        // Example: bound id 42, and the list holds only id 7 with a different MAC and no resume
        // id, giving true. An entry with the same MAC but id 9 gives false.
        return devices.none { it.device_id == boundId || DeviceBindingState.normalizeMac(it.device_mac) == target.normalizedMac }
    }

    /**
     * A null state gives false because state?.deviceType is then null; the later checks use the
     * smart-cast state.
     */
    fun canRetryRejectedCard(state: DeviceBindingState?): Boolean =
        state?.deviceType == DeviceType.HERA_CLIP &&
            state.bindingStrategy == DeviceBindingStrategy.DEVICE_THEN_SERVER &&
            state.deviceId == null &&
            state.phase == DeviceBindingPhase.BLOCKED &&
            state.lastErrorCode == "DEVICE_KEY_REJECTED" &&
            state.desiredState == DeviceBindingDesiredState.BOUND &&
            !state.bindOperationId.isNullOrBlank() &&
            !state.serverEnvironment.isNullOrBlank()

    /**
     * Allows a restart in three cases: still waiting on the device, blocked by a key source
     * mismatch, or a rejected card that canRetryRejectedCard accepts.
     */
    fun canRestartUnsubmitted(state: DeviceBindingState): Boolean =
        state.deviceType == DeviceType.HERA_CLIP &&
            state.bindingStrategy == DeviceBindingStrategy.DEVICE_THEN_SERVER &&
            state.deviceId == null &&
            state.desiredState == DeviceBindingDesiredState.BOUND &&
            (state.phase == DeviceBindingPhase.BIND_PENDING_DEVICE ||
                (state.phase == DeviceBindingPhase.BLOCKED && state.lastErrorCode == "DEVICE_KEY_SOURCE_MISMATCH") ||
                canRetryRejectedCard(state))

    fun restartUnsubmitted(
        state: DeviceBindingState,
        key: String,
        freshlyIssued: Boolean,
        operationId: String,
        now: Long,
    ): DeviceBindingState? {
        if (!canRestartUnsubmitted(state)) return null
        // Only a freshly issued key gets its fingerprint recorded.
        val fingerprint = if (freshlyIssued) DeviceBindingKeyAttempt.fingerprint(key) else null
        return DeviceBindingReducer.requestBind(
            current = null,
            userId = state.userId,
            mac = state.deviceMac,
            name = state.deviceName,
            operationId = operationId,
            now = now,
            deviceType = state.deviceType,
            bindingStrategy = state.bindingStrategy,
            issuedKeyFingerprint = fingerprint,
        ).copy(
            cardKeySubmissionPrepared =
                if (freshlyIssued || (state.isKeyRejected && state.cardKeySubmissionPrepared != null)) {
                    // The flag is cleared for a new key, or when the old key was rejected and the
                    // flag was set. Otherwise it is copied, null included. Example: not fresh,
                    // rejected, flag true gives false.
                    false
                } else {
                    state.cardKeySubmissionPrepared
                },
        )
    }

    fun canRestartServerFirst(state: DeviceBindingState): Boolean =
        state.deviceType == DeviceType.MR20 &&
            state.bindingStrategy == DeviceBindingStrategy.SERVER_THEN_DEVICE &&
            state.phase == DeviceBindingPhase.BIND_PENDING_SERVER &&
            state.desiredState == DeviceBindingDesiredState.BOUND &&
            state.deviceId == null &&
            state.lastErrorCode == null &&
            !state.bindOperationId.isNullOrBlank()

    fun restartServerFirst(
        state: DeviceBindingState,
        key: String,
        operationId: String,
        now: Long,
    ): DeviceBindingState? =
        if (!canRestartServerFirst(state)) null
        else DeviceBindingReducer.requestBind(
            current = null,
            userId = state.userId,
            mac = state.deviceMac,
            name = state.deviceName,
            operationId = operationId,
            now = now,
            deviceType = state.deviceType,
            bindingStrategy = state.bindingStrategy,
            issuedKeyFingerprint = DeviceBindingKeyAttempt.fingerprint(key),
        )

    fun canResume(state: DeviceBindingState?, target: DeviceRef): Boolean =
        state != null &&
            state.deviceType == target.type &&
            DeviceBindingState.normalizeMac(state.deviceMac) == target.normalizedMac &&
            state.desiredState == DeviceBindingDesiredState.BOUND &&
            state.phase in setOf(DeviceBindingPhase.BIND_PENDING_DEVICE, DeviceBindingPhase.BIND_PENDING_SERVER)

    /**
     * state!! cannot throw here, because canResume returns false for null. Example: stored id null
     * with phase BIND_PENDING_SERVER accepts deviceId 15, but a stored id of 12 rejects it.
     */
    fun canRestoreKey(state: DeviceBindingState?, target: DeviceRef, deviceId: Int?, keyFingerprint: String): Boolean =
        canResume(state, target) &&
            state!!.deviceType == DeviceType.MR20 &&
            state.bindingStrategy == DeviceBindingStrategy.SERVER_THEN_DEVICE &&
            state.lastErrorCode == null &&
            deviceId != null &&
            deviceId > 0 &&
            (state.deviceId == deviceId ||
                (state.deviceId == null && state.phase == DeviceBindingPhase.BIND_PENDING_SERVER)) &&
            (state.issuedKeyFingerprint == null || state.issuedKeyFingerprint == keyFingerprint)
}
