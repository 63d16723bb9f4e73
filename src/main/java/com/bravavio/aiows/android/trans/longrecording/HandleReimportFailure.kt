/*
 * Hands a failed reimport, with its HTTP error, request, epoch and active callback, straight on to
 * uploadMr20ReimportParts, passing the entry taken out of its reference holder.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.uploadMr20ReimportParts
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest

import kotlin.jvm.internal.Ref

import retrofit2.HttpException

internal suspend fun handleReimportFailure(
    context: Context,
    entry: Ref.ObjectRef<LongRecordingReviewEntry>,
    request: RecordingSessionRequest,
    epoch: AccountEpochToken,
    active: () -> Unit,
    e: HttpException,
) {
    uploadMr20ReimportParts(context, entry.element, request, epoch, active, e)
}
