/*
 * Pure checks over a DeviceBindingState that decide three things: whether a stored binding matches
 * a key attempt, whether Wi-Fi initialization may start or finish, and whether a repair task may
 * be consumed. Nothing is shared between calls; each check reads only its arguments and returns a
 * Boolean or a copied state. Initialization takes two calls. Start needs a different session from
 * the stored one, and completion needs the same session plus sawChanging. Both need phase BOUND,
 * desired BOUND and the pending flag set.
 */
package com.bravavio.aiows.android.box.device

internal object DeviceInitializationPolicy {
    /**
     * True only when current is non-null and is not a BOUND record whose deviceId is null or not
     * positive. User, operation id, MAC (ignoring case), type, strategy, environment, issued
     * fingerprint and keyFingerprint must all equal the attempt's, and the state must be
     * UNBIND_PENDING_DEVICE or desired BOUND. Phase, serverDeviceMac and deviceId may still differ
     * in one case: a DEVICE_THEN_SERVER attempt in BIND_PENDING_SERVER with null deviceId, checked
     * against a state already BOUND with, say, deviceId 7 and serverDeviceMac equal to the
     * attempt's deviceMac.
     */
    fun authenticationMatches(
        current: DeviceBindingState?,
        attempt: DeviceBindingKeyAttempt,
        keyFingerprint: String?
    ): Boolean = current != null && (
        (
            (
                !(current.phase == DeviceBindingPhase.BOUND && (current.deviceId ?: 0) <= 0)
            ) && (
                (
                    current.phase == attempt.phase ||
                        (
                            attempt.phase == DeviceBindingPhase.BIND_PENDING_SERVER &&
                                attempt.bindingStrategy == DeviceBindingStrategy.DEVICE_THEN_SERVER &&
                                current.phase == DeviceBindingPhase.BOUND &&
                                attempt.deviceId == null &&
                                (current.deviceId ?: 0) > 0 &&
                                current.serverDeviceMac.equals(attempt.deviceMac, ignoreCase = true)
                            )
                        ) &&
                    current.bindingStrategy == attempt.bindingStrategy &&
                    (
                        current.serverDeviceMac == attempt.serverDeviceMac ||
                            (
                                attempt.phase == DeviceBindingPhase.BIND_PENDING_SERVER &&
                                    attempt.bindingStrategy == DeviceBindingStrategy.DEVICE_THEN_SERVER &&
                                    current.phase == DeviceBindingPhase.BOUND &&
                                    attempt.deviceId == null &&
                                    current.serverDeviceMac.equals(attempt.deviceMac, ignoreCase = true)
                                )
                            ) &&
                    current.userId == attempt.userId &&
                    current.bindOperationId == attempt.operationId &&
                    current.deviceMac.equals(attempt.deviceMac, ignoreCase = true) &&
                    current.deviceType == attempt.deviceType &&
                    (
                        current.deviceId == attempt.deviceId ||
                            (
                                attempt.phase == DeviceBindingPhase.BIND_PENDING_SERVER &&
                                    attempt.bindingStrategy == DeviceBindingStrategy.DEVICE_THEN_SERVER &&
                                    current.phase == DeviceBindingPhase.BOUND &&
                                    attempt.deviceId == null &&
                                    (current.deviceId ?: 0) > 0
                                )
                            ) &&
                    current.serverEnvironment == attempt.serverEnvironment &&
                    current.issuedKeyFingerprint == attempt.issuedKeyFingerprint &&
                    keyFingerprint == attempt.keyFingerprint
                )
            ) &&
        (
            current.phase == DeviceBindingPhase.UNBIND_PENDING_DEVICE ||
                current.desiredState == DeviceBindingDesiredState.BOUND
            )
        )

    /**
     * Allows at most two starts, because only attempt counts 0 and 1 pass; a count of 2 or a
     * negative count blocks.
     */
    fun canStartInitialization(
        current: DeviceBindingState,
        sameSession: Boolean
    ): Boolean = current.phase == DeviceBindingPhase.BOUND &&
        current.desiredState == DeviceBindingDesiredState.BOUND &&
        current.wifiInitializationPending &&
        !sameSession &&
        current.wifiInitializationAttemptCount in 0 until 2

    /**
     * Has no attempt-count limit, unlike start, but needs the started flag and a seen change
     * within the same session.
     */
    fun canCompleteInitialization(
        current: DeviceBindingState,
        sameSession: Boolean,
        sawChanging: Boolean
    ): Boolean = current.phase == DeviceBindingPhase.BOUND &&
        current.desiredState == DeviceBindingDesiredState.BOUND &&
        current.wifiInitializationPending &&
        current.wifiInitializationStarted &&
        sameSession &&
        sawChanging

    /**
     * Returns a copy that records taskId as consumed, or null when the state is not settled as
     * BOUND, initialization is still pending, or taskId is blank.
     */
    fun consumingRepair(
        current: DeviceBindingState,
        taskId: String
    ): DeviceBindingState? = current.takeIf {
        it.phase == DeviceBindingPhase.BOUND &&
            it.desiredState == DeviceBindingDesiredState.BOUND &&
            !it.wifiInitializationPending &&
            taskId.isNotBlank()
    }?.let {
        // This return leaves consumingRepair itself, so a task id already consumed yields null and
        // each id is consumed at most once; a null list counts as empty.
        if (taskId in (it.wifiRepairConsumedTasks ?: emptyList())) return null
        // For example, a list of ["a"] and taskId "b" gives a copy holding ["a", "b"], while the
        // passed state keeps its old list.
        it.copy(wifiRepairConsumedTasks = (it.wifiRepairConsumedTasks ?: emptyList()) + taskId)
    }
}
