/*
 * Keeps a file-backed queue of discard work for reimported recordings and works through it. Each
 * Work is keyed by owner, review key and lifecycle. enqueue collects the import proofs for a
 * review's uploaded segments, saves the work inside an account-epoch commit, marks those proofs
 * retired and queues server-side deletion. drain then walks the current account's pending work. It
 * settles cancellation, discards the review entry and deletes phone audio behind the
 * import-ownership barrier when nothing else references it, then rewrites or drops the record.
 * Every read-modify-write of the JSON file happens under one shared lock.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewEntry
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

object PendingReimportDiscards {
    /**
     * One phone audio file to delete, pinned by device file key, canonical path, proof id, size
     * and hash. rowId is kept only when the card file row belongs to the same owner, points at the
     * same canonical path, and this proof is the latest for the key. Minimal entries blank every
     * field except proofId.
     */
    data class Target(
        val key: String,
        val path: String,
        val proofId: String,
        val size: Long,
        val sha256: String,
        val rowId: Long?,
        val receiveRequestId: String? = null,
    )

    /**
     * Identity is the triple owner, reviewKey and lifecycle; update matches on exactly these
     * three. manifest is the serialized session request that drain parses back. localDone records
     * that the phone-side deletions finished. minimalDeletion sends drain down the proof-only
     * path.
     */
    data class Work(
        val owner: String,
        val reviewKey: String,
        val lifecycle: Long,
        val manifest: String,
        val targets: List<Target>,
        val localDone: Boolean = false,
        val minimalDeletion: Boolean = false,
    )

    private val gson = Gson()
    private val lock = Any()
    /**
     * The file name is fixed under filesDir, so every call reads and writes the same store.
     * AtomicFile keeps a .bak copy while a write is in progress.
     */
    private fun file(context: Context) = AtomicFile(File(context.filesDir, "recording-pending-discards-v1.json"))
    private fun read(context: Context): List<Work> {
        /**
         * Both the base file and the .bak are checked because AtomicFile.openRead falls back to
         * the backup. Only when neither exists is an empty list returned instead of opening.
         */
        val file = file(context); if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return emptyList()
        return file.openRead().use { gson.fromJson(InputStreamReader(it, Charsets.UTF_8), Array<Work>::class.java).toList() }
    }
    /**
     * The whole list is rewritten on each call. If serialization or writing throws, failWrite
     * rolls the file back to its previous contents and the exception propagates.
     */
    private fun write(context: Context, values: List<Work>) { val file = file(context); val out = file.startWrite(); try { out.write(gson.toJson(values).toByteArray(Charsets.UTF_8)); file.finishWrite(out) } catch (e: Exception) { file.failWrite(out); throw e } }

    /**
     * Returns a snapshot read under the lock; later writes do not change the returned list.
     */
    fun pending(context: Context, owner: String) = synchronized(lock) { read(context).filter { it.owner == owner } }
    fun declared(context: Context, owner: String, reviewKey: String) = synchronized(lock) { read(context).any { it.owner == owner && it.reviewKey == reviewKey } }
    /**
     * Drops the record with the same triple and appends next when it is non-null, so passing null
     * deletes the record. A replaced record moves to the end of the list.
     */
    private fun update(context: Context, work: Work, next: Work?) = synchronized(lock) {
        write(context, read(context).filterNot { it.owner == work.owner && it.reviewKey == work.reviewKey && it.lifecycle == work.lifecycle } + listOfNotNull(next))
    }

    /**
     * Skips the write if any work for this owner already targets the proof. Otherwise it adds a
     * minimal record keyed "retired-proof:" plus the id, with lifecycle 0 and blank target fields.
     */
    fun enqueueRetiredProof(context: Context, owner: String, proofId: String) = synchronized(lock) {
        val values = read(context)
        if (values.none { work -> work.owner == owner && work.targets.any { it.proofId == proofId } }) {
            write(context, values + Work(owner, "retired-proof:$proofId", 0L, "", listOf(Target("", "", proofId, 0, "", null)), minimalDeletion = true))
        }
    }

    /**
     * Requires the entry's owner to match a still-valid epoch token, a stored session manifest,
     * and a reimport request id. If work with the same key and lifecycle already exists, the
     * retirement marks and outbox deletion are repeated and the existing work is returned without
     * reading proofs again.
     */
    suspend fun enqueue(context: Context, epoch: AccountEpochToken, entry: LongRecordingReviewEntry): Work {
        check(entry.owner == epoch.ownerFingerprint && AccountEpochGates.get(context).isTokenValid(epoch))
        val manifest = requireNotNull(entry.sessionRequestJson)
        val request = gson.fromJson(manifest, RecordingSessionRequest::class.java)
        check(request.reimportRequestId != null)
        pending(context, entry.owner).singleOrNull { it.reviewKey == entry.key && it.lifecycle == entry.lifecycle }?.let {
            RetiredReimportProofs.mark(context, entry.owner, it.targets.map { target -> target.proofId })
            RetiredReimportProofs.markBindings(
                context, entry.owner, it.targets.mapNotNull { target -> target.receiveRequestId }.toSet(),
                request.segments.map { segment -> segment.deviceFileKey },
            )
            PendingReimportDeletionOutbox.enqueue(
                context, entry.owner, ApiClient.BASE_URL,
                Mr20ExplicitReimports.cancellationIdentity(context, entry.owner, request), entry.cardId,
            )
            return it
        }
        val database = HeraLedgerDatabase.getInstance(context)
        val persistence = RoomDeviceDeletionPersistence(database)
        val proofs = persistence.proofs(entry.owner)
        // Only segments in state "uploaded" become targets. The source path comes first from the
        // entry's device source for the key, then from a card file row owned by the same owner. If
        // neither is found, enqueue fails with IOException.
        val targets = request.segments.filter { it.state == "uploaded" }.map { segment ->
            val info = database.cardFileInfoEntityDao().queryByDeviceFileKey(segment.deviceFileKey)
            val sourcePath = entry.deviceSources.orEmpty().singleOrNull { it.deviceFileKey == segment.deviceFileKey }?.path
                ?: info?.takeIf { it.ownerFingerprint == entry.owner }?.audioFilePath
                ?: throw IOException("Original pending audio identity unavailable")
            // Canonicalized so the equality checks against proof.localPath compare the same form
            // of the path.
            val path = File(sourcePath).canonicalPath
            // A candidate proof has no sourceProofId and the same key, path, size and validity. It
            // also needs one of two things: the reimport registry must own it for this review, or
            // preparation must not be tracked and the proof's explicit reimport id must equal the
            // request's. The newest committedAtMillis wins; if none qualify, enqueue throws.
            val proof = proofs.filter {
                it.sourceProofId == null &&
                    (
                        Mr20ExplicitReimports.ownsProofForReview(
                            context,
                            entry.owner,
                            requireNotNull(request.reimportRequestId),
                            segment.deviceFileKey,
                            it.id,
                        ) ||
                            !(entry.reimportPreparationTracked == true || it.explicitReimportRequestId != request.reimportRequestId)
                        ) &&
                    it.target.deviceFileKey == segment.deviceFileKey &&
                    it.localPath == path &&
                    it.copySizeBytes == segment.fileSize &&
                    it.isValid()
            }.maxByOrNull { it.committedAtMillis }
                ?: throw IOException("Original pending audio proof unavailable")
            // Used only to decide rowId: the row is tied only when the chosen proof is also the
            // latest recorded proof for the key.
            val latest = persistence.latestProof(entry.owner, 3, segment.deviceFileKey)
            Target(
                segment.deviceFileKey, path, proof.id, proof.copySizeBytes, proof.sha256,
                info?.id?.takeIf {
                    info.ownerFingerprint == entry.owner &&
                        sameCanonicalAudioPath(info.audioFilePath, path) &&
                        latest?.id == proof.id
                },
                proof.explicitReimportRequestId,
            )
        }
        // A request with no uploaded segments cannot be enqueued.
        check(targets.isNotEmpty())
        val work = Work(
            entry.owner, entry.key, entry.lifecycle,
            gson.toJson(request),
            targets,
        )
        // The block runs only if the epoch is still current, and the outer check throws otherwise.
        // The duplicate check is repeated under the lock because the earlier pending lookup ran
        // without it.
        check(AccountEpochGates.get(context).commitIfCurrent(epoch) {
            synchronized(lock) {
                val existing = read(context)
                check(existing.none { it.owner == work.owner && it.reviewKey == work.reviewKey && it.lifecycle == work.lifecycle })
                write(context, existing + work)
            }
            RetiredReimportProofs.mark(context, entry.owner, targets.map { it.proofId })
            RetiredReimportProofs.markBindings(
                context,
                entry.owner,
                targets.mapNotNull { it.receiveRequestId }.toSet(),
                request.segments.map { it.deviceFileKey },
            )
            PendingReimportDeletionOutbox.enqueue(
                context,
                entry.owner,
                ApiClient.BASE_URL,
                Mr20ExplicitReimports.cancellationIdentity(context, entry.owner, request),
                entry.cardId,
            )
        })
        return work
    }

    /**
     * A missing review entry counts as a match. Otherwise the manifest strings must be equal and
     * either the lifecycles are equal or the entry is discarded at a later lifecycle. For example,
     * work at lifecycle 4 matches a discarded entry at lifecycle 5 but not an active one.
     */
    private fun matches(entry: LongRecordingReviewEntry?, work: Work) = entry == null ||
        entry.sessionRequestJson == work.manifest &&
        (entry.lifecycle == work.lifecycle || entry.discarded && entry.lifecycle > work.lifecycle)

    /**
     * The request is serialized again and compared as a string with stored manifests, so a match
     * depends on Gson producing the same JSON. With no matching work the answer is true; otherwise
     * the review must be gone or discarded.
     */
    fun cancellationCurrent(context: Context, owner: String, request: RecordingSessionRequest): Boolean {
        val manifest = gson.toJson(
            request
        )
        val work = pending(context, owner).singleOrNull { it.manifest == manifest } ?: return true
        val entry = LongRecordingReviews.ledger(context).entries(owner)
            .firstOrNull { it.key == work.reviewKey }
        return matches(entry, work) && (entry == null || entry.discarded)
    }

    /**
     * Runs action while holding the import repository's ownership mutex, so import state cannot
     * change during the unlink. It returns blocked when an unfinished task in the same epoch
     * generation still has one of the keys waiting, importing, failed or of unknown outcome, or
     * when quarantine is active. An invalid epoch throws.
     */
    suspend fun <T> withUnlinkBarrier(
        context: Context,
        epoch: AccountEpochToken,
        keys: Set<String>,
        blocked: T,
        action: suspend () -> T,
    ): T {
        val repository = FileSyncCoordinator.getInstance(context).importTaskRepository
        repository.ownershipMutex.withLock {
            check(AccountEpochGates.get(context).isTokenValid(epoch))
            val envelope = repository.snapshot()
            // an unfinished import of one of the keys still needs the file
            val active = envelope?.takeIf { it.accountEpoch == epoch.generation }?.task?.let { task ->
                task.phase != ImportTaskPhase.COMPLETED && task.files.any { file ->
                    file.key(task.deviceMac) in keys && file.state in setOf(
                        ImportFileState.WAITING,
                        ImportFileState.IMPORTING,
                        ImportFileState.FAILED,
                        ImportFileState.OUTCOME_UNKNOWN,
                    )
                }
            } == true
            if (active) return blocked
            if (repository.quarantineActive()) return blocked
            return action()
        }
    }

    /**
     * Returns true when work remains or cannot be processed now. That includes the case where the
     * deletion coordinator has no current account or a different one from the token.
     */
    suspend fun drain(context: Context, epoch: AccountEpochToken): Boolean {
        var remaining = false
        val database = HeraLedgerDatabase.getInstance(context)
        val persistence = RoomDeviceDeletionPersistence(database)
        val deletion = FileSyncCoordinator.getInstance(context).deletionCoordinator
        val currentAccount = deletion.currentAccount() ?: return true
        if (
            currentAccount.ownerFingerprint != epoch.ownerFingerprint ||
            currentAccount.generation != epoch.generation
        ) return true
        for (work in pending(context, epoch.ownerFingerprint)) {
            // Checked before each record so a drain stops by throwing once the epoch changes.
            check(AccountEpochGates.get(context).isTokenValid(epoch))
            // Minimal records carry only proof ids. A missing proof keeps the record pending. A
            // target whose path now belongs to a newer proof, is used by a non-discarded review,
            // or is retained by source recovery is skipped without clearing complete.
            if (work.minimalDeletion) {
                var complete = true
                work.targets.forEach { target ->
                    val proof = persistence.proof(target.proofId, work.owner)
                        ?: run { complete = false; return@forEach }
                    check(AccountEpochGates.get(context).isTokenValid(epoch))
                    val current = persistence.latestProof(work.owner, 3, proof.target.deviceFileKey)
                    // the file at this path now belongs to a newer proof
                    if (current?.id != proof.id && current?.localPath == proof.localPath) {
                        return@forEach
                    }
                    if (
                        LongRecordingReviews.ledger(context).entries(work.owner)
                            .any { entry ->
                                !entry.discarded &&
                                    (
                                        entry.localPath == proof.localPath ||
                                            entry.deviceSources.orEmpty().any {
                                                it.path == proof.localPath
                                            }
                                    )
                            } ||
                        Mr20SourceRecovery.retains(context, work.owner, proof.localPath)
                    ) return@forEach
                    // A blocked barrier returns false, which keeps the record for a later drain.
                    complete = withUnlinkBarrier(
                        context,
                        epoch,
                        setOf(proof.target.deviceFileKey),
                        false,
                    ) {
                        deletePhoneAudio(
                            File(proof.localPath),
                            deletion,
                            proof,
                            currentAccount,
                        )
                    } == true && complete
                }
                if (complete) update(context, work, null) else remaining = true
                continue
            }
            // Retirement is re-marked on every pass.
            RetiredReimportProofs.mark(context, work.owner, work.targets.map { it.proofId })
            val request = gson.fromJson(work.manifest, RecordingSessionRequest::class.java)
            val ledger = LongRecordingReviews.ledger(context)
            val entry = ledger.entries(work.owner).firstOrNull { it.key == work.reviewKey }
            // The review moved on to a different manifest or lifecycle, so the cancellation is
            // abandoned and the record dropped without deleting local audio.
            if (!matches(entry, work)) {
                Mr20ExplicitReimports.abandonCancellation(context, work.owner, request)
                update(context, work, null)
                continue
            }
            // The server deletion is queued again until the cancellation is settled.
            if (!Mr20ExplicitReimports.cancellationSettled(context, work.owner, request)) {
                PendingReimportDeletionOutbox.enqueue(
                    context,
                    work.owner,
                    ApiClient.BASE_URL,
                    Mr20ExplicitReimports.cancellationIdentity(context, work.owner, request),
                    entry?.cardId,
                )
            }
            // Maps each key to its proof id and receive request id, falling back to the proof's
            // explicit reimport id. If both are null, requireNotNull throws.
            Mr20ExplicitReimports.ensureCancellation(
                context,
                work.owner,
                request,
                work.targets.associate {
                    it.key to (
                        it.proofId to requireNotNull(
                            it.receiveRequestId
                                ?: persistence.proof(it.proofId, work.owner)?.explicitReimportRequestId
                        )
                        )
                },
            )
            // The active review entry is discarded only through an epoch commit, and listeners are
            // notified afterwards.
            if (entry != null && !entry.discarded) {
                check(
                    AccountEpochGates.get(context).commitIfCurrent(epoch) { ledger.discardLocalKey(entry.owner, entry.key) }
                )
                LongRecordingReviews.changed(context, entry.cardId)
            }
            // Phone deletions run only until localDone is saved. A target whose proof no longer
            // matches the recorded key, path, size and hash is left pending.
            var done = work.localDone
            if (!done) {
                done = true
                for (target in work.targets) {
                check(AccountEpochGates.get(context).isTokenValid(epoch))
                val proof = persistence.proof(target.proofId, work.owner)?.takeIf {
                    it.target.deviceFileKey == target.key && it.localPath == target.path &&
                        it.copySizeBytes == target.size && it.sha256 == target.sha256
                }
                if (proof == null) {
                    remaining = true
                    done = false
                    continue
                }
                // Entries that are discarded and have no card are not counted as references.
                val references = ledger.entries(work.owner)
                    .filterNot { it.discarded && it.cardId == null }
                // audio still used by source recovery or another review stays on the phone
                val referenced = Mr20SourceRecovery.retains(
                    context,
                    work.owner,
                    target.path,
                ) || references.any { reference ->
                    sameCanonicalAudioPath(reference.localPath, target.path) ||
                        reference.deviceSources.orEmpty().any { sameCanonicalAudioPath(it.path, target.path) }
                }
                // The latest proof is read again inside the barrier, so a file taken over by a
                // newer proof is not deleted. Deletion needs that proof to be this one or absent,
                // and the path to be unreferenced.
                if (withUnlinkBarrier(
                        context,
                        epoch,
                        setOf(target.key),
                        false,
                    ) {
                        val current = persistence.latestProof(
                            work.owner,
                            3,
                            proof.target.deviceFileKey,
                        )
                        if ((current == null || current.id == proof.id) && !referenced) {
                            deletePhoneAudio(File(target.path), deletion, proof, currentAccount)
                        } else {
                            false
                        }
                    } != true) {
                    done = false
                    remaining = true
                }
            }
            // Saves the local result under the same identity so the next pass skips finished
            // deletions.
            update(context, work, work.copy(localDone = done))
            }
            // The record is removed only after local deletion is done and no cancellation is
            // pending; otherwise it waits for another drain.
            if (done && !Mr20ExplicitReimports.hasPendingCancellation(context, work.owner, request)) update(context, work, null)
        }
        return remaining
    }

    /**
     * A file that is already absent counts as deleted. Removal runs only after the coordinator
     * inspects the file and answers Removable; a Missing answer also counts as success, and any
     * other answer returns false.
     */
    private suspend fun deletePhoneAudio(
        file: File,
        deletion: DeviceDeletionCoordinator,
        proof: DeviceImportProof,
        account: DeviceDeletionAccount,
    ): Boolean {
        if (!file.exists()) return true
        val preInspect = deletion.inspectPhoneAudioForDeletion(file, proof.id, account)
        if (preInspect is PhoneAudioRemovalInspection.Missing) return true
        if (preInspect !is PhoneAudioRemovalInspection.Removable) return false
        return deletion.executeApprovedPhoneAudioRemoval(file.canonicalPath, proof.id, account)
    }

    /**
     * Reduces this owner's records to proof ids with minimalDeletion set, and drops records whose
     * local deletion already finished. Other owners' records are left untouched.
     */
    fun minimizeDeleted(context: Context, owner: String) = synchronized(lock) {
        write(
            context,
            read(context).map { work ->
                if (work.owner != owner) work else work.copy(
                    manifest = "",
                    targets = work.targets.map {
                        Target("", "", it.proofId, 0, "", null)
                    },
                    minimalDeletion = true,
                )
            }.filterNot { it.owner == owner && it.localDone },
        )
    }

    /**
     * Removes every record for the owner, whatever its state.
     */
    fun clearOwner(context: Context, owner: String) = synchronized(lock) {
        write(context, read(context).filter { it.owner != owner })
    }
}
