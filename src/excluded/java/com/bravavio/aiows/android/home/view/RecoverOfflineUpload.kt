/*
 * On cold start, recovers a card whose recording was never processed and returns true only when it
 * marks the card as processing. It first drops cards with a recorded source rejection or a pending
 * long-recording review. When online, it fetches the remote card and, if the server lists an
 * audioRef with a positive size, asks checkOssRecording whether that stored audio can be bound
 * directly. Otherwise it retries a recoverable FAILED upload task, or it reuses or rebuilds a
 * PendingPhoneCards session for the local file and queues it through recoverCurrent.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.common.audio.RecordingContentInspector
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.network.bean.RecordingSource
import com.bravavio.aiows.android.common.network.bean.phoneRecordingSource
import com.bravavio.aiows.android.common.service.PendingPhoneCards
import com.bravavio.aiows.android.db.entity.CardEntity
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import com.bravavio.aiows.android.upload.AudioUploadManager
import com.bravavio.aiows.android.upload.OwnedAudioUpload
import com.bravavio.aiows.android.upload.UploadFailurePolicy
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 冷启动补漏：服务端 OSS 已有录音时直接补触发转录，
 * 否则用本地录音文件补入离线上传队列。
 */
private suspend fun HomeFragment.recoverOfflineUpload(
    cardEntity: CardEntity,
    uploadManager: AudioUploadManager,
    networkAvailable: Boolean,
    appCtx: Context?,
    transcriptionDir: File
): Boolean {

    // A null or blank card_id ends recovery before any lookup or network call.
    val cardId = cardEntity.card_id?.takeIf { it.isNotBlank() } ?: return false

    if (uploadManager.hasRecordingSourceRejection(cardId)) return false
    if (LongRecordingReviews.isWaiting(requireContext(), cardId)) return false

    // When offline, remoteCard stays null, so the OSS branch is skipped and later steps fall back
    // to the cardEntity fields.
    val remoteCard = if (!networkAvailable) null else withContext(Dispatchers.IO) {
        fetchRemoteCard(cardId)
    }
    // Consent is checked after the fetch; without acceptance, nothing is bound, retried or queued.
    if (!AiConsentGate.isAccepted()) return false
    val remoteInfo = remoteCard?.payload?.info
    val resolvedSource = uploadManager.resolvePhoneRecordingSource(cardId)
    // deviceFileKeyLinked is true when the remote links hold a non-blank deviceFileKey or the
    // subType is transcript_box.
    val phoneSource = phoneRecordingSource(
        preLocalAudioIgnored = resolvedSource,
        remoteRecordingSource = remoteCard?.recordingSource,
        deviceFileKeyLinked = !remoteCard?.payload?.links?.deviceFileKey.isNullOrBlank() ||
            remoteInfo?.subType == "transcript_box"
    )

    // OSS 上已有录音时先尝试直接绑定补触发转录。
    val audioRefKey = remoteInfo?.audioRef?.objectKey?.takeIf { it.isNotBlank() }
    // The size defaults to 0, so an object key with no positive size skips direct binding.
    val audioRefSize = remoteInfo?.audioRef?.size ?: 0L
    if (audioRefKey != null && audioRefSize > 0) {
        // checkOssRecording reports through these callbacks. Rejection is handled first, then
        // retry, then the returned reuse flag.
        var rejectedReason: String? = null
        var retry = false
        val reusableOssAudio = withContext(Dispatchers.IO) {
            checkOssRecording(
                cardId = cardId,
                ossKey = audioRefKey,
                ossSize = audioRefSize,
                recordingSource = phoneSource,
                onRejected = { rejectedReason = it },
                onRetry = { retry = true },
            )
        }
        rejectedReason?.let {
            // The rejection is stored, so the hasRecordingSourceRejection check stops later passes
            // for this card.
            uploadManager.rejectRecordingSource(cardId, it)
            return false
        }
        // A retry request ends this pass without falling back to a local re-upload.
        if (retry) return false
        if (reusableOssAudio) {
            Log.i("HomeFragment", "auto-recover: card=$cardId 音频已在 OSS,直接 offline/bind 补触发转录")
            homeViewModel.markCardProcessing(cardId)
            return true
        }
    }

    // 盒子卡由 box/filesync 状态机恢复,不走本地文件重传。
    if (remoteInfo?.subType == "transcript_box") {
        Log.w(
            "HomeFragment",
            "auto-recover skip: card=$cardId 是盒子卡(subType=${remoteInfo?.subType}),由 box/filesync 状态机负责恢复,不走本地文件重传路"
        )
        return false
    }
    // 1. 解析本地文件名
    val fileName = CardDetailCache.resolveRecordingFileName(appCtx!!, cardId)
    if (fileName.isNullOrBlank()) {
        Log.w(
            "HomeFragment",
            "auto-recover skip: card=$cardId 解析不到 audio_ref.recording_audio_file_name"
        )
        return false
    }

    // 2. 本地文件缺失或为空时无法重传
    val localFile = File(transcriptionDir, fileName)
    // A missing file and a zero-length file are both treated as unrecoverable.
    if (!localFile.exists() || localFile.length() == 0L) {
        Log.w(
            "HomeFragment",
            "auto-recover skip: card=$cardId 本地音频缺失/为空 file=${DiagnosticToken.fileToken(localFile.absolutePath)} exists=${localFile.exists()} len=${localFile.length()}"
        )
        return false
    }

    // 3. 如果已经有上传任务在跑(APP 上次实际上传过),不用我们重传
    //    只自动补重试可恢复的 FAILED 任务，终态失败任务跳过。
    val existingTask = withContext(Dispatchers.IO) {
        // The first task whose serverCardId or local cardId matches is taken, so only one task per
        // card is considered.
        uploadManager.getAllTasks().firstOrNull {
            it.serverCardId == cardId || it.cardId == cardId
        }
    }
    if (existingTask != null) {
        // For FAILED tasks, the policy decides between a retry and a skip. Any other status is
        // treated as an upload already in progress and is left alone.
        if (existingTask.status == "FAILED") {
            if (UploadFailurePolicy.shouldAutoRecoverFailedTask(existingTask.failureReason)) {
                uploadManager.retryTask(existingTask.taskId)
                Log.i(
                    "HomeFragment",
                    "auto-recover: 重试 FAILED 上传任务 card=$cardId task=${existingTask.taskId} reason=${existingTask.failureReason}"
                )
                homeViewModel.markCardProcessing(cardId)
                return true
            }
            Log.w(
                "HomeFragment",
                "auto-recover skip terminal FAILED task: card=$cardId task=${existingTask.taskId} reason=${existingTask.failureReason}"
            )
            return false
        }
        Log.d(
            "HomeFragment",
            "auto-recover skip: card=$cardId 已有上传任务进行中 status=${existingTask.status}"
        )
        return false
    }

    // If no owned-upload token can be captured, recovery stops before any session is created.
    val ownedToken = OwnedAudioUpload.capture(appCtx!!) ?: return false

    // 4. 复用已打开的本地会话；没有本地会话时用卡片元数据补建会话后入队上传。
    val existingSession = PendingPhoneCards.entryForCard(appCtx!!, cardId)
    val recordingSourceForGovernance = remoteCard?.recordingSource ?: cardEntity.recordingSource
    val deviceFileKeyForGovernance = remoteCard?.payload?.links?.deviceFileKey
        ?: cardEntity.payload.links?.deviceFileKey
    // With no existing session, a card continues only if its recording source is absent or equals
    // the APP wire value and it has no deviceFileKey. The remote values take precedence over the
    // cardEntity values.
    if (existingSession == null && recordingSourceForGovernance != null &&
        recordingSourceForGovernance != RecordingSource.APP.wireValue
    ) {
        return false
    }
    if (existingSession == null && !deviceFileKeyForGovernance.isNullOrBlank()) {
        return false
    }
    // A missing remote recordingSessionId gives a synthetic id, e.g. "metadata-recovery:abc" for
    // card abc. Duration is taken from the measured local file first, then the remote
    // meetingDuration, then 0. Listening quota is consumed only when phoneSource is null.
    val sessionForUpload = existingSession
        ?: PendingPhoneCards.rememberCompleted(
            context = appCtx!!,
            ownedToken = ownedToken,
            sessionId = remoteCard
                ?.payload
                ?.links
                ?.recordingSessionId
                ?: "metadata-recovery:$cardId",
            audioFilePath = localFile.path,
            startedAt = remoteInfo?.meetingTime ?: cardEntity.meeting_at,
            durationMs = RecordingContentInspector.durationMs(localFile.path)
                ?: remoteInfo?.meetingDuration
                ?: 0L,
            retained = null,
            serverCardId = cardId,
            consumesListeningQuota = phoneSource == null
        )
    val uploadedCount = PendingPhoneCards.recoverCurrent(
        context = appCtx!!,
        sessionId = sessionForUpload.sessionId
    )
    // A count of zero means nothing was queued, so the card is not marked as processing.
    if (uploadedCount == 0) return false

    Log.i(
        "HomeFragment",
        "auto-recover: 入队离线上传 card=${DiagnosticToken.cardToken(cardId)} file=${DiagnosticToken.fileToken(localFile.absolutePath)}"
    )
    homeViewModel.markCardProcessing(cardId)
    return true
}
