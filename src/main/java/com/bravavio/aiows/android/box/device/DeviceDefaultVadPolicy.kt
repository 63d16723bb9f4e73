/*
 * Holds the checks for the MR20 default VAD step: a bounded wait for readiness and two predicates
 * over DeviceBindingState.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal object DeviceDefaultVadPolicy {
    /**
     * Owns the finite wait after initial Gatt readiness. Caller pauses only between
     * the two polls and can trigger discard while paused.
     * 管理初始 Gatt 已就绪后的有限等待。仅在两次轮询之间暂停；调用方可在暂停时触发废弃。
     */
    suspend fun awaitInitialWindow(
        isCurrent: () -> Boolean,
        isReady: () -> Boolean,
        timeoutMillis: Long = 15_000L,
        pause: suspend () -> Unit = { delay(100) }
    ): Boolean {
        // withTimeoutOrNull yields null on timeout, and `== true` folds null and false into false.
        // With the default 100 ms pause, readiness on the third poll returns after about 200 ms.
        return withTimeoutOrNull(timeoutMillis) {
            while (isCurrent()) {
                // isCurrent is checked again, so a discard made during the last pause still
                // returns false.
                if (isReady()) return@withTimeoutOrNull isCurrent()
                pause()
            }
            false
        } == true
    }

    /**
     * True only when the create call reported true and not already unbound. The record must be an
     * MR20 awaiting the server, with BOUND desired and a non-blank operation id and key
     * fingerprint.
     */
    fun newlyCreated(
        current: DeviceBindingState,
        created: Boolean?,
        alreadyUnbound: Boolean?
    ): Boolean = created == true &&
        alreadyUnbound != true &&
        current.deviceType == DeviceType.MR20 &&
        current.phase == DeviceBindingPhase.BIND_PENDING_SERVER &&
        current.desiredState == DeviceBindingDesiredState.BOUND &&
        !current.bindOperationId.isNullOrBlank() &&
        !current.issuedKeyFingerprint.isNullOrBlank()

    /**
     * A null current gives false. Both states must have default VAD pending and must match the
     * environment. MACs are compared after normalizing, and the device id must be positive and
     * equal on both.
     */
    fun matches(
        current: DeviceBindingState?,
        expected: DeviceBindingState,
        environment: String
    ): Boolean =
        current != null &&
            current.defaultVadPending &&
            expected.defaultVadPending &&
            current.phase == DeviceBindingPhase.BOUND &&
            current.desiredState == DeviceBindingDesiredState.BOUND &&
            current.userId == expected.userId &&
            current.deviceType == DeviceType.MR20 &&
            expected.deviceType == DeviceType.MR20 &&
            DeviceBindingState.normalizeMac(current.deviceMac) ==
            DeviceBindingState.normalizeMac(expected.deviceMac) &&
            (current.deviceId ?: 0) > 0 &&
            current.deviceId == expected.deviceId &&
            !current.bindOperationId.isNullOrBlank() &&
            current.bindOperationId == expected.bindOperationId &&
            current.serverEnvironment == environment &&
            expected.serverEnvironment == environment
}
