/*
 * Runs a reconnect completion only if the expected session is still the transport session and its
 * account and transport epochs both match the given ones; returns whether it ran.
 */
package com.bravavio.aiows.android.box.device

object DeviceReconnectCompletion {
    fun applyIfCurrent(
        expected: DeviceSession?,
        transport: DeviceSession?,
        accountEpoch: Long?,
        physicalEpoch: Long?,
        action: () -> Unit,
    ): Boolean {
        if (expected == null || expected != transport) return false
        if (expected.accountEpoch != accountEpoch || expected.transportEpoch != physicalEpoch) {
            return false
        }
        action()
        return true
    }
}
