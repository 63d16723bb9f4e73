/*
 * Decides whether the device control session that an import task is attached to has retired. A
 * HERA_CLIP session for the task's own MAC is retired on purpose: its BleClient is stored in
 * detachedClient, the device is disconnected and detached is set to true, so the caller can then
 * wait for that client to drop.
 */
package com.bravavio.aiows.android.box.filesync

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType

import java.util.Locale

import kotlin.jvm.internal.Ref

internal fun FileSyncCoordinator.isRetiredSession(
    manager: BleDeviceManager,
    attached: DeviceSession?,
    identity: ImportTaskIdentity,
    detachedClient: Ref.ObjectRef<BleClient>,
    detached: Ref.BooleanRef
): Boolean {
    // If stop ownership is lost, the result is false and detachedClient and detached stay
    // unchanged.
    if (!stillOwnsStop(identity, manager = manager)) {
        return false
    }
    val current = manager.currentDeviceControlSession()
    // A session swapped in after attached was read is not treated as retired.
    if (current != attached) {
        return false
    }
    // 目标 Clip 会话：记下当前 BleClient 后主动断开，视为已退役。
    if (attached?.ref?.type == DeviceType.HERA_CLIP &&
        attached.ref.mac.equals(identity.deviceMac, ignoreCase = true)
    ) {
        detachedClient.element = manager.getBleClient()
        manager.disconnectDevice()
        detached.element = true
        return true
    }
    // 其它情况：连接已断开，或当前会话已不属于该设备，即视为已退役。
    val bleClient = manager.getBleClient()
    if (bleClient == null || !bleClient.isConnected()) {
        return true
    }
    if (current == null) {
        return false
    }
    val expectedMacUpper = identity.deviceMac.uppercase(Locale.ROOT)
    // For example, deviceMac aa:bb:cc becomes AA:BB:CC, so a match needs normalizedMac to be
    // stored in upper case.
    return current.ref.normalizedMac != expectedMacUpper
}
