/*
 * Moves recorded audio from a local file to a stored cloud object and then to a backend record of
 * its card, keeping every step's state in the upload_tasks rows so a task can stop and resume.
 * enqueueUpload hands registration to a coroutine. scheduleUploadWork starts the unique worker
 * job, which calls processNextTask; that claims one task through cancellationGate and runs
 * uploadClaimed, which takes the task from grant, to stored object, to patch or bind. The same
 * gate is consulted while bytes are sent and when a task or pending entry is discarded. The
 * volatile paused flag is set by pauseForConsentWithdrawal and cleared only by scheduleUploadWork.
 */
package com.bravavio.aiows.android.upload

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.service.PendingPhoneCard
import com.bravavio.aiows.android.common.service.PendingPhoneCards
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse
import com.bravavio.aiows.android.trans.language.RecordingTranscribeLanguages
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * The upload queue for recorded audio: tasks are stored in [UploadDatabase], drained one at a time
 * by [AudioUploadWorker] through [processNextTask], uploaded to OSS with resumable checkpoints and
 * then handed to the backend ([executeUploadBackendSteps]).
 */
class AudioUploadManager private constructor(context: Context) {

    /**
     * The result processNextTask returns for one attempt. A bind held for review also counts as
     * SUCCESS. GIVE_UP covers a missing file, a cancelled task, a quota rejection and a business
     * rejection. PAUSED covers the paused flag and a missing or different signed-in owner.
     */
    enum class UploadResult { SUCCESS, GIVE_UP, TRANSIENT_FAIL, IDLE, PAUSED }

    /**
     * The application context is kept because the instance lives in a process-wide singleton.
     */
    internal val context: Context = context.applicationContext
    /**
     * Opened lazily, so getInstance does no database work; the DAO below is obtained from it the
     * same way.
     */
    internal val db: UploadDatabase by lazy { UploadDatabase.getInstance(this.context) }
    internal val dao: UploadTaskDao by lazy { db.uploadTaskDao() }
    /**
     * One gate per manager, shared by claiming, the abort check during the storage upload,
     * cancelUploadForCard and both discard reservations, so all of them see the same claim and
     * cancel state.
     */
    internal val cancellationGate = UploadTaskCancellationGate()
    /**
     * The SupervisorJob keeps a failing registration coroutine from cancelling the others; this
     * scope is enqueueUpload's default ownerScope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)


    /** Puts owned UPLOADING tasks back so they resume from their checkpoint. */
    suspend fun recoverStuckUploadingTasks() {
        // The DAO returns the number of rows it reset; nothing is logged when it is zero.
        val released = dao.resetStuckUploadingTasks()
        if (released > 0) Log.i(TAG, "Recovered $released interrupted uploads")
    }

    suspend fun getAllTasks(): List<UploadTaskEntity> = dao.getAllTasks()

    suspend fun getTaskByCardId(cardId: String): UploadTaskEntity? = dao.getTaskByCardId(cardId)

    suspend fun removeDiscardedTask(taskId: String) = dao.delete(taskId)

    suspend fun cancelUploadForCard(cardId: String) {
        // The lookup scans all tasks and takes the first of this card in the order getAllTasks
        // returns.
        cancellationGate.cancelAndDelete(
            findTask = { dao.getAllTasks().firstOrNull { it.cardId == cardId } },
            deleteTask = { dao.delete(it) },
        )
    }

    /** The object key this card already owns in the upload channel, if any. */
    suspend fun ownedObjectKey(cardId: String): String? =
        dao.getAllTasks().firstOrNull {
            // A stored key counts as owned only when an upload id was also saved with it, as
            // saveOwnedGrant does.
            it.cardId == cardId && !it.objectKey.isNullOrBlank() && !it.ownedUploadId.isNullOrBlank()
        }?.objectKey

    /**
     * Same lookup as ownedObjectKey under a second name.
     */
    suspend fun ownedObjectKeyFor(cardId: String): String? = ownedObjectKey(cardId)

