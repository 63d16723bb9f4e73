/*
 * Repeatedly calls the supplied request, at most twenty times, until a response reports no more to
 * do. Each response must succeed and carry a registered count within 0–50 and a has-more flag, or
 * an IOException is thrown. HTTP 404 or 405 ends synchronization quietly.
 */
package com.bravavio.aiows.android.trans.longrecording

import java.io.IOException
import retrofit2.HttpException

internal const val LONG_RECORDING_REVIEW_SYNC_MAX_BATCH_SIZE = 50
private const val LONG_RECORDING_REVIEW_SYNC_MAX_ITERATIONS = 20

internal suspend fun synchronizeLongRecordingReviews(
    request: suspend () -> LongRecordingReviewSyncEnvelope
) {
    try {
        repeat(LONG_RECORDING_REVIEW_SYNC_MAX_ITERATIONS) {
            val body = request()
            val data = body.data
            val registered = data?.registeredCount
            val hasMore = data?.hasMore
            if (
                !body.success ||
                    data == null ||
                    registered == null ||
                    registered !in 0..LONG_RECORDING_REVIEW_SYNC_MAX_BATCH_SIZE ||
                    hasMore == null
            ) {
                throw IOException("Recording review synchronization unavailable")
            }
            if (!hasMore) return
            // More remaining with nothing registered would loop without progress, so it fails
            // here.
            if (registered == 0) {
                throw IOException("Recording review synchronization did not advance")
            }
        }
        throw IOException("Recording review synchronization exceeded its batch limit")
    } catch (exception: HttpException) {
        // 404 and 405 return normally; any other HTTP status is rethrown.
        if (exception.code() != 404 && exception.code() != 405) throw exception
    }
}
