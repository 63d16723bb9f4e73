/*
 * Wraps AiConsentGate.isAccepted as a no-argument Boolean function, asked afresh on each call.
 */
package com.bravavio.aiows.android.home.viewmodel

import com.bravavio.aiows.android.common.dialog.AiConsentGate

private class SendMessageConsentCheck(
    private val gate: AiConsentGate
) : () -> Boolean {

    override fun invoke(): Boolean = gate.isAccepted()
}
