package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.common.network.bean.RecordingReimportContext
import com.bravavio.aiows.android.common.network.bean.RecordingReimportDeletionLocator
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.UUID
import retrofit2.HttpException

/**
 * The explicit re-imports of MR20 device files whose cloud card is gone: one intent per owner and
 * device file key, bound to the re-import request id of its long-recording review and, once the
 * file is received again, to the import proof of that copy. An intent stays current until its
 * re-import is cancelled; the server cancellation itself goes through
 * [PendingReimportDeletionOutbox].
 */
internal object Mr20ExplicitReimports {
    data class Intent(
        val owner: String,
        val key: String,
        val requestId: String,
        val proof: String? = null,
        val request: RecordingSessionRequest? = null,
        val cancelled: Boolean = false,
        val createdAtMs: Long = 0L,
        val sourceInstanceLocator: String? = null,
    )

    /**
     * The session request a current intent was prepared from: [deleted] when it re-imports a
     * deleted card, [explicitLocalCandidate] when its source is the owned device's local copy.
     */
    data class SourceHint(
        val request: RecordingSessionRequest,
        val deleted: Boolean,
        val explicitLocalCandidate: Boolean,
        val sourceInstanceLocator: String?,
    )

    private val lock = Any()
    private val gson = Gson()

    private fun file(context: Context) = File(context.applicationContext.filesDir, "mr20_explicit_reimports.json")

    private fun read(context: Context): List<Intent> = synchronized(lock) {
        val file = file(context)
        if (!file.isFile) return emptyList()
        runCatching {
            gson.fromJson<List<Intent>>(file.readText(), object : TypeToken<List<Intent>>() {}.type)
        }.getOrNull().orEmpty()
    }

    private fun update(context: Context, transform: (List<Intent>) -> List<Intent>) = synchronized(lock) {
        val file = file(context)
        val next = transform(read(context))
        val temp = File(file.path + ".tmp")
        temp.writeText(gson.toJson(next))
        check(temp.renameTo(file)) { "Explicit reimport store not written" }
    }

    /** The newest intent of [owner] for [key] that has not been cancelled. */
    private fun current(context: Context, owner: String, key: String): Intent? =
        read(context).filter { it.owner == owner && it.key == key && !it.cancelled }
            .maxByOrNull { it.createdAtMs }

    /** The request id of a manual re-import of [key] in [selection]. */
    fun requestID(selection: String, key: String): String =
        UUID.nameUUIDFromBytes("manual-reimport|${selection.lowercase()}|$key".toByteArray(Charsets.UTF_8)).toString()

    /**
     * Takes the re-imports of [ownerFingerprint]'s long-recording reviews into the store: every
     * device source of a live review whose session names a re-import request gets an intent for
     * that request (only [deviceFileKey]'s when given).
     */
    fun prepare(context: Context, ownerFingerprint: String, deviceFileKey: String? = null) {
        val now = System.currentTimeMillis()
        val prepared = LongRecordingReviews.ledger(context).entries(ownerFingerprint)
            .filter { !it.discarded && !it.retired }
            .flatMap { entry ->
                val request = entry.sessionRequestJson
                    ?.let { runCatching { gson.fromJson(it, RecordingSessionRequest::class.java) }.getOrNull() }
                    ?: return@flatMap emptyList()
                val requestId = request.reimportRequestId ?: return@flatMap emptyList()
                val sources = entry.deviceSources?.map { it.deviceFileKey to it.proofId }
                    ?: entry.deviceFileKeys.map { it to null }
                sources.filter { deviceFileKey == null || it.first == deviceFileKey }
                    .map { (key, proof) ->
                        Intent(
                            ownerFingerprint, key, requestId, proof, request,
                            createdAtMs = now,
                            sourceInstanceLocator = entry.sourceInstanceLocator,
                        )
                    }
            }
        if (prepared.isEmpty()) return
        update(context) { intents ->
            // An intent already held for the same request keeps its received proof and age.
            intents + prepared.filter { fresh ->
                intents.none { it.owner == fresh.owner && it.key == fresh.key && it.requestId == fresh.requestId }
            }
        }
    }

    fun prepareAfterReceive(context: Context, ownerFingerprint: String) = prepare(context, ownerFingerprint)

    fun hasCurrentIntent(context: Context, ownerFingerprint: String, deviceFileKey: String): Boolean =
        current(context, ownerFingerprint, deviceFileKey) != null

    fun ownsCurrentIntent(
        activity: Context,
        ownerFingerprint: String,
        deviceFileKey: String,
        reimportRequestId: String,
    ): Boolean = current(activity, ownerFingerprint, deviceFileKey)?.requestId == reimportRequestId

    /** True when the current intent of [key] belongs to [requestId] and holds the proof [proofId]. */
    fun ownsProofForReview(
        context: Context,
        owner: String,
        requestId: String,
        key: String,
        proofId: String,
    ): Boolean = current(context, owner, key)?.let { it.requestId == requestId && it.proof == proofId } == true

    fun managesReceivedProof(context: Context, ownerFingerprint: String, proofId: String): Boolean =
        read(context).any { it.owner == ownerFingerprint && it.proof == proofId && !it.cancelled }

    fun sourceHint(context: Context, owner: String, key: String): SourceHint? =
        current(context, owner, key)?.let { intent ->
            intent.request?.let {
                SourceHint(it, it.sourceCardId != null, it.sourceReference == "owned_device", intent.sourceInstanceLocator)
            }
        }

    /** The request id of [deviceFileKey]'s current intent when [task] received it as a manual selection. */
    fun requestForSelection(
        context: Context,
        ownerFingerprint: String,
        task: ImportTask,
        deviceFileKey: String,
    ): String? {
        task.files.singleOrNull { it.key(task.deviceMac) == deviceFileKey }?.manualSelectionId ?: return null
        return current(context, ownerFingerprint, deviceFileKey)?.requestId
    }

