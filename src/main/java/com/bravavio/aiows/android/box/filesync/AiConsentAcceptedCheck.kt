/*
 * Exposes AI consent acceptance as a plain Boolean function by querying the gate on each call.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.dialog.AiConsentGate

internal class AiConsentAcceptedCheck(
    private val consent: AiConsentGate
) : () -> Boolean {
    override fun invoke(): Boolean = consent.isAccepted()
}
