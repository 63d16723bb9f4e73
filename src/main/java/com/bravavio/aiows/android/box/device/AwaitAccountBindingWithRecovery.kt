package com.bravavio.aiows.android.box.device

import android.util.Log
import com.bravavio.aiows.android.common.network.bean.DevicesListResponse
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.delay

/**
 * Waits until the account binding of [mac] settles. The server's device list from
 * [observeDevices] is recorded as it arrives; the stored state is polled every [intervalMs] for up
 * to [timeoutMs], and when it is still undecided [refreshAuthoritativeState] reads the server once
 * more. [token] is the owner of the wait.
 */
internal suspend fun DeviceBindingProcessor.awaitAccountBindingWithRecovery(
    mac: String,
    token: Any,
    expected: DeviceBindingState,
    observeDevices: () -> Observable<DevicesListResponse>,
    refreshAuthoritativeState: suspend () -> Boolean,
    timeoutMs: Long,
    intervalMs: Long,
): DeviceBindingWaitResult {
    val normalized = DeviceBindingState.normalizeMac(mac)
    val subscription = observeDevices().subscribe({ response ->
        response.data?.device_list
            ?.firstOrNull { DeviceBindingState.normalizeMac(it.device_mac) == normalized }
            ?.let(::recordServerBinding)
    }, { Log.w("DeviceBindingProcessor", "设备列表读取失败: $token", it) })
    try {
        var waited = 0L
        while (true) {
            val state = currentState(mac)
            when {
                // The row is removed once the binding finished.
                state == null -> return DeviceBindingWaitResult.TERMINAL_SUCCESS
                state.bindOperationId != expected.bindOperationId ->
                    return DeviceBindingWaitResult.PREVIOUS_OPERATION_BLOCKED
                state.phase == DeviceBindingPhase.BOUND -> return DeviceBindingWaitResult.BOUND
                state.phase == DeviceBindingPhase.BLOCKED || state.isKeyRejected ->
                    return DeviceBindingWaitResult.TERMINAL_FAILURE
            }
            if (waited >= timeoutMs) break
            delay(intervalMs)
            waited += intervalMs
        }
        refreshAuthoritativeState()
        val refreshed = currentState(mac)
        return when {
            // The row is removed once the binding finished.
            refreshed == null -> DeviceBindingWaitResult.TERMINAL_SUCCESS
            refreshed.bindOperationId != expected.bindOperationId ->
                DeviceBindingWaitResult.PREVIOUS_OPERATION_BLOCKED
            refreshed.phase == DeviceBindingPhase.BOUND -> DeviceBindingWaitResult.BOUND
            refreshed.phase == DeviceBindingPhase.BLOCKED || refreshed.isKeyRejected ->
                DeviceBindingWaitResult.TERMINAL_FAILURE
            else -> DeviceBindingWaitResult.TIMED_OUT
        }
    } finally {
        subscription.dispose()
    }
}
