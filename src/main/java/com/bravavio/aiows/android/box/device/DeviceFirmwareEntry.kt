/*
 * Controls entry into the firmware upgrade screen. Entry requires an open account gate, matching
 * account epochs and a reported update. availableTarget returns the current release context's
 * device ref only when those hold. open resolves a firmware session for a bound device and checks
 * it against both availableTarget and the release context before starting the upgrade activity.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.ota.FirmwareReleaseContext
import com.bravavio.aiows.android.box.ota.FirmwareUpdateChecker

internal object DeviceFirmwareEntry {

    fun availableTarget(
        context: Context,
        manager: BleDeviceManager,
        expectedEpoch: Long
    ): DeviceRef? {
        val gateSnapshot = AccountEpochGates.get(context).snapshot()
        val devicesState = manager.boundDevicesState.value
        return if (
            gateSnapshot.state == AccountEpochGate.State.OPEN &&
            gateSnapshot.generation == expectedEpoch &&
            devicesState.accountEpoch == expectedEpoch &&
            FirmwareUpdateChecker.hasUpdate()
        ) {
            // Null when there is no current release context or it carries no session.
            FirmwareReleaseContext.current(manager)?.session?.ref
        } else {
            null
        }
    }

    fun open(
        context: Context,
        device: BoundDeviceSummary,
        manager: BleDeviceManager,
        expectedEpoch: Long
    ): Boolean {
        val gateSnapshot = AccountEpochGates.get(context).snapshot()
        // Returns false without starting anything when no details target can be built for this
        // epoch and device.
        val detailsTarget = BoundDeviceDetailsTarget.of(expectedEpoch, device) ?: return false
        val firmwareSession = detailsTarget.firmwareSession(
            state = manager.boundDevicesState.value,
            openAccountEpoch = if (gateSnapshot.state == AccountEpochGate.State.OPEN) {
                gateSnapshot.generation
            } else {
                null
            },
            session = manager.currentDeviceControlSession(),
            active = manager.activeDeviceRef.value,
            connection = manager.connectionState.value,
            switching = manager.switchState.value
        ) ?: return false
        // Both the available update target and the current release context's session
        // must match the resolved firmware session.
        if (
            availableTarget(context, manager, expectedEpoch) != firmwareSession.ref ||
            FirmwareReleaseContext.current(manager)?.session != firmwareSession
        ) {
            // availableTarget reads the gate again, so a gate or epoch change after the session
            // was resolved also rejects here.
            return false
        }
        FirmwareUpgradeActivity.start(context)
        return true
    }
}
