/*
 * Tracks a bind for an existing phone upload task: after the requireCurrent check it finds the
 * stored original review entry for the epoch owner, requires it to still match, then passes a bind
 * callback to trackedExistingPhoneBind.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse
import com.bravavio.aiows.android.upload.AudioUploadManager
import com.bravavio.aiows.android.upload.UploadTaskEntity

import kotlin.jvm.internal.Ref

private suspend fun trackExistingBind(
    context: Context,
    epoch: AccountEpochToken,
    store: LongRecordingReviewLedger,
    entry: Ref.ObjectRef<LongRecordingReviewEntry>,
    request: FileOfflineBindRequest,
    expectedUploadTask: UploadTaskEntity,
    bindRequest: FileOfflineBindRequest,
): FileOfflineBindResponse? {
    LongRecordingReviews.requireCurrent(context, epoch)
    val original = store.entries(epoch.ownerFingerprint)
        .firstOrNull { it.key == entry.element.key }
    // Throws IllegalStateException if the stored entry is missing, discarded, retired or at a
    // different lifecycle than the in-memory entry, so nothing is tracked for it.
    check(original != null &&
        original.lifecycle == entry.element.lifecycle &&
        !original.discarded &&
        !original.retired) { "Original recording review retired" }
    // From request only the card id is used; bindRequest is what the deferred bindAudio call
    // sends.
    return AudioUploadManager.getInstance(context).trackedExistingPhoneBind(
        request.cardId,
        epoch,
        expectedUploadTask,
    ) { bindAudio(bindRequest, epoch) }
}
