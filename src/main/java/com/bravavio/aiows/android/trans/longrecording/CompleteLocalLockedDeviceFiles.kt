/*
 * Marks a review entry's device-file ledger rows as done once the account epoch is confirmed
 * current: status 10, failure reason cleared, and the entry's card id set. For each device file
 * key, the row is loaded and skipped if it is missing or has another owner fingerprint. The code
 * then decides whether an explicit reimport intent applies. If the session request JSON has a
 * reimport request id, the intent must be owned by that id; if it has none, any current intent in
 * the store counts. LongRecordingReviewPolicy.ownsDeviceRow then decides ownership, and a final
 * check keeps rows that are not to be claimed.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.Mr20ExplicitReimports
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.db.HeraLedgerDatabase

internal suspend fun completeLocalLockedDeviceFiles(
    appContext: Context,
    epoch: AccountEpochToken,
    files: HeraLedgerDatabase,
    entry: LongRecordingReviewEntry,
) {
    LongRecordingReviews.requireCurrent(appContext, epoch)
    val dao = files.cardFileInfoEntityDao()
    entry.deviceFileKeys.forEach { deviceFileKey ->
        val file = dao.queryByDeviceFileKey(deviceFileKey)
        if (file == null || file.ownerFingerprint != entry.owner) {
            return@forEach
        }
        // The session request is parsed again for each key; null JSON gives no request and so no
        // reimport id.
        val request = entry.sessionRequestJson?.let {
            LongRecordingReviews.gson.fromJson(it, RecordingSessionRequest::class.java)
        }
        val reimportRequestId = request?.reimportRequestId
        val ownsExplicitIntent = reimportRequestId?.let {
            Mr20ExplicitReimports.ownsCurrentIntent(
                appContext,
                entry.owner,
                deviceFileKey,
                it,
            )
        } ?: false
        val storeHasCurrentIntent =
            Mr20ExplicitReimports.hasCurrentIntent(appContext, entry.owner, deviceFileKey)
        val hasExplicitIntent =
            if (reimportRequestId != null) ownsExplicitIntent else storeHasCurrentIntent
        if (!LongRecordingReviewPolicy.ownsDeviceRow(
                entry = entry,
                row = file,
                reimport = reimportRequestId != null,
                currentReimport = hasExplicitIntent,
            )
        ) {
            return@forEach
        }
        // Without an owned intent or status 12, a row is only updated when its card id is blank
        // and a session request exists.
        val keepsRow = !ownsExplicitIntent && file.status != 12 &&
            (!file.cardId.isNullOrBlank() || entry.sessionRequestJson == null)
        if (keepsRow) {
            return@forEach
        }
        // A null entry card id keeps the row's existing card id.
        file.cardId = entry.cardId ?: file.cardId
        file.status = 10
        file.failureReason = null
        dao.update(file)
    }
}
