/*
 * Packages PendingPhoneCards.requireAttemptCurrent for one fixed job, context and epoch as a
 * no-argument function that reruns the check on each call.
 */
package com.bravavio.aiows.android.common.service

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken

import kotlinx.coroutines.Job

private class PendingPhoneCardsRecoverOneInspection(
    private val job: Job,
    private val context: Context,
    private val epoch: AccountEpochToken
) : () -> Unit {
    override fun invoke() {
        PendingPhoneCards.requireAttemptCurrent(job, context, epoch)
    }
}
