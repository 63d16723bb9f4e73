/*
 * Holds the last FATAL recording state together with the account snapshot that was current when it
 * arrived. observe stores the state on FATAL, keeps it through STOPPING and STOPPED, and clears it
 * on any other phase. retained hands the state back only while the same snapshot is passed in.
 */
package com.bravavio.aiows.android.common.service

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.eventbus.RecordingMiniBarEvent

class PhoneRecordingFailureRetention {
    private var failure: RecordingMiniBarEvent.State? = null
    private var owner: AccountEpochGate.Snapshot? = null

    fun observe(event: RecordingMiniBarEvent.State, currentOwner: AccountEpochGate.Snapshot) {
        when (event.phase) {
            RecordingMiniBarEvent.State.Phase.FATAL -> {
                failure = event
                owner = currentOwner
            }
            // Stopping phases keep a retained failure; any other phase drops it.
            RecordingMiniBarEvent.State.Phase.STOPPING,
            RecordingMiniBarEvent.State.Phase.STOPPED -> Unit
            else -> clear()
        }
    }

    fun retained(currentOwner: AccountEpochGate.Snapshot): RecordingMiniBarEvent.State? {
        // A mismatch clears both fields, so a later call with the original snapshot still gets
        // null, because owner is now null.
        if (owner != currentOwner) clear()
        return failure
    }

    fun clear() {
        failure = null
        owner = null
    }
}
