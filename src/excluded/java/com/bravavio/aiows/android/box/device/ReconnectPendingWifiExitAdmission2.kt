/*
 * Binds the ownership check, previous session, manager and address so that
 * reconnectCardForPendingWifiExitAdmitted can be called later as a Boolean predicate.
 */
package com.bravavio.aiows.android.box.device

internal class ReconnectPendingWifiExitAdmission2(
    private val stillOwned: () -> Boolean,
    private val previous: DeviceSession,
    private val manager: BleDeviceManager,
    private val address: String
) : () -> Boolean {
    override fun invoke() = reconnectCardForPendingWifiExitAdmitted(stillOwned, previous, manager, address)
}
