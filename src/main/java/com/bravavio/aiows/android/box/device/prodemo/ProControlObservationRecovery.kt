/*
 * Allows a control-state refresh at most once per epoch while ready, and forgets the confirmed
 * epoch when readiness drops or reset is called.
 */
package com.bravavio.aiows.android.box.device.prodemo

class ProControlObservationRecovery {
    private var confirmedEpoch: Any? = null

    fun shouldRefresh(ready: Boolean, epoch: Any, busy: Boolean): Boolean {
        if (!ready) {
            confirmedEpoch = null
            return false
        }
        // A busy call leaves the epoch unconfirmed, so the next idle call with it still refreshes.
        if (!busy && confirmedEpoch != epoch) {
            confirmedEpoch = epoch
            return true
        }
        return false
    }

    fun reset() {
        confirmedEpoch = null
    }
}
