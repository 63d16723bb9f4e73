/*
 * Fetches the long-recording review sync envelope for an epoch, running the requireCurrent check
 * both before the request and again after it returns.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient

import kotlinx.coroutines.rx3.await

internal suspend fun syncLongRecordingEnvelope(
    context: Context,
    epoch: AccountEpochToken,
): LongRecordingReviewSyncEnvelope? {
    LongRecordingReviews.requireCurrent(context, epoch)
    val envelope = ApiClient.apiService
        .syncLongRecordingReviews(epoch)
        .await()
    // If this second check throws, the fetched envelope is not returned to the caller.
    LongRecordingReviews.requireCurrent(context, epoch)
    return envelope
}
