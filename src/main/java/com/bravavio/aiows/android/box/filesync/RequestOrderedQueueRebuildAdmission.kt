/*
 * Asks the bound service to rebuild its ordered queue from the pending entities, passing the
 * worker's diagnosticIdentity and runAttemptCount.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal suspend fun BoxRecoveryWorker.requestOrderedQueueRebuildAdmission(
    bound: BoxRecoveryWorker.BoundFileSyncService,
    pending: List<CardFileInfoEntity>,
): OrderedQueueAdmission = bound.service.requestOrderedQueueRebuild(
    pending,
    diagnosticIdentity,
    runAttemptCount,
)
