/*
 * Marks each reappeared pending review as resolved in the import task repository, stamping each
 * mutation with the account epoch and the time it is applied.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.ImportTaskMutation
import com.bravavio.aiows.android.box.filesync.ImportTaskPendingReview
import com.bravavio.aiows.android.box.filesync.ImportTaskRepository

internal suspend fun resolveReappearedPendingReviews(
    repository: ImportTaskRepository,
    reappeared: List<ImportTaskPendingReview>
) {
    // Without a snapshot there is no account epoch, so nothing is resolved. The epoch is read once
    // and shared by all reviews.
    val snapshot = repository.snapshot() ?: return
    reappeared.forEach { review ->
        repository.apply(
            ImportTaskMutation.ResolvePendingReview(
                accountEpoch = snapshot.accountEpoch,
                fileKey = review.fileKey,
                nowMs = System.currentTimeMillis()
            )
        )
    }
}