    suspend fun hasInFlightLocalOnlyUpload(cardId: String): Boolean =
        dao.getAllTasks().any {
            // Only these three statuses count as in flight; FAILED, AWAITING_REVIEW and any other
            // status give false.
            it.cardId == cardId && it.status in setOf(UploadStatus.PENDING, UploadStatus.UPLOADING, UploadStatus.OSS_UPLOADED)
        }

    /** A legacy phone task of this card (no owner recorded, nothing uploaded yet) whose local file is still there. */
    suspend fun unassociatedLocalFileForCard(cardId: String, acquisition: AccountEpochToken): UploadTaskEntity? =
        dao.getAllTasks().firstOrNull {
            // The file is checked on disk on each call, so a task whose file was removed or is not
            // a regular file is skipped.
            it.cardId == cardId && it.uploadOwner == null && it.objectKey.isNullOrBlank() &&
                it.uploadType in setOf("PHONE", "PHONE_OFFLINE") && File(it.localFilePath).isFile
        }

    /**
     * Binds the audio of an existing phone task to its card while the task is held: the task must
     * still be the expected one of this card and owner; after a successful bind it is marked
     * uploaded, so the worker does not upload the same audio again.
     */
    suspend fun trackedExistingPhoneBind(
        cardId: String,
        epoch: AccountEpochToken,
        expectedTask: UploadTaskEntity,
        matchedLocal: UploadTaskEntity? = null,
        beforeBind: suspend () -> Unit = {},
        bind: suspend () -> FileOfflineBindResponse,
    ): FileOfflineBindResponse {
        // matchedLocal is dropped when null and dropped again when it is the same task as
        // expectedTask, so each task is checked once.
        for (task in listOfNotNull(expectedTask, matchedLocal).distinctBy { it.taskId }) {
            val current = dao.getTask(task.taskId)
            // A task that was deleted, moved to another card or stamped with another owner fails
            // the check with IllegalStateException before anything is bound; a task with no owner
            // passes.
            check(current != null && current.cardId == cardId &&
                (current.uploadOwner == null || current.uploadOwner == epoch.ownerFingerprint)) { "Upload task changed" }
        }
        // beforeBind runs only after every check has passed and before the network call.
        beforeBind()
        val response = bind()
        // Only a successful response marks the tasks uploaded; on failure the rows keep their
        // status and the response is returned as is.
        if (response.success) listOfNotNull(expectedTask, matchedLocal).forEach { dao.markUploaded(it.taskId) }
        return response
    }

    suspend fun clearQueueForAccountSwitch() {
        // Removes every row whatever its owner; resumable checkpoints are removed separately by
        // clearCheckpointsForAccountSwitch.
        dao.deleteAll()
    }


    /** Set while consent is withdrawn or an account switch is running; the worker then pauses. */
    @Volatile
    private var paused = false

    /**
     * Clearing paused here is what resumes processing after a pause or account switch. With KEEP,
     * a call made while the job is already queued or running adds nothing, so repeated calls never
     * stack workers; retries start from a 30 s exponential backoff.
     */
    fun scheduleUploadWork() {
        paused = false
        val request = OneTimeWorkRequestBuilder<AudioUploadWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }

