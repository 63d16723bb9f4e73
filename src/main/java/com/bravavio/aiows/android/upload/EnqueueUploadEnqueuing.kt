/*
 * Registers one audio upload task for a card, but only while the caller's account epoch token is
 * still valid, and reports through the registered deferred whether this file now counts as
 * registered. Control runs through a series of early exits: a missing file, an existing active
 * task for the recording session, an owned object key for the card, or an existing phone task that
 * is reused. If none applies, a new PENDING row is inserted through the cancellation gate and
 * upload work is scheduled. The finally block makes sure registered is always resolved.
 */
package com.bravavio.aiows.android.upload

import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.service.PendingPhoneCards
import com.bravavio.aiows.android.common.telemetry.RecordingFlowIds
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

/** enqueueUpload 的入队协程体：校验账号 epoch、查重并登记上传任务，结果写入 registered。 */
internal class EnqueueUploadEnqueuing(
    private val enqueueEpoch: com.bravavio.aiows.android.auth.AccountEpochToken?,
    private val manager: AudioUploadManager,
    private val localFilePath: String,
    private val cardId: String,
    private val recordingSessionId: String?,
    private val registered: kotlinx.coroutines.CompletableDeferred<Boolean>,
    private val uploadType: String,
    private val recordingSource: Int?,
    private val note: String?,
) {
    /**
     * Callers waiting on registered get true only after a new row is inserted, or when an existing
     * task or evidence matches this file. They get false on every refusal or failure, and a
     * cancellation if the coroutine is cancelled.
     */
    suspend fun run() {
        try {
            // A null or stale token skips the whole body, so the finally block completes
            // registered with false.
            if (enqueueEpoch != null && AccountEpochGates.get(manager.context).isTokenValid(enqueueEpoch)) {
                val file = File(localFilePath)
                if (!file.exists()) {
                    Log.e(
                        "AudioUploadManager",
                        "File does not exist: $localFilePath",
                    )
                    return
                }
                // The canonical path is used for the association check and the evidence match,
                // while the inserted entity keeps localFilePath as given.
                val canonicalPath = file.canonicalPath
                // A probe row that is never inserted; its fixed taskId only feeds the
                // unverified-association check below.
                val provisionalTask =
                    UploadTaskEntity(
                        taskId = "enqueue-observation",
                        localFilePath = canonicalPath,
                        cardId = cardId,
                        status = "PENDING",
                        fileSizeBytes = file.length(),
                        recordingSessionId = recordingSessionId,
                        uploadOwner = enqueueEpoch.ownerFingerprint,
                    )
                val pendingPhoneCards = PendingPhoneCards.journal(manager.context)
                if (pendingPhoneCards.fileTaskAssociationUnverified(provisionalTask)) {
                    val held =
                        AccountEpochGates.get(manager.context).commitIfCurrent(enqueueEpoch) {
                            pendingPhoneCards.markFileAssociationUnverified(
                                owner = enqueueEpoch.ownerFingerprint,
                                path = file.canonicalPath,
                            )
                        }
                    // If the epoch changed before the commit, check throws IllegalStateException;
                    // the generic catch logs it and finally completes registered with false.
                    check(held)
                }
                // Null or blank session ids skip this lookup, so duplicates are then detected only
                // by cardId.
                val activeTaskByRecordingSessionId =
                    recordingSessionId
                        ?.takeIf { it.isNotBlank() }
                        ?.let { manager.dao.getActiveTaskByRecordingSessionId(it) }
                if (activeTaskByRecordingSessionId != null) {
                    registered.complete(AudioUploadManager.enqueueUploadMatchesRegisteredSource(
                        enqueueEpoch = enqueueEpoch,
                        cardId = cardId,
                        manager = manager,
                        localFilePath = localFilePath,
                        active = activeTaskByRecordingSessionId,
                    ))
                    Log.d(
                        "AudioUploadManager",
                        "Upload already in-flight for session $recordingSessionId, skip",
                    )
                    return
                }

                // A new task is created unless the type is PHONE or PHONE_OFFLINE, a task already
                // exists, and that task has no owner or a status of OSS_UPLOADED, UPLOADED or
                // AWAITING_REVIEW. Example: PHONE with an existing UPLOADED task goes to the else
                // branch.
                val existingTask = manager.dao.getTaskByCardId(cardId)
                // PHONE 录音：已有件且无 owner 或已上传 / 待审时沿用旧件，不另起新件。
                if (!setOf("PHONE", "PHONE_OFFLINE").contains(uploadType) ||
                    existingTask == null ||
                    (
                        existingTask.uploadOwner != null &&
                            existingTask.status !in setOf("OSS_UPLOADED", "UPLOADED", "AWAITING_REVIEW")
                        )
                ) {
                    // If the card already has an owned object key, no new key or task is made; the
                    // result only reports whether this file is the same source.
                    val existingObjectKey = manager.ownedObjectKey(cardId)
                    if (existingObjectKey != null) {
                        Log.w(
                            "AudioUploadManager",
                            "拒绝入队[$uploadType]: card $cardId 已有权威 OSS 音频 objectKey=$existingObjectKey," +
                                "不再造新 key 重传; file=$localFilePath",
                        )
                        val cardFileInfoDao =
                            com.bravavio.aiows.android.db.HeraLedgerDatabase.getInstance(manager.context).cardFileInfoEntityDao()
                        val evidence = cardFileInfoDao.querySourceEvidenceForCard(cardId)
                        // Because && binds tighter than ||, this reads as (existing task matches)
                        // || (any evidence row with the same objectKey, a blank or matching owner,
                        // and an equal canonical audio path). A path whose canonicalPath throws
                        // counts as no match.
                        val sameSource =
                            existingTask != null && AudioUploadManager.enqueueUploadMatchesRegisteredSource(
                                enqueueEpoch = enqueueEpoch,
                                cardId = cardId,
                                manager = manager,
                                localFilePath = localFilePath,
                                active = existingTask,
                            ) ||
                                evidence.any { entity ->
                                    entity.objectKey == existingObjectKey &&
                                        (entity.ownerFingerprint.isNullOrBlank() ||
                                            entity.ownerFingerprint == enqueueEpoch?.ownerFingerprint) &&
                                        entity.audioFilePath?.let { path ->
                                            runCatching { File(path).canonicalPath == file.canonicalPath }
                                                .getOrDefault(false)
                                        } == true
                                }
                        registered.complete(sameSource)
                        return
                    }
                    RecordingFlowIds.ofOrStart(cardId)
                    // A blank or null session id gets a random UUID, which is used only to build
                    // the object key; the entity stores recordingSessionId unchanged.
                    val finalRecordingSessionId = recordingSessionId.takeUnless { it.isNullOrBlank() } ?: UUID.randomUUID().toString()
                    val taskId = UUID.randomUUID().toString()
                    // PHONE 的 objectKey 入队时留空，不在此生成。
                    val isPhoneObjectKeyDeferred = setOf("PHONE", "PHONE_OFFLINE").contains(uploadType)
                    // Non-phone uploads get their key from the file name, the session id and the
                    // offline-transcription label. In the entity below, recordingSource is kept
                    // only for phone types when it equals 2, and is null otherwise.
                    val finalObjectKey = if (isPhoneObjectKeyDeferred) null else AudioUploadManager.buildObjectKey(file.name, null, finalRecordingSessionId, "offline-transcription")
                    val entity =
                        UploadTaskEntity(
                            taskId = taskId,
                            localFilePath = localFilePath,
                            cardId = cardId,
                            status = "PENDING",
                            fileSizeBytes = file.length(),
                            uploadType = uploadType,
                            objectKey = finalObjectKey,
                            recordingSessionId = recordingSessionId,
                            note = note,
                            recordingSource = if (setOf("PHONE", "PHONE_OFFLINE").contains(uploadType) && recordingSource == 2) recordingSource else null,
                            uploadOwner = enqueueEpoch?.ownerFingerprint,
                        )
                    // 经取消闸门插入：卡正在被舍弃时不插入。
                    val inserted =
                        manager.cancellationGate.insertUnlessDiscarding(entity) {
                            // 插入前再验账号 epoch。
                            val accountCurrent =
                                AccountEpochGates.get(manager.context).isTokenValid(enqueueEpoch)
                            // The lambda's result is what the gate reports, so inserted is false
                            // either when the gate refuses or when the epoch went stale inside it.
                            if (accountCurrent) {
                                manager.dao.insert(entity)
                            }
                            accountCurrent
                        }
                    if (!inserted) {
                        // 闸门拒绝插入：不入队。
                        registered.complete(false)
                        return
                    }
                    // Completed before scheduling, so if scheduleUploadWork throws, the caller
                    // still sees true and the error is only logged.
                    registered.complete(true)
                    Log.d(
                        "AudioUploadManager",
                        "Enqueued [$uploadType] task for card $cardId (objectKey=${entity.objectKey})",
                    )

                    manager.scheduleUploadWork()
                } else {
                    // For a reused phone task, the result is whether the existing row matches this
                    // file, and no work is scheduled.
                    registered.complete(AudioUploadManager.enqueueUploadMatchesRegisteredSource(
                        enqueueEpoch = enqueueEpoch,
                        cardId = cardId,
                        manager = manager,
                        localFilePath = localFilePath,
                        active = existingTask,
                    ))
                    return
                }
            }
        } catch (e: CancellationException) {
            // 协程取消：以取消收尾 registered 后继续抛出。
            registered.cancel(e)
            // cancel has already completed registered, so finally leaves it alone.
            throw e
        } catch (e: Exception) {
            // Only the message is logged; registered stays as it was if already completed,
            // otherwise finally sets it false.
            Log.e("AudioUploadManager", "Failed to enqueue upload: ${e.message}")
        } finally {
            // Always complete registered so waiters can proceed,
            // even when localFilePath was invalid.
            if (!registered.isCompleted) {
                // Covers every early return that did not complete registered: a stale epoch, a
                // missing file, or a thrown exception.
                registered.complete(false)
            }
        }
    }
}
