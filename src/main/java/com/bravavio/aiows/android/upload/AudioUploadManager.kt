package com.bravavio.aiows.android.upload

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob


/**
 * The upload queue for recorded audio: tasks are stored in [UploadDatabase], drained one at a time
 * by [AudioUploadWorker] through [processNextTask], uploaded to OSS with resumable checkpoints and
 * then handed to the backend ([executeUploadBackendSteps]).
 */
class AudioUploadManager private constructor(context: Context) {

    enum class UploadResult { SUCCESS, GIVE_UP, TRANSIENT_FAIL, IDLE, PAUSED }

    internal val context: Context = context.applicationContext
    internal val db: UploadDatabase by lazy { UploadDatabase.getInstance(this.context) }
    internal val dao: UploadTaskDao by lazy { db.uploadTaskDao() }
    internal val cancellationGate = UploadTaskCancellationGate()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)


    /** Puts owned UPLOADING tasks back so they resume from their checkpoint. */
    suspend fun recoverStuckUploadingTasks() {
        val released = dao.resetStuckUploadingTasks()
        if (released > 0) Log.i(TAG, "Recovered $released interrupted uploads")
    }

    suspend fun getAllTasks(): List<UploadTaskEntity> = dao.getAllTasks()

    suspend fun getTaskByCardId(cardId: String): UploadTaskEntity? = dao.getTaskByCardId(cardId)

    suspend fun removeDiscardedTask(taskId: String) = dao.delete(taskId)

    suspend fun cancelUploadForCard(cardId: String) {
        cancellationGate.cancelAndDelete(
            findTask = { dao.getAllTasks().firstOrNull { it.cardId == cardId } },
            deleteTask = { dao.delete(it) },
        )
    }

    /** The object key this card already owns in the upload channel, if any. */
    suspend fun ownedObjectKey(cardId: String): String? =
        dao.getAllTasks().firstOrNull {
            it.cardId == cardId && !it.objectKey.isNullOrBlank() && !it.ownedUploadId.isNullOrBlank()
        }?.objectKey

    suspend fun ownedObjectKeyFor(cardId: String): String? = ownedObjectKey(cardId)

    suspend fun hasInFlightLocalOnlyUpload(cardId: String): Boolean =
        dao.getAllTasks().any {
            it.cardId == cardId && it.status in setOf(UploadStatus.PENDING, UploadStatus.UPLOADING, UploadStatus.OSS_UPLOADED)
        }

    suspend fun clearQueueForAccountSwitch() {
        dao.deleteAll()
    }


    companion object {
        private const val TAG = "AudioUploadManager"

        @Volatile
        private var instance: AudioUploadManager? = null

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
