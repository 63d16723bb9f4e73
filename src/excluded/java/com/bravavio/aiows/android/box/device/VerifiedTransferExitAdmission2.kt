/*
 * Holds the admission predicate, manager, expected session and expected client, and passes them to
 * queryMr20VersionsForVerifiedTransferExit.invokeSuspendAllowed on every invoke.
 */
package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.ble.BleClient

internal class VerifiedTransferExitAdmission2(
    private val admission: () -> Boolean,
    private val manager: BleDeviceManager,
    private val expected: DeviceSession,
    private val expectedClient: BleClient
) : () -> Boolean {
    override fun invoke() = queryMr20VersionsForVerifiedTransferExit.invokeSuspendAllowed(
        admission,
        manager,
        expected,
        expectedClient
    )
}
