/*
 * Waits for the hardware to confirm the account binding, then shows success, a connection failure
 * or an account-confirmation failure. Each state read is checked with stillOwned, so a change of
 * account epoch, attempt, activity lifecycle or binding identity ends it silently. Only the BOUND
 * phase completes provisioning.
 */
package com.bravavio.aiows.android.box.device

import android.util.Log

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils

import kotlinx.coroutines.delay

/**
 * 蓝牙/设备操作已完成，只在账号 epoch 仍未变化时等待硬件绑定确认。硬件还没确认就展示非终态结果，
 * 保留原事务提供继续入口。账号或本次尝试一旦切换就静默返回，不做任何跨拥有权 UI 跳转。
 */
internal suspend fun DeviceConnectActivity.runAwaitAccountBinding(
    processor: DeviceBindingProcessor,
    mac: String?,
    expectedState: DeviceBindingState,
    expectedAttempt: Long,
    expectedAccount: AccountEpochGate.Snapshot
) {
    // 每 300ms 轮询一次，最多等待 8 秒
    var waited = 0L
    // waited grows by 300 each round, so at most 27 polls run (at 0, 300, up to 7800) before the
    // loop stops at 8100.
    while (waited < 8000L) {
        val state = processor.currentState(mac!!)
        if (!stillOwned(expectedAttempt, expectedAccount, expectedState, state)) return
        // BLOCKED also ends the wait early, but only BOUND succeeds below, so BLOCKED leads to the
        // account-confirmation failure.
        if (state?.phase == DeviceBindingPhase.BOUND || state?.phase == DeviceBindingPhase.BLOCKED) break
        delay(300L)
        waited += 300L
    }
    // Reads the state again because a delay follows the last poll, and ownership may have changed
    // during it.
    val state = processor.currentState(mac!!)
    if (!stillOwned(expectedAttempt, expectedAccount, expectedState, state)) return

    val newDevice = DeviceRef(mac!!, targetDeviceType)
    // For a rebind that checks the existing key, the BLE link must still be up and tied to this
    // pairing's epochs before the success event is posted.
    if (expectedState.verifiesExistingKeyBeforeRebind) {
        if (!bleDeviceManager.isConnected()) {
            localFailureKind = DevicePairingFailureKind.CONNECTION
            showConnectFailedDialog("connect_failed")
            return
        }
        if (!bleDeviceManager.pairingTransportMatches(newDevice, pairingEpoch, pairingTransportEpoch)) {
            localFailureKind = DevicePairingFailureKind.CONNECTION
            showConnectFailedDialog("connect_failed")
            return
        }
    }
    EventBusUtils.post(AppEvent.BleConnectionSuccessEvent(targetDevice))
    if (state?.phase == DeviceBindingPhase.BOUND) {
        val activation = bleDeviceManager.completeDeviceProvisioning(newDevice)
        provisioningCompleted = true
        provisioningActivation = activation
        showSuccessState()
    } else {
        Log.i("DeviceConnectActivity", "账号绑定未确认，保留原事务提供继续入口")
        localFailureKind = DevicePairingFailureKind.ACCOUNT_CONFIRMATION
        showConnectFailedDialog("account_bind_failed")
    }
}

/**
 * True only while the activity is alive and the attempt and account epoch are unchanged and open.
 * The current binding must also keep the expected user, device type, operation id, desired BOUND
 * state and, if one was expected, device id. A null state counts as not owned.
 */
private fun DeviceConnectActivity.stillOwned(
    expectedAttempt: Long,
    expectedAccount: AccountEpochGate.Snapshot,
    expectedState: DeviceBindingState,
    currentState: DeviceBindingState?
): Boolean = !isFinishing &&
    !isDestroyed &&
    pairingAttemptGeneration == expectedAttempt &&
    expectedAccount.state == AccountEpochGate.State.OPEN &&
    expectedAccount.generation == pairingEpoch &&
    AccountEpochGates.get(this).snapshot() == expectedAccount &&
    currentState != null &&
    currentState.userId == expectedState.userId &&
    currentState.deviceType == targetDeviceType &&
    currentState.bindOperationId == expectedState.bindOperationId &&
    currentState.desiredState == DeviceBindingDesiredState.BOUND &&
    (expectedState.deviceId == null || currentState.deviceId == expectedState.deviceId)