    /** Binds the received copy's proof to the intent of the request it was received for. */
    fun received(context: Context, proof: DeviceImportProof, task: ImportTask) {
        val requestId = proof.explicitReimportRequestId ?: return
        if (task.deviceType != proof.target.deviceType) return
        update(context) { intents ->
            intents.map {
                if (it.owner == proof.ownerFingerprint && it.key == proof.target.deviceFileKey &&
                    it.requestId == requestId && !it.cancelled
                ) it.copy(proof = proof.id) else it
            }
        }
    }

    /** The import proofs held by the current intents of [session]'s re-import request. */
    suspend fun reviewProofs(
        context: Context,
        owner: String,
        session: RecordingSessionRequest,
    ): List<DeviceImportProof> {
        val requestId = session.reimportRequestId ?: return emptyList()
        val held = session.segments.mapNotNull { segment ->
            current(context, owner, segment.deviceFileKey)?.takeIf { it.requestId == requestId }?.proof
        }.toSet()
        if (held.isEmpty()) return emptyList()
        return FileSyncCoordinator.getInstance(context).deletionCoordinator.persistence.proofs(owner)
            .filter { it.id in held }
    }

    /**
     * The upload scope the server locked for an approved re-import: the request's identity with the
     * instance and confirmation hash named in the lock response; null without both.
     */
    fun lockedUploadContext(
        context: Context,
        owner: String,
        session: RecordingSessionRequest,
        locked: HttpException?,
    ): RecordingReimportContext? {
        val requestId = session.reimportRequestId ?: return null
        val sourceCardId = session.sourceCardId ?: return null
        if (session.segments.none { current(context, owner, it.deviceFileKey)?.requestId == requestId }) return null
        val details = locked?.response()?.errorBody()?.source()?.peek()?.readUtf8()?.let {
            runCatching {
                JsonParser.parseString(it).asJsonObject.getAsJsonObject("error").getAsJsonObject("details")
            }.getOrNull()
        } ?: return null
        val instance = details.get("instance_locator")?.takeUnless { it.isJsonNull }?.asString ?: return null
        val hash = details.get("confirmation_manifest_hash")?.takeUnless { it.isJsonNull }?.asString ?: return null
        return RecordingReimportContext(
            requestId = requestId,
            sourceCardId = sourceCardId,
            scope = session.reimportScope ?: "whole_session",
            instanceLocator = instance,
            confirmationManifestHash = hash,
            sourceReference = session.sourceReference,
            sourceLocator = session.sourceLocator,
        )
    }

    /**
     * A card whose device file is held by a current intent keeps its local source for the
     * re-import: the row is only marked deleted with its session card. False when no intent holds it.
     */
    suspend fun discardLocalSource(context: Context, card: CardFileInfoEntity): Boolean {
        val owner = card.ownerFingerprint ?: return false
        val key = card.deviceFileKey ?: return false
        current(context, owner, key) ?: return false
        val dao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
        val row = dao.queryByDeviceFileKey(key) ?: return false
        if (row.ownerFingerprint != owner || row.audioFilePath != card.audioFilePath) return false
        row.status = 10
        row.failureReason = "SESSION_CARD_DELETED"
        dao.update(row)
        return true
    }

    /** Drops the cancelled intents of [address] and the session payloads of the rest. */
    fun minimizeDeletedBeforeCleanup(appContext: Context, address: String, previousUserId: String?) {
        update(appContext) { intents ->
            intents.filterNot { it.owner == address && it.cancelled }
                .map { if (it.owner == address) it.copy(request = null) else it }
        }
    }

    fun cancellationIdentity(
        context: Context,
        owner: String,
        request: RecordingSessionRequest,
    ): RecordingReimportDeletionLocator = RecordingReimportDeletionLocator(
        reimportRequestId = requireNotNull(request.reimportRequestId),
        sourceCardId = requireNotNull(request.sourceCardId),
        reimportScope = request.reimportScope ?: "whole_session",
        sourceReference = request.sourceReference,
        sourceLocator = request.sourceLocator,
    )

    /** Cancels the intents of [request] for the given keys, each named with its proof and receive request. */
    fun ensureCancellation(
        context: Context,
        owner: String,
        request: RecordingSessionRequest,
        targets: Map<String, Pair<String, String>>,
    ) {
        update(context) { intents ->
            intents.map { intent ->
                val target = targets[intent.key]
                if (intent.owner == owner && target != null && intent.requestId == target.second &&
                    (intent.proof == null || intent.proof == target.first)
                ) intent.copy(cancelled = true) else intent
            }
        }
    }

    fun hasPendingCancellation(context: Context, owner: String, request: RecordingSessionRequest): Boolean =
        PendingReimportDeletionOutbox.pending(context, owner).any {
            it.locator.reimportRequestId == request.reimportRequestId &&
                it.locator.sourceCardId == request.sourceCardId
        }

    /** Settled once every intent of the request is cancelled and the server cancellation is sent. */
    fun cancellationSettled(context: Context, owner: String, request: RecordingSessionRequest): Boolean {
        val own = read(context).filter { it.owner == owner && it.requestId == request.reimportRequestId }
        return own.isNotEmpty() && own.all { it.cancelled } && !hasPendingCancellation(context, owner, request)
    }

    fun abandonCancellation(context: Context, owner: String, request: RecordingSessionRequest) {
        PendingReimportDeletionOutbox.complete(context, owner, cancellationIdentity(context, owner, request))
    }

    suspend fun flushCancellations(context: Context, owner: String) {
        PendingReimportDeletionOutbox.flush(context, owner)
    }
}