    /** A separately scheduled retry 240 s out, replacing growing WorkManager backoff. */
    fun scheduleCappedUploadRetry() {
        // A separate unique name keeps this from being dropped by the KEEP job. REPLACE restarts
        // the 240 s delay on each call, so three calls in a row leave one retry timed from the
        // last. It does not clear paused, so a run while paused returns PAUSED.
        val request = OneTimeWorkRequestBuilder<AudioUploadWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(240, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(CAPPED_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * The default expectedEpoch is captured when enqueueUpload is called, before the coroutine
     * starts. The returned Deferred is the one given to EnqueueUploadEnqueuing; this method never
     * completes it itself.
     */
    fun enqueueUpload(
        audioPath: String,
        targetCardId: String,
        source: String = "PHONE",
        recordingSessionId: String? = null,
        note: String? = null,
        recordingSource: Int? = null,
        expectedEpoch: AccountEpochToken? = OwnedAudioUpload.capture(context),
        ownerScope: CoroutineScope = scope,
    ): Deferred<Boolean> {
        val registered = CompletableDeferred<Boolean>()
        // The job belongs to ownerScope, so cancelling the caller's scope also cancels the
        // registration; the work itself runs on the IO dispatcher.
        ownerScope.launch(Dispatchers.IO) {
            EnqueueUploadEnqueuing(
                enqueueEpoch = expectedEpoch,
                manager = this@AudioUploadManager,
                localFilePath = audioPath,
                cardId = targetCardId,
                recordingSessionId = recordingSessionId,
                registered = registered,
                uploadType = source,
                recordingSource = recordingSource,
                note = note,
            ).run()
        }
        return registered
    }

    suspend fun processNextTask(): UploadResult {
        // Checked before claiming, so a paused manager leaves every task unclaimed.
        if (paused) return UploadResult.PAUSED
        // A null from the gate means there was no pending task to claim. Once a task is claimed,
        // the finally block releases it on every path, including exceptions and cancellation.
        val task = cancellationGate.claimNext { dao.getNextPendingTask() } ?: return UploadResult.IDLE
        return try {
            uploadClaimed(task)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a stopped worker is not recorded as a failed upload.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Upload failed for ${task.taskId}: ${e.message}")
            // Any other exception, such as a grant without an upload id or key, puts the task back
            // to PENDING with the message, or the class name when the message is null, as the
            // reason.
            dao.recordTransientFailure(task.taskId, UploadStatus.PENDING, e.message ?: e.javaClass.simpleName)
            UploadResult.TRANSIENT_FAIL
        } finally {
            cancellationGate.finish(task.taskId)
        }
    }

    private suspend fun uploadClaimed(task: UploadTaskEntity): UploadResult {
        val file = File(task.localFilePath)
        // An empty file counts as missing; this is a final failure that the worker does not retry.
        if (!file.isFile || file.length() <= 0L) {
            dao.markFinalFailure(task.taskId, "local audio file missing")
            return UploadResult.GIVE_UP
        }
        // The owner is read once per attempt and used for the grant, the upload and the backend
        // step.
        val epoch = OwnedAudioUpload.capture(context)
        // A task stamped by a different owner also stops here with the same reason. It stays
        // PENDING and the result is PAUSED, so it waits rather than failing.
        if (epoch == null || (task.uploadOwner != null && task.uploadOwner != epoch.ownerFingerprint)) {
            dao.recordEnvironmentalFailure(task.taskId, UploadStatus.PENDING, "no signed-in owner")
            return UploadResult.PAUSED
        }
        // Checked before the status changes, so a task cancelled after its claim gives GIVE_UP and
        // its row is not written here.
        if (cancellationGate.isCancellationRequested(task.taskId)) return UploadResult.GIVE_UP
        // Set before any network work; recoverStuckUploadingTasks puts rows left in this state
        // back after the process dies.
        dao.updateStatus(task.taskId, UploadStatus.UPLOADING)
        val contentType = OwnedAudioUpload.contentType(file.name)
        // An earlier identity is rebuilt only when both the upload id and the object key were
        // saved; a missing stored content type falls back to the one from the file name.
        val previous = task.ownedUploadId?.let { id ->
            task.objectKey?.let { key -> OwnedUploadIdentity(epoch, id, key, task.uploadContentType ?: contentType) }
        }
        val grant = withContext(Dispatchers.IO) {
            OwnedAudioUpload.requestGrant(context, epoch, previous, contentType, task.recordingSessionId)
        }
        // A grant without an upload id or object key throws here, and the exception handler in
        // processNextTask records a transient failure.
        val identity = OwnedUploadIdentity(epoch, grant.uploadId!!, grant.objectKey!!, grant.contentType ?: contentType)
        // The grant is saved before any bytes are sent, so a retry after a crash reads it back as
        // the earlier identity.
        dao.saveOwnedGrant(task.taskId, epoch.ownerFingerprint, identity.uploadId, identity.objectKey, identity.contentType)
        val uploader = OssResumableUploader.forOwnedUpload(context, identity, grant)
        val ossOutcome = uploader.upload(
            file = file,
            objectKey = identity.objectKey,
            checkpointKey = OssResumableUploader.stableCheckpointKey("audio", task.taskId),
            shouldAbort = { cancellationGate.isCancellationRequested(task.taskId) },
            contentType = identity.contentType,
        )
        // OSS_UPLOADED is recorded before the backend step; any non-success outcome from storage
        // skips the backend step and passes on unchanged.
        val outcome = if (ossOutcome is OssOutcome.Success) {
            dao.markOssUploaded(task.taskId)
            // Both lambdas are given. PHONE and PHONE_OFFLINE tasks bind through bindStep, while
            // any other type uses backendStep from either lambda.
            executeUploadBackendSteps(
                uploadType = task.uploadType,
                patch = { backendStep(task, epoch, identity.objectKey) },
                bind = {
                    if (task.uploadType in setOf("PHONE", "PHONE_OFFLINE")) bindStep(task, epoch, identity.objectKey)
                    else backendStep(task, epoch, identity.objectKey)
                },
            )
        } else {
            ossOutcome
        }
        // Only Success marks the task uploaded and removes its checkpoint. AwaitingReview keeps
        // the checkpoint, Recoverable returns to PENDING, and both rejections stop the task.
        return when (outcome) {
            is OssOutcome.Success -> {
                dao.markUploaded(task.taskId)
                uploader.cleanupCheckpoint(OssResumableUploader.stableCheckpointKey("audio", task.taskId))
                UploadResult.SUCCESS
            }
            is OssOutcome.AwaitingReview -> {
                dao.updateStatus(task.taskId, UploadStatus.AWAITING_REVIEW)
                UploadResult.SUCCESS
            }
            is OssOutcome.Recoverable -> {
                dao.recordTransientFailure(task.taskId, UploadStatus.PENDING, outcome.reason)
                UploadResult.TRANSIENT_FAIL
            }
            is OssOutcome.QuotaRejected -> {
                // The status is FAILED but the failure is recorded as environmental, and retryTask
                // accepts FAILED tasks, so a manual retry can restart it.
                dao.recordEnvironmentalFailure(task.taskId, UploadStatus.FAILED, outcome.reason)
                UploadResult.GIVE_UP
            }
            is OssOutcome.BusinessReject -> {
                // A business rejection is final and has no automatic retry.
                dao.markFinalFailure(task.taskId, outcome.reason)
                UploadResult.GIVE_UP
            }
        }
    }

    /** Tells the backend where the uploaded audio of the task's card now lives. */
    private suspend fun backendStep(task: UploadTaskEntity, epoch: AccountEpochToken, objectKey: String): OssOutcome =
        try {
            // The card gets an audio update whose payload carries only the object key, with no
            // title.
            val response = patchOwnedAudioCard(
                task.cardId,
                com.bravavio.aiows.android.common.network.MessageCardRequest(
                    type = "audio",
                    title = null,
                    payload = mapOf("object_key" to objectKey),
                    recordingSource = task.recordingSource,
                ),
                epoch,
            )
            // A failed response without an error status is classified as HTTP 400; for example,
            // success false with a null error gives classifyBackendHttpCode(400, null).
            if (response.success) OssOutcome.Success
            else classifyBackendHttpCode(response.error?.http_status ?: 400, response.error?.code)
        } catch (e: CancellationException) {
            throw e
        } catch (e: retrofit2.HttpException) {
            // A Retrofit HTTP error is classified by its status code alone, with no error code.
            classifyBackendHttpCode(e.code())
        } catch (e: Exception) {
            // Any other failure, such as an I/O error, is Recoverable, so the task goes back to
            // PENDING.
            OssOutcome.Recoverable(e.message ?: e.javaClass.simpleName)
        }

    /**
     * Binds the uploaded audio of a phone task to its card (`v3/offline/bind`), which starts the
     * card's transcription; a bind held for a long-recording review is [OssOutcome.AwaitingReview].
     */
    private suspend fun bindStep(task: UploadTaskEntity, epoch: AccountEpochToken, objectKey: String): OssOutcome =
        try {
            // The transcription language is looked up per card at the time of the bind, not stored
            // on the task.
            val response = performOfflineBindHandoff(
                task,
                epoch,
                FileOfflineBindRequest(
                    cardId = task.cardId,
                    objectKey = objectKey,
                    fileSize = task.fileSizeBytes,
                    recordingSessionId = task.recordingSessionId,
                    recordingSource = task.recordingSource,
                    transcribeLanguage = RecordingTranscribeLanguages.of(task.cardId),
                ),
            )
            // A failed response is checked first, then review. A null data field counts as plain
            // Success, because only an explicit true means awaiting review.
            if (!response.success) classifyBackendHttpCode(response.error?.http_status ?: 400, response.error?.code)
            else if (response.data?.isAwaitingReview() == true) OssOutcome.AwaitingReview
            else OssOutcome.Success
        } catch (e: CancellationException) {
            throw e
        } catch (e: retrofit2.HttpException) {
            classifyBackendHttpCode(e.code())
        } catch (e: Exception) {
            OssOutcome.Recoverable(e.message ?: e.javaClass.simpleName)
        }

    /**
     * Sends [request] as a cloud handoff of the phone [task]: refused while the task is being
     * discarded, and recorded in the pending phone card journal only while the task's owner is
     * still the signed-in one.
     */
    internal suspend fun <T> trackedPhoneHandoff(
        task: UploadTaskEntity,
        epoch: AccountEpochToken,
        successOf: (T) -> Boolean,
        errorCodeOf: (T) -> String?,
        httpStatusOf: (T) -> Int?,
        request: suspend () -> T,
    ): T = PhoneUploadHandoffExecution(
        cancellationGate,
        PendingPhoneCards.journal(context),
        current = { task.uploadOwner == epoch.ownerFingerprint && AccountEpochGates.get(context).isTokenValid(epoch) },
    ).send(task, successOf, errorCodeOf, httpStatusOf, request = request)

    /** A manual retry: the task starts again with a fresh retry count. */
    suspend fun retryTask(taskId: String): Boolean {
        val task = dao.getTask(taskId) ?: return false
        // Only FAILED or PENDING tasks can be retried; any task in progress or awaiting review
        // returns false unchanged.
        if (task.status != UploadStatus.FAILED && task.status != UploadStatus.PENDING) return false
        dao.resetForRetry(taskId)
        // Scheduling also clears the paused flag.
        scheduleUploadWork()
        return true
    }

    /** True when the card's recording source was refused by the server with a terminal code. */
    suspend fun hasRecordingSourceRejection(cardId: String): Boolean =
        HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
            .querySourceEvidenceForCard(cardId)
            .any { !it.recordingSourceErrorCode.isNullOrBlank() }

    /** Records that the server refused the card's recording source with the terminal [code]. */
    suspend fun rejectRecordingSource(cardId: String, code: String) =
        HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao().markRecordingSourceRejected(cardId, code)

    fun pauseForConsentWithdrawal() {
        // The flag is set before the jobs are cancelled, so a worker already running gets PAUSED
        // on its next processNextTask; both unique jobs are cancelled.
        paused = true
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        WorkManager.getInstance(context).cancelUniqueWork(CAPPED_WORK_NAME)
    }

    /**
     * Undone only by scheduleUploadWork, which clears the flag.
     */
    fun quiesceForAccountSwitch() = pauseForConsentWithdrawal()

    fun clearCheckpointsForAccountSwitch() {
        // Clears every checkpoint in the shared uploader instance, not just this queue's audio
        // ones.
        OssResumableUploader.getInstance(context).cleanupAllCheckpoints()
    }

    /**
     * Retires the task around [block]: the discard is reserved in the cancellation gate first, so
     * the task is neither claimed nor re-inserted while its source is deleted.
     */
    suspend fun <T> withRetiredDiscardTask(task: UploadTaskEntity, block: suspend (UploadTaskEntity?) -> T): T? {
        // When the gate refuses the reservation, the whole call returns null and block never runs.
        val retired = cancellationGate.reserveDiscard(task) ?: return null
        // Set only when block returns normally; an exception leaves it false for the cleanup.
        var removed = false
        return try {
            awaitRetiredDiscardTask(retired)
            // The row is read again after the wait, so block gets null when the task was removed
            // meanwhile.
            val entity = dao.getTask(task.taskId)
            // removed is true when the row is gone after block, whether block deleted it or
            // something else did.
            block(entity).also { removed = dao.getTask(task.taskId) == null }
        } finally {
            // Runs on every path, including cancellation, with the outcome of block.
            retireDiscardTaskBody(removed, task)
        }
    }

    /** Holds a discard reservation for a pending phone entry that has no upload task yet. */
    internal suspend fun <T> withPendingDiscardReservation(
        entry: PendingPhoneCard,
        cloudCardId: String?,
        epoch: AccountEpochToken,
        block: suspend () -> T,
    ): T? {
        // The placeholder is never written to the database; its id comes from the session id, so
        // two reservations for the same session share one id. A null cloud card id becomes an
        // empty card id.
        val placeholder = UploadTaskEntity(
            taskId = "pending-discard-${entry.sessionId}",
            localFilePath = entry.localPath,
            cardId = cloudCardId.orEmpty(),
            status = UploadStatus.PENDING,
            recordingSessionId = entry.sessionId,
            uploadOwner = epoch.ownerFingerprint,
        )
        val retired = cancellationGate.reserveDiscard(placeholder) ?: return null
        return try {
            awaitPendingDiscardRetirement(retired)
            // The epoch is checked again after the wait; once it is invalid, null is returned
            // without running block.
            if (!AccountEpochGates.get(context).isTokenValid(epoch)) null else block()
        } finally {
            // Released on every path, because the placeholder has no row for a discard to remove.
            cancellationGate.releaseDiscard(placeholder.taskId)
        }
    }

    companion object {
        private const val TAG = "AudioUploadManager"
        /**
         * Two unique job names, one for the normal run and one for the capped retry; pausing
         * cancels both.
         */
        private const val WORK_NAME = "audio_upload"
        private const val CAPPED_WORK_NAME = "audio_upload_capped_retry"

        @Volatile
        private var instance: AudioUploadManager? = null

        /**
         * Double-checked locking on the volatile field; the first caller's context creates the
         * instance and later contexts are ignored.
         */
        fun getInstance(context: Context): AudioUploadManager =
            instance ?: synchronized(this) {
                instance ?: AudioUploadManager(context).also { instance = it }
            }

        /** `<prefix>/<sessionId>/<fileName>`; the second argument is an optional owner segment. */
        fun buildObjectKey(fileName: String, owner: String?, sessionId: String, prefix: String): String =
            listOfNotNull(prefix, owner?.takeIf { it.isNotBlank() }, sessionId, fileName).joinToString("/")

        /**
         * True when [active] is the same source as this enqueue: the same card, the same owner (or
         * none) and the same canonical file.
         */
        internal fun enqueueUploadMatchesRegisteredSource(
            enqueueEpoch: AccountEpochToken?,
            cardId: String,
            manager: AudioUploadManager,
            localFilePath: String,
            active: UploadTaskEntity,
        ): Boolean =
            active.cardId == cardId &&
                (active.uploadOwner == null || active.uploadOwner == enqueueEpoch?.ownerFingerprint) &&
                PhoneUploadFileIdentity.samePath(active.localFilePath, localFilePath)
    }
}
