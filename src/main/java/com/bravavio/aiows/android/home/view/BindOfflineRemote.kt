/*
 * Binds an uploaded remote object to a card and returns whether the call succeeded. Side results
 * go into the Ref holders: the awaiting-review flag, and the error code when a recording-source
 * failure is terminal. Exceptions other than cancellation are classified, logged and yield false.
 */
package com.bravavio.aiows.android.home.view

import android.util.Log

import com.bravavio.aiows.android.common.network.TranscriptionQuotaGate
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.common.telemetry.RecordingFlowIds
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest

import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Lambda used within: HomeFragment.maybeAutoTriggerOfflineUpload
 */
internal suspend fun HomeFragment.bindOfflineRemote(
    cardId: String,
    remoteObjectKey: String,
    remoteFileSize: Long,
    recoveredSource: Int?,
    awaitingReview: Ref.BooleanRef,
    sourceRejection: Ref.ObjectRef<String>,
): Boolean =
    try {
        val response = cardRepository.offlineBindRemote(
            FileOfflineBindRequest(
                cardId = cardId,
                objectKey = remoteObjectKey,
                fileSize = remoteFileSize,
                flowId = RecordingFlowIds.ofOrStart(cardId),
                recordingSource = recoveredSource,
            ),
        )
        // A response without data counts as not awaiting review.
        awaitingReview.element = response.data?.isAwaitingReview() == true
        val code = response.error?.code
        // Non-terminal error codes leave sourceRejection untouched, and the return value still
        // follows response.success.
        if (RecordingSourceFailure.isTerminal(code))
            sourceRejection.element = code
        response.success
    } catch (e: CancellationException) {
        // Rethrown so that cancellation stops the caller instead of reading as a bind failure.
        throw e
    } catch (e: Exception) {
        val failure = TranscriptionQuotaGate.classify(e)
        // A terminal business error thrown as an exception is recorded just like one returned in a
        // response.
        if (RecordingSourceFailure.isTerminal(failure.businessError?.code)) {
            sourceRejection.element = failure.businessError?.code
            Log.w(
                "HomeFragment",
                "auto-recover: 录音来源拒绝，停止恢复 code=${failure.businessError?.code}",
            )
            false
        } else {
            Log.e(
                "HomeFragment",
                "auto-recover: card=$cardId 直接 offline/bind 失败",
                e,
            )
            false
        }
    }
