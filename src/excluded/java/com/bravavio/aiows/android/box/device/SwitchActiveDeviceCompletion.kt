/*
 * Passes the switch arguments unchanged to switchActiveDevicePrepare and returns its deferred,
 * which carries the switch outcome.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal suspend fun BleDeviceManager.awaitSwitchActiveDevice(
    original: DeviceRef,
    target: DeviceRef,
    epoch: Long,
    generation: Long,
    scope: CoroutineScope
): CompletableDeferred<DeviceSwitchOutcome> {
    return switchActiveDevicePrepare(original, target, epoch, generation, scope)
}
