/*
 * Wraps the activity's stillSelected check as a no-argument predicate, bound to the attempt,
 * account snapshot and expected binding state given at creation.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.auth.AccountEpochGate

internal class StillSelectedCheck(
    private val activity: DeviceConnectActivity, private val attempt: Long,
    private val account: AccountEpochGate.Snapshot, private val expected: DeviceBindingState?
) : () -> Boolean {
    override fun invoke() = DeviceConnectActivity.stillSelected(activity, attempt, account, expected)
}
