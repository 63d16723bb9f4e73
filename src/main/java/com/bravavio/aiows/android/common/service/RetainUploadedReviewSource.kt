/*
 * Callback that, each time it is invoked, checks through requireAttemptCurrent that the given
 * job's attempt is still current for this context and epoch.
 */
package com.bravavio.aiows.android.common.service

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken

import kotlinx.coroutines.Job

internal class RetainUploadedReviewSource(
    private val job: Job,
    private val context: Context,
    private val epoch: AccountEpochToken,
) : () -> Unit {
    override fun invoke() {
        PendingPhoneCards.requireAttemptCurrent(job, context, epoch)
    }
}
