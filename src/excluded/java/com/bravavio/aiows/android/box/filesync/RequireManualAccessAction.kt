/*
 * Wraps a call to RequestConsentStep.requireManualAccess in a no-argument callable, passing the
 * gate, token and activity bound at construction.
 */
package com.bravavio.aiows.android.box.filesync

import android.app.Activity

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken

internal class RequireManualAccessAction(
    private val gate: AccountEpochGate,
    private val token: AccountEpochToken,
    private val activity: Activity,
) : () -> Unit {
    override fun invoke() {
        RequestConsentStep.requireManualAccess(gate, token, activity)
    }
}
