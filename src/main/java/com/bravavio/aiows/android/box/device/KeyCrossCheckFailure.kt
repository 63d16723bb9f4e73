package com.bravavio.aiows.android.box.device

import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates

/**
 * Runs when a fetched key could not be committed because the binding state of [mac] changed:
 * fails the pairing, but only while the page still runs the same attempt under the same account.
 */
internal class KeyCrossCheckFailure(
    private val activity: DeviceConnectActivity,
    private val attemptGeneration: Long,
    private val snapshot: AccountEpochGate.Snapshot,
    private val mac: String,
    private val expected: DeviceBindingState?,
    private val onFailure: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (activity.isFinishing || activity.isDestroyed ||
            attemptGeneration != activity.pairingAttemptGeneration ||
            AccountEpochGates.get(activity).snapshot() != snapshot
        ) return
        Log.w("KeyCrossCheckFailure", "绑定状态已变化,不保存设备key: expected=${expected?.phase}")
        onFailure()
    }
}
