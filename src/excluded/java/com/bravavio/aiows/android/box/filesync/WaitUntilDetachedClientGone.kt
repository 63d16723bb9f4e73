/*
 * Polls every 20 ms until the BleClient that isRetiredSession recorded is null or disconnected,
 * then returns true. It returns false once stop ownership of the task is lost.
 */
package com.bravavio.aiows.android.box.filesync

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.BleDeviceManager

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

internal suspend fun FileSyncCoordinator.waitUntilDetachedClientGone(
    detachedClient: Ref.ObjectRef<BleClient>,
    identity: ImportTaskIdentity,
    manager: BleDeviceManager
): Boolean {
    while (true) {
        val detached = detachedClient.element
        if (detached == null || !detached.isConnected) {
            return true
        }
        // The connection check runs first, so a client that is already gone wins over lost
        // ownership.
        if (!stillOwnsStop(identity, manager = manager)) {
            return false
        }
        delay(20L)
    }
}
