package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.dialog.AiConsentGate

/** Reports whether the user has accepted the AI consent. */
internal class AiConsentAcceptedCheck(private val gate: AiConsentGate) : () -> Boolean {
    /**
     * Asked anew on each call, so a later change in consent is seen.
     */
    override fun invoke(): Boolean = gate.isAccepted()
}
