/*
 * Keeps a JSON list, per owner and card, linking uploaded recording segments to device import
 * proofs, so that a card's source files can later be turned back into verified proofs. remember,
 * rememberPlayback and rememberAccepted add references. releaseCard marks a card's references
 * released and appends a sequence -1 marker, after which nothing more is remembered for that card.
 * Released paths form a cleanup queue that pendingCleanup reads and cleanupFinished clears. Every
 * read-modify-write of the file runs under one lock, and resolve and rememberAccepted also require
 * the epoch token and the current account to match.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import java.io.File
import kotlin.text.Charsets

internal object Mr20SourceRecovery {
    // A ref with sequence -1 marks a card that has been released.
    private data class Ref(
        val owner: String,
        val card: String,
        val key: String,
        val sequence: Int,
        val proof: String,
        val path: String,
        val released: Boolean = false,
        val playbackOnly: Boolean = false
    )
    private val lock = Any()
    private val gson = Gson()
    private fun file(context: Context) = AtomicFile(File(context.filesDir, "recording-source-recovery-v1.json"))
    /**
     * A missing file yields an empty list; the check includes the ".bak" sibling because
     * AtomicFile's openRead restores from that backup when it is present.
     */
    private fun read(context: Context) = file(context).let { if (it.baseFile.exists() || File(it.baseFile.path + ".bak").exists()) it.openRead().use { s -> gson.fromJson(s.reader(Charsets.UTF_8), Array<Ref>::class.java).toList() } else emptyList() }
    /**
     * failWrite drops the partial write, so the previous list stays on disk before the error is
     * rethrown.
     */
    private fun write(context: Context, refs: List<Ref>) { val store = file(context); val stream = store.startWrite(); try { stream.write(gson.toJson(refs).toByteArray(Charsets.UTF_8)); store.finishWrite(stream) } catch (error: Exception) { store.failWrite(stream); throw error } }
    fun remember(context: Context, owner: String, request: RecordingSessionRequest, proofs: List<DeviceImportProof>, verifiedAcceptedCard: Boolean = false): Unit = synchronized(lock) {
        // Only rememberAccepted passes verifiedAcceptedCard as true, which lets "owned_device"
        // requests through.
        if (request.sourceReference == "owned_device" && !verifiedAcceptedCard) return
        val card = requireNotNull(request.sourceCardId)
        // A released-card marker blocks this card for this owner for good, until clearOwner
        // removes it.
        if (read(context).any { it.owner == owner && it.card == card && it.sequence == -1 }) return
        // single throws if zero or several proofs match a segment's key and owner, so nothing is
        // written.
        val refs = request.segments.filter { it.state == "uploaded" }.map { segment ->
            val proof = proofs.single { it.target.deviceFileKey == segment.deviceFileKey && it.ownerFingerprint == owner }
            Ref(owner, card, segment.deviceFileKey, segment.sequence, proof.id, proof.localPath)
        }
        // New refs replace stored ones with the same owner, card and key; for example,
        // re-remembering key "k" at sequence 3 drops the old "k" entry at sequence 2.
        write(context, read(context).filterNot { old -> refs.any { it.owner == old.owner && it.card == old.card && it.key == old.key } } + refs)
    }
    fun rememberPlayback(context: Context, owner: String, card: String, request: RecordingSessionRequest, proofs: List<DeviceImportProof>): Unit = synchronized(lock) {
        if (request.sourceReference == "owned_device") return
        if (read(context).any { it.owner == owner && it.card == card && it.sequence == -1 }) return
        // Each proof must match exactly one segment by device file key; these refs are flagged
        // playbackOnly.
        val refs = proofs.map { proof -> val segment = request.segments.single { it.deviceFileKey == proof.target.deviceFileKey }; Ref(owner, card, segment.deviceFileKey, segment.sequence, proof.id, proof.localPath, playbackOnly = true) }
        write(context, read(context).filterNot { old -> refs.any { it.owner == old.owner && it.card == old.card && it.key == old.key } } + refs)
    }
    /**
     * Removes only playbackOnly refs whose proof id is in proofIds, leaving remembered uploads for
     * the same card.
     */
    fun forgetTentativeImportReferences(context: Context, owner: String, correlation: String?, proofIds: Set<String>) = synchronized(lock) { write(context, read(context).filterNot { it.owner == owner && it.card == correlation && it.playbackOnly && it.proof in proofIds }) }
    fun hasPlaybackRemainder(context: Context, owner: String, card: String) = synchronized(lock) { read(context).any { it.owner == owner && it.card == card && !it.released && it.playbackOnly } }
    suspend fun rememberAccepted(context: Context, epoch: AccountEpochToken, request: RecordingSessionRequest, card: String) {
        // Nothing is stored when the token is stale or when card is already the request's own
        // source card.
        if (!AccountEpochGates.get(context).isTokenValid(epoch) || card == request.sourceCardId) return
        val coordinator = com.bravavio.aiows.android.box.filesync.FileSyncCoordinator.getInstance(context).deletionCoordinator
        val account = coordinator.currentAccount() ?: return
        if (account.ownerFingerprint != epoch.ownerFingerprint || account.generation != epoch.generation) return
        val persistence = coordinator.persistence
        val proofs = persistence.proofs(epoch.ownerFingerprint)
        // For each uploaded segment, the newest committed proof that passes the filters and
        // verifies is chosen; if any segment has none, the non-local return leaves the whole
        // request unrecorded.
        val refs = request.segments.filter { it.state == "uploaded" }.map { segment ->
            proofs.filter { it.sourceProofId == null && Mr20ExplicitReimports.ownsProofForReview(context, epoch.ownerFingerprint, requireNotNull(request.reimportRequestId), it.target.deviceFileKey, it.id) && it.target.deviceFileKey == segment.deviceFileKey && it.copySizeBytes == segment.fileSize }
                .sortedByDescending { it.committedAtMillis }.firstOrNull { coordinator.verifies(it, account) } ?: return
        }
        // The request is re-keyed to card and remembered through commitIfCurrent with the same
        // token.
        AccountEpochGates.get(context).commitIfCurrent(epoch) { remember(context, epoch.ownerFingerprint, request.copy(sourceCardId = card), refs, true) }
    }
    fun retains(context: Context, owner: String, path: String) = synchronized(lock) { read(context).any { it.owner == owner && it.path == path && !it.released } }
    /**
     * Every ref of the card becomes released, older -1 markers give way to one fresh marker, and
     * the non-blank paths of the refs matched before the write are returned for cleanup.
     */
    fun releaseCard(context: Context, owner: String, card: String): List<String> = synchronized(lock) { val all = read(context); val released = all.filter { it.owner == owner && it.card == card }; write(context, all.filterNot { it.owner == owner && it.card == card && it.sequence == -1 }.map { if (it in released) it.copy(released = true) else it } + Ref(owner, card, "", -1, "", "", true)); released.map { it.path }.filter { it.isNotBlank() } }
    fun queueCleanup(context: Context, owner: String, card: String, paths: List<String>) = synchronized(lock) {
        val all = read(context)
        // Paths already released for this owner are skipped, so repeated calls do not queue
        // duplicates; queued entries use sequence 0.
        val new = paths.distinct().filter { path -> all.none { it.owner == owner && it.path == path && it.released } }.map { Ref(owner, card, "", 0, "", it, true) }
        write(context, all + new)
    }
    fun pendingCleanup(context: Context, owner: String) = synchronized(lock) { read(context).filter { it.owner == owner && it.released && it.path.isNotBlank() }.map { it.path }.distinct() }
    /**
     * Removes every released entry for the path, including those left by releaseCard.
     */
    fun cleanupFinished(context: Context, owner: String, path: String) = synchronized(lock) { write(context, read(context).filterNot { it.owner == owner && it.path == path && it.released }) }
    suspend fun resolve(context: Context, card: String, epoch: AccountEpochToken): List<DeviceImportProof> {
        val gate = AccountEpochGates.get(context)
        if (!gate.isTokenValid(epoch)) return emptyList()
        // Sorting by sequence returns proofs in segment order.
        val refs = synchronized(lock) { read(context).filter { it.owner == epoch.ownerFingerprint && it.card == card && !it.released }.sortedBy { it.sequence } }
        if (refs.isEmpty()) return emptyList()
        val coordinator = com.bravavio.aiows.android.box.filesync.FileSyncCoordinator.getInstance(context).deletionCoordinator
        val account = coordinator.currentAccount() ?: return emptyList()
        if (account.ownerFingerprint != epoch.ownerFingerprint || account.generation != epoch.generation) return emptyList()
        // The token is checked again after the proof lookups, and a stale token yields an empty
        // list.
        return refs.map { ref ->
            val proof = coordinator.persistence.proof(ref.proof, ref.owner)
            // One missing or mismatched proof empties the whole result instead of returning a
            // partial card.
            if (proof == null || proof.target.deviceFileKey != ref.key || proof.localPath != ref.path || !coordinator.verifies(proof, account)) return emptyList()
            proof
        }.takeIf { AccountEpochGates.get(context).isTokenValid(epoch) }.orEmpty()
    }
    /**
     * Valid only while the token holds, an unreleased ref names this proof and path, and the file
     * on disk has the proof's recorded size.
     */
    fun current(context: Context, card: String, epoch: AccountEpochToken, proof: DeviceImportProof) = AccountEpochGates.get(context).isTokenValid(epoch) && synchronized(lock) { read(context).any { it.owner == epoch.ownerFingerprint && it.card == card && !it.released && it.proof == proof.id && it.path == proof.localPath } } && File(proof.localPath).let { it.isFile && it.length() == proof.copySizeBytes }
    /**
     * Drops every entry of the owner, including released-card markers and queued cleanup paths.
     */
    fun clearOwner(context: Context, owner: String) = synchronized(lock) { write(context, read(context).filterNot { it.owner == owner }) }
}
