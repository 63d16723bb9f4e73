/*
 * Wraps the reporter's currency test as a plain function, so a flush can keep asking whether its
 * account token, server and flight id still hold.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import java.util.UUID

internal class Mr20TimeCorrectionCurrentCheck(
    private val gate: AccountEpochGate,
    private val account: AccountEpochToken,
    private val environment: String,
    private val reporter: Mr20TimeCorrectionReporter,
    private val id: UUID
) : () -> Boolean {
    override fun invoke(): Boolean = Mr20TimeCorrectionReporter.current(gate, account, environment, reporter, id)
}
