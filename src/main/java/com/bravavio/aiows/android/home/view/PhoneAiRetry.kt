/*
 * Retries transcription for one failed phone recording by trying recovery sources in a fixed order
 * and reporting the result through onOutcome. run first handles automatically held sessions and
 * recording sources that were already rejected. It then fetches the remote card and either
 * regenerates the output from a saved transcript or tries, in turn, binding server audio,
 * re-uploading local audio, patching a local transcript and recovering a device file key.
 * bindDirect and the device-key path both finish in finishDirectBind, which turns a bind result
 * into an outcome, a review prompt or a toast. Toasts and the review UI are suppressed when silent
 * is set.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.TranscriptionQuotaGate
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.common.network.bean.phoneRecordingSource
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.common.service.PendingPhoneCards
import com.bravavio.aiows.android.common.telemetry.RecordingFlowIds
import com.bravavio.aiows.android.home.actions.RecordingDeletionPolicy
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.subscription.QuotaRecoveryPolicy
import com.bravavio.aiows.android.trans.TransDatabaseCache
import com.bravavio.aiows.android.upload.AudioUploadManager
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background retry of a failed phone recording, acting on the given fragment.
 * [blockedByConsent] is asked with a stage label whether the retry must stop for consent.
 */
internal class PhoneAiRetry(
    private val fragment: HomeFragment,
    private val appContext: Context,
    private val cardId: String,
    private val card: HomeCardTask.Card,
    private val silent: Boolean,
    private val onOutcome: ((QuotaRecoveryPolicy.ReleaseOutcome) -> Unit)?,
    private val blockedByConsent: (stage: String) -> Boolean,
) {
    /** The whole retry decision: find what can be recovered, then do it. */
    suspend fun run() {
    // A pending session with a hold reason was held automatically, not lost. It is approved and
    // resumed as it stands instead of going through the audio recovery chain below.
    val pendingRetry = PendingPhoneCards.entryForCard(appContext, cardId)
    if (pendingRetry?.automaticTranscriptionHoldReason != null) {
        // recoverCurrent returns a count and is limited to this one session. Any count above zero
        // means the retry was requested: 1 gives the requested toast, and 0 gives the failure
        // toast.
        val requested = PendingPhoneCards.recoverCurrent(
            appContext,
            onlySessionId = pendingRetry.sessionId,
            approveHeldTranscription = true
        ) > 0
        onOutcome?.invoke(fragment.retryOutcomeOf(requested, false))
        // isAdded is checked first because requireContext throws once the fragment is detached.
        if (!silent && fragment.isAdded) {
            Toast.makeText(
                fragment.requireContext(),
                if (requested) R.string.pending_phone_retry_requested
                else R.string.phone_ai_retry_failed,
                Toast.LENGTH_LONG
            ).show()
        }
        return
    }
    val uploadManager = AudioUploadManager.getInstance(appContext)
    // A source rejected earlier by bindDirect with a terminal code stops every later retry here.
    // It is reported as a plain failure with quotaExhausted false.
    if (uploadManager.hasRecordingSourceRejection(cardId)) {
        if (!silent) {
            Toast.makeText(
                appContext,
                R.string.recording_source_rejected,
                Toast.LENGTH_SHORT
            ).show()
        }
        onOutcome?.invoke(fragment.retryOutcomeOf(success = false, quotaExhausted = false))
        return
    }
    // 拉取详情卡片，从 audio_ref / 本地音频 / 本地转写 / device_file_key 恢复音频；
    // 详情获取失败时仍继续尝试其余来源。
    val remoteCard = try {
        // A non-success response or an exception leaves remoteCard null, so the later local
        // sources can still be tried. CancellationException is rethrown so that coroutine
        // cancellation is not swallowed.
        val resp = fragment.cardRepository.fetchCardRemote(cardId)
        if (resp.success) resp.data else {
            Log.w("HomeFragment", "retryPhoneAi getCard not success: ${resp.error}")
            null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("HomeFragment", "retryPhoneAi getCard failed", e)
        null
    }
    // The consent check runs after the network call returns, and stopping here reports no outcome
    // at all.
    if (blockedByConsent("详情返回后")) return
    val temp = remoteCard?.payload?.temp
    // A meeting task id is only carried forward when its review was cancelled; every bind request
    // below then resumes that cancelled task.
    val meetingTaskId = temp?.transcriptionReview
        ?.takeIf { it.state == "cancelled" }
        ?.taskId
    val meetingTaskStatus = temp?.meetingTaskStatus
    val meetingTaskStatusText = temp?.meetingTaskStatusText
    val rawTranscriptId = remoteCard?.payload?.links?.rawTranscriptId
    // reusesSavedTranscript decides from the task status, the status text and the raw transcript
    // id whether the summary can be regenerated from a transcript the server already has, without
    // transcribing again.
    if (
        RecordingDeletionPolicy.reusesSavedTranscript(
            status = meetingTaskStatus,
            reason = meetingTaskStatusText,
            rawId = rawTranscriptId
        )
    ) {
        val accountGate = AccountEpochGates.get(appContext)
        // The account is captured from the card's user_id. A missing or blank id yields null and
        // ends with OTHER_FAILURE before any server call is made.
        val capturedAccount = remoteCard?.user_id?.takeIf { it.isNotBlank() }
            ?.let { accountGate.capture(AccountEpochGates.fingerprintFor(it)) }
        if (capturedAccount == null) {
            onOutcome?.invoke(QuotaRecoveryPolicy.ReleaseOutcome.OTHER_FAILURE)
            return
        }
        val started = try {
            val response = ApiClient.apiService.retryGeneration(
                cardId = cardId,
                body = emptyMap(),
                epoch = capturedAccount
            )
            // A call only counts as started when it succeeded and echoed back this same cardId.
            response.success && response.data?.cardId == cardId
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        // The epoch is checked again after the call. If the account changed while the request was
        // in flight, the result is dropped as OTHER_FAILURE and no UI is shown for it.
        if (!accountGate.isTokenValid(capturedAccount)) {
            onOutcome?.invoke(QuotaRecoveryPolicy.ReleaseOutcome.OTHER_FAILURE)
            return
        }
        if (blockedByConsent("摘要恢复返回")) return
        onOutcome?.invoke(fragment.retryOutcomeOf(started, false))
        if (started) EventBusUtils.post(AppEvent.RefreshCardEvent)
        // On failure the messages are re-rendered, but only while the fragment still has a view.
        // On success the RefreshCardEvent posted just above is relied on instead.
        if (!started && fragment.isAdded && fragment.view != null) fragment.renderMessages()
        if (!silent && fragment.isAdded) {
            Toast.makeText(
                appContext,
                if (started) R.string.pending_phone_retry_requested else R.string.phone_ai_retry_failed,
                Toast.LENGTH_LONG
            ).show()
        }
        return
    }
    val deviceTypeValue = remoteCard?.recordingSource
    val uploadTaskForRetry = uploadManager.getTaskByCardId(cardId)
    // The locally stored source and the server source are combined. Device evidence is true when
    // deviceFileKey is non-blank or when subType is "transcript_box".
    val recordingSource = phoneRecordingSource(
        storedSource = uploadTaskForRetry?.recordingSource,
        serverSource = deviceTypeValue,
        uploadType = uploadTaskForRetry?.uploadType,
        recordingSessionId = uploadTaskForRetry?.recordingSessionId,
        hasDeviceEvidence = remoteCard?.payload?.links?.deviceFileKey
            ?.takeIf { it.isNotBlank() } != null ||
            remoteCard?.payload?.info?.subType == "transcript_box"
    )
    val audioRef = remoteCard?.payload?.info?.audioRef
    val audioObjectKey = audioRef?.objectKey?.takeIf { it.isNotBlank() }
    val audioFileSize = audioRef?.size ?: 0L
    // session 模式（MR20）只有 meetingTaskStatus == 4 且 audio_ref 完整时才放行重试。
    // 详情卡片不一定带 info.recordingContext，所以从列表卡片 card.cardVo 兜底取。
    val sessionContext = remoteCard?.payload?.info?.recordingContext
        ?: card.cardVo?.payload?.info?.recordingContext
    // Example: status 4 with objectKey "k" and size 1024 is ready, while status 3 or size 0 is
    // not. The check only blocks cards with a session context; other cards fall through to the
    // normal priorities.
    val sessionReady = temp?.meetingTaskStatus == 4 && audioObjectKey != null && audioFileSize > 0L
    if (sessionContext != null && !sessionReady) {
        Log.w("HomeFragment", "MR20 session retry unavailable: status=${temp?.meetingTaskStatus}")
        if (!silent) {
            Toast.makeText(
                fragment.requireContext(),
                R.string.audio_transcription_incomplete_desc,
                Toast.LENGTH_SHORT
            ).show()
        }
        onOutcome?.invoke(fragment.retryOutcomeOf(success = false, quotaExhausted = false))
        return
    }
    // This only logs why priority 1 is skipped; the real branch is the next if.
    if (audioObjectKey == null || audioFileSize <= 0L) {
        Log.i(
            "HomeFragment",
            "retryPhoneAi 优先1 跳过 card=$cardId: 服务端 audio_ref " +
                "objectKey=${if (audioObjectKey != null) "有" else "缺失"} " +
                "fileSize=$audioFileSize"
        )
    }
    if (audioObjectKey != null && audioFileSize > 0L) {
        // Priority 1 binds the server's own audio object. A null successLog means nothing extra is
        // logged on success.
        bindDirect(uploadManager, "retryPhoneAi direct bind failed", null) {
            FileOfflineBindRequest(
                cardId = cardId,
                objectKey = audioObjectKey,
                fileSize = audioFileSize,
                recordingSource = recordingSource,
                flowId = RecordingFlowIds.ofOrStart(cardId),
                resumeCancelledTaskId = meetingTaskId
            )
        }
        return
    }

    // 优先2：用本地音频文件重新上传（文件还在，再走一次 offline/file 流程）
    val fileName = audioRef?.recordingAudioFileName?.takeIf { it.isNotBlank() }
    val transcriptionDir = appContext
        .getExternalFilesDir("audioFile")
        ?.let { File(it, "transcription") }
    // The path resolves to <external files>/audioFile/transcription/<fileName>. It is null when
    // external storage is unavailable or no file name is recorded.
    val localAudioFile = if (fileName != null && transcriptionDir != null) File(transcriptionDir, fileName) else null
    if (localAudioFile != null && localAudioFile.exists() && localAudioFile.length() > 0L) {
        val managerForRetryApp = AudioUploadManager.getInstance(appContext)
        // 该卡片在上传通道里已拥有的 objectKey
        val ownedKey = withContext(Dispatchers.IO) { managerForRetryApp.ownedObjectKeyFor(cardId) }
        if (ownedKey != null) {
            bindDirect(
                managerForRetryApp,
                "retryPhoneAi 复用盒子通道 objectKey bind 失败 card=$cardId",
                "retryPhoneAi: card=$cardId 复用盒子通道 objectKey=$ownedKey 重触发转写"
            ) {
                FileOfflineBindRequest(
                    cardId = cardId,
                    objectKey = ownedKey,
                    fileSize = localAudioFile.length(),
                    flowId = RecordingFlowIds.ofOrStart(cardId),
                    resumeCancelledTaskId = meetingTaskId
                )
            }
            return
        }
        val existing = withContext(Dispatchers.IO) { managerForRetryApp.getTaskByCardId(cardId) }
        // With no existing task, a new PHONE_OFFLINE upload is enqueued and assumed started.
        // Otherwise the Boolean returned by retryTask decides.
        val retryStarted = if (existing == null) {
            managerForRetryApp.enqueueUpload(
                localAudioFile.absolutePath,
                cardId,
                "PHONE_OFFLINE",
                recordingSource = recordingSource
            )
            true
        } else managerForRetryApp.retryTask(existing.taskId)
        if (!retryStarted) {
            if (!silent) Toast.makeText(fragment.requireContext(), R.string.phone_ai_retry_failed, Toast.LENGTH_SHORT).show()
            onOutcome?.invoke(fragment.retryOutcomeOf(success = false, quotaExhausted = false))
            return
        }
        // SUCCEEDED here means the upload was queued or retried, not that transcription has
        // finished.
        onOutcome?.invoke(QuotaRecoveryPolicy.ReleaseOutcome.SUCCEEDED)
        if (!silent) {
            Toast.makeText(fragment.requireContext(), fragment.getString(R.string.phone_ai_retry_success), Toast.LENGTH_SHORT).show()
        }
        return
    } else {
        Log.i(
            "HomeFragment",
            "retryPhoneAi 优先2 跳过 card=$cardId: 本地音频不可用(fileName=${fileName ?: "缺失"} exists=${localAudioFile?.exists() == true})"
        )
    }

    // 优先3：用本地已有转写结果重新 patch。
    // 本地缓存优先；为空时用本地卡片里的转写分片。
    val cachedSegments = TransDatabaseCache.getInstance(appContext).getCardList(cardId, cardId)
    // Each segment becomes a snake_case map whose "index" is its position in the list, so the
    // third segment gets index 2. The card entity's segments are used only when the cache is
    // empty.
    val segmentMaps: List<Map<String, Any?>> = if (cachedSegments.isNotEmpty()) {
        cachedSegments.mapIndexed { index, segment ->
            mapOf(
                "begin_time" to segment.beginTime,
                "time" to segment.time,
                "content" to segment.content,
                "speaker" to segment.speaker,
                "index" to index,
                "is_final" to segment.isFinal,
                "speaker_name" to segment.speakerName
            )
        }
    } else {
        val cardEntity = fragment.cardRepository.queryCardById(cardId)
        cardEntity?.payload?.transcriptSegments?.mapIndexed { index, seg ->
            mapOf(
                "begin_time" to seg.beginTime,
                "time" to seg.time,
                "content" to seg.content,
                "speaker" to seg.speaker,
                "index" to index,
                "is_final" to seg.isFinal,
                "speaker_name" to seg.speakerName
            )
        } ?: emptyList()
    }

    if (segmentMaps.isNotEmpty()) {
        // SUCCEEDED is reported before doPatchRetry runs, so it reflects that the patch was
        // started.
        onOutcome?.invoke(QuotaRecoveryPolicy.ReleaseOutcome.SUCCEEDED)
        fragment.doPatchRetry(cardId, segmentMaps, recordingSource)
        return
    }

    // 优先4：用设备文件 key 恢复 objectKey
    val deviceFileKey = remoteCard?.payload?.links?.deviceFileKey
    // A non-null result is used as a pair: first is the objectKey and second is the file size.
    val recovered = fragment.recoverBoxObjectKey(cardId, deviceFileKey)

    // 优先1-4 都恢复不出来
    if (recovered == null) {
        Log.w(
            "HomeFragment",
            "retryPhoneAi 无恢复来源 card=$cardId: audio_ref / 本地音频 / 本地转写 / device_file_key 四档全空"
        )
        onOutcome?.invoke(QuotaRecoveryPolicy.ReleaseOutcome.NO_RECOVERY_SOURCE)
        if (!silent) {
            Toast.makeText(fragment.requireContext(), fragment.getString(R.string.phone_ai_retry_no_data), Toast.LENGTH_LONG).show()
        }
        return
    }

    // 优先4：用恢复出的 objectKey 重新 bind 触发转写
    var bindSucceeded = false
    var quotaExhausted = false
    var recoveredAlreadyCompleted = false
    var awaitingReview = false
    // This bind mirrors bindDirect but never marks the recording source as rejected, whatever
    // error code comes back.
    try {
        val bindRequest = FileOfflineBindRequest(
            cardId = cardId,
            objectKey = recovered.first,
            fileSize = recovered.second,
            flowId = RecordingFlowIds.ofOrStart(cardId),
            resumeCancelledTaskId = meetingTaskId
        )
        val resp = fragment.cardRepository.offlineBindRemote(bindRequest)
        recoveredAlreadyCompleted = resp.data?.isAlreadyCompleted() == true
        awaitingReview = resp.data?.isAwaitingReview() == true
        bindSucceeded = resp.success
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only the quota flag is taken from the classified exception; on any other failure the
        // flags stay false and the outcome is an ordinary failure.
        val rejection = TranscriptionQuotaGate.classify(e)
        quotaExhausted = rejection.isQuota()
        Log.e(
            "HomeFragment",
            "retryPhoneAi 优先4 设备文件 key 恢复后 bind 失败 card=$cardId quota=$quotaExhausted",
            e
        )
    }
    finishDirectBind(
        success = bindSucceeded,
        quotaExhausted = quotaExhausted,
        alreadyCompleted = recoveredAlreadyCompleted,
        awaitingReview = awaitingReview,
        successLog = "retryPhoneAi 优先4: card=$cardId 用 device_file_key 恢复 objectKey 重触发转写"
    )
    }

    /** Binds an objectKey directly; a failure with a terminal code rejects the recording source. */
    private suspend fun bindDirect(
        uploadManager: AudioUploadManager,
        failureLogPrefix: String,
        successLog: String?,
        buildRequest: () -> FileOfflineBindRequest,
    ) {
        var success = false
        var quotaExhausted = false
        var alreadyCompleted = false
        var awaitingReview = false
        try {
            val response = fragment.cardRepository.offlineBindRemote(buildRequest())
            alreadyCompleted = response.data?.isAlreadyCompleted() == true
            awaitingReview = response.data?.isAwaitingReview() == true
            // A terminal error code in a non-success response rejects the recording source. Later
            // run calls then stop at the hasRecordingSourceRejection check.
            if (!response.success && RecordingSourceFailure.isTerminal(response.error?.code)) {
                uploadManager.rejectRecordingSource(cardId, requireNotNull(response.error?.code))
            }
            success = response.success
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val rejection = TranscriptionQuotaGate.classify(error)
            quotaExhausted = rejection.isQuota()
            // A thrown error carrying a terminal business code rejects the source in the same way.
            rejection.businessError?.code
                ?.takeIf(RecordingSourceFailure::isTerminal)
                ?.let { uploadManager.rejectRecordingSource(cardId, it) }
            Log.e("HomeFragment", "$failureLogPrefix quota=$quotaExhausted", error)
        }
        finishDirectBind(
            success = success,
            quotaExhausted = quotaExhausted,
            alreadyCompleted = alreadyCompleted,
            awaitingReview = awaitingReview,
            successLog = successLog
        )
    }

    private suspend fun finishDirectBind(
        success: Boolean,
        quotaExhausted: Boolean,
        alreadyCompleted: Boolean,
        awaitingReview: Boolean,
        successLog: String?,
    ) {
        // Once the fragment is detached or has no view, nothing is reported and onOutcome is never
        // invoked.
        if (!fragment.isAdded || fragment.view == null) return
        // Awaiting review takes precedence over success. It reports CONSENT_REQUIRED instead of
        // the success or failure outcome.
        if (awaitingReview) {
            if (!silent) fragment.longRecordingReviews?.show()
            onOutcome?.invoke(QuotaRecoveryPolicy.ReleaseOutcome.CONSENT_REQUIRED)
            return
        }
        onOutcome?.invoke(fragment.retryOutcomeOf(success, quotaExhausted))
        if (success) {
            successLog?.let { Log.i("HomeFragment", it) }
            // alreadyCompleted is passed through so that onBindRetrySucceeded can tell a fresh
            // start from a card the server had already finished.
            fragment.onBindRetrySucceeded(card, cardId, silent, alreadyCompleted)
        } else if (!silent) {
            // A quota rejection shows the reset-date message from QuotaResetDate; any other
            // failure shows the generic retry failure text.
            val msg = if (quotaExhausted) {
                QuotaResetDate.retryStillExhausted(fragment.requireContext())
            } else {
                fragment.getString(R.string.phone_ai_retry_failed)
            }
            Toast.makeText(fragment.requireContext(), msg, Toast.LENGTH_SHORT).show()
        }
    }
}
