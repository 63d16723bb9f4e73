/*
 * Pins a firmware page to one device and account epoch, and to a transport epoch once one is
 * known, and rejects sessions that no longer match them. current() returns a matching session and
 * latches its transport epoch on first use, so later isStale calls also require that epoch.
 */
package com.bravavio.aiows.android.box.ota

import com.bravavio.aiows.android.box.device.DeviceModel
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType

internal class FirmwarePageScope(
    val ref: DeviceRef,
    val accountEpoch: Long,
    transportEpoch: Long?
) {
    var transportEpoch: Long? = transportEpoch
        private set

    /**
     * Devices other than HERA_CLIP always show it; HERA_CLIP needs a confirmed model other than
     * HERA_CARD_PRO.
     */
    fun showsWifiFirmware(confirmedModel: DeviceModel?): Boolean =
        ref.type != DeviceType.HERA_CLIP || (
            confirmedModel != null &&
                confirmedModel != DeviceModel.HERA_CARD_PRO
            )

    fun isStale(session: DeviceSession?, currentAccountEpoch: Long): Boolean {
        if (currentAccountEpoch != accountEpoch) return true
        // A missing session is not counted as stale here, but current() still returns null for it.
        if (session == null) return false
        if (session.accountEpoch != accountEpoch ||
            session.ref.type != ref.type ||
            session.ref.normalizedMac != ref.normalizedMac
        ) {
            return true
        }
        val expectedEpoch = transportEpoch
        // While no transport epoch is pinned, any transport epoch passes.
        return expectedEpoch != null && session.transportEpoch != expectedEpoch
    }

    fun current(session: DeviceSession?, currentAccountEpoch: Long): DeviceSession? {
        if (session == null || isStale(session, currentAccountEpoch)) return null
        if (transportEpoch == null) transportEpoch = session.transportEpoch
        return session
    }
}
