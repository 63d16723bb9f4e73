/*
 * Wraps one call to controller.current as a no-argument Boolean function, holding the raw id,
 * ticket, account snapshot, gate, owner token and card id so each invocation rechecks them at call
 * time.
 */
package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.VisibleReadSession

internal class PrepareForEditorCurrent(
    private val controller: TranscriptController,
    private val rawId: String,
    private val ticket: VisibleReadSession.Ticket,
    private val account: AccountEpochGate.Snapshot,
    private val gate: AccountEpochGate,
    private val owner: AccountEpochToken,
    private val cardId: String
) : () -> Boolean {
    override fun invoke(): Boolean {
        return controller.current(rawId, ticket, account, gate, owner, cardId)
    }
}
