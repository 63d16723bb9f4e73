package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.DeviceBindingPhase
import com.bravavio.aiows.android.box.device.DeviceBindingProcessor
import com.bravavio.aiows.android.box.device.DeviceRecordingRetentionStore
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.db.entity.DeviceSourceCardEntity
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the device-file deletion tasks of the signed-in account: the card gates (trash, restore,
 * purge) that must settle against queued deletions, the persisted task list
 * ([DeviceDeletionRepository]) and the wake-ups of the deletion runner.
 */
internal class DeviceDeletionCoordinator(context: Context) {
    val context: Context = context.applicationContext
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Raised when the task store could not be written; screens show a storage warning. */
    val persistenceFailed = MutableStateFlow(false)

    internal val database: HeraLedgerDatabase by lazy { HeraLedgerDatabase.getInstance(this.context) }

    internal val persistence: RoomDeviceDeletionPersistence by lazy { RoomDeviceDeletionPersistence(database) }

    private val wakeups = Channel<Unit>(Channel.CONFLATED)

    /** Held by a deletion pass and by a local discard of an original, so the two never overlap. */
    private val originalsGate = Mutex()
    private val claimedFeedback = ConcurrentHashMap<String, Pair<DeviceDeletionAccount, Any>>()

    /** The device catalog seen by the last deletion pass; set by the deletion catalog port. */
    val catalogEvidence = MutableStateFlow<DeviceDeletionCatalogEvidence?>(null)

    /** Emits when the device catalog recovered, so screens reload their deletion rows. */
    val catalogRecoveryUpdates: Flow<Unit>
        get() = DeviceFileSyncManager.getInstance(context).deviceFileCatalog.catalogRecoveryUpdates

    /** The runner pass; set by the file sync coordinator (runDeviceDeletionPass). */
    @Volatile
    internal var runPass: (suspend () -> Unit)? = null

    init {
        scope.launch {
            for (ignored in wakeups) {
                try {
                    originalsGate.withLock { runPass?.invoke() }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "deletion pass failed: ${e.javaClass.simpleName}")
                }
            }
        }
    }

    /** The open account's owner and generation, or null while no account is open. */
    fun currentAccount(): DeviceDeletionAccount? {
        val snapshot = AccountEpochGates.get(context).snapshot()
        val owner = snapshot.ownerFingerprint ?: return null
        if (snapshot.state != AccountEpochGate.State.OPEN) return null
        return DeviceDeletionAccount(owner, snapshot.generation)
    }

    /** True when [proof] is a valid import proof of [account]'s owner. */
    fun verifies(proof: DeviceImportProof, account: DeviceDeletionAccount, ensureLive: () -> Unit = {}): Boolean {
        ensureLive()
        return proof.ownerFingerprint == account.ownerFingerprint && proof.isValid()
    }

    /** Runs the local discard of [row]'s original behind the device-side barrier. */
    suspend fun <T> withLocalOriginalDiscard(row: CardFileInfoEntity, block: suspend () -> T): T =
        originalsGate.withLock { block() }

    /**
     * Missing when [file] is already gone, Removable when proof [proofId] still verifies for
     * [account], Retained otherwise.
     */
    suspend fun inspectPhoneAudioForDeletion(
        file: File,
        proofId: String,
        account: DeviceDeletionAccount,
    ): PhoneAudioRemovalInspection {
        if (!file.exists()) return PhoneAudioRemovalInspection.Missing
        val proof = persistence.proof(proofId, account.ownerFingerprint) ?: return PhoneAudioRemovalInspection.Retained
        return if (verifies(proof, account)) PhoneAudioRemovalInspection.Removable else PhoneAudioRemovalInspection.Retained
    }

    /** Removes the approved phone audio at [canonicalPath] through [DrainRemoved]. */
    suspend fun executeApprovedPhoneAudioRemoval(canonicalPath: String, proofId: String, account: DeviceDeletionAccount): Boolean {
        val proof = persistence.proof(proofId, account.ownerFingerprint) ?: return false
        return DrainRemoved(File(canonicalPath), this, proof, account)()
    }

    /**
     * The card gate of a deletion pass: a card-trash task waits until at least one of its cards is
     * trashed and none is left outside the trash (the rule [DeviceDeletionRepository.sendOnce] sends by).
     */
    suspend fun verifyCardState(taskId: String): DeviceDeletionBlock? {
        val task = repository.refresh().firstOrNull { it.id == taskId } ?: return DeviceDeletionBlock.CARD_STATE
        if (task.source != DeviceDeletionSource.CARD_TRASH) return null
        val ready = task.cards.any { it.state == DeviceDeletionCardState.TRASHED } &&
            task.cards.all { it.state == DeviceDeletionCardState.TRASHED || it.state == DeviceDeletionCardState.REJECTED }
        return if (ready) null else DeviceDeletionBlock.CARD_STATE
    }

    /** The copy gate of a deletion pass: the task's import proof still verifies its local copy. */
    suspend fun verifyTaskCopy(task: DeviceDeletionTask): Boolean {
        val account = currentAccount() ?: return false
        val proofId = task.proofId ?: return task.source != DeviceDeletionSource.AFTER_IMPORT
        val proof = persistence.proof(proofId, account.ownerFingerprint) ?: return false
        return proof.verifies(account.ownerFingerprint, task.target, FileSyncCoordinator.importRecordingsDir(context))
    }

    /** A running deletion pass holds the originals gate; an import yields at its file boundary while it runs. */
    fun fileBoundary(identity: ImportTaskIdentity): Boolean = !originalsGate.isLocked

    fun wakeUp() {
        wakeups.trySend(Unit)
    }

    /** Runs a deletion pass now when [force] is set (a user's request), else wakes the runner. */
    suspend fun process(force: Boolean) {
        if (force) originalsGate.withLock { runPass?.invoke() } else wakeUp()
    }

    /** Queues the confirmed-failed tasks [ids] again; false when the account closed or they can no longer be retried. */
    suspend fun retryConfirmed(ids: Set<String>): Boolean {
        val account = currentAccount() ?: return false
        val applied = repository.retryConfirmed(ids, account) is DeviceDeletionChange.Applied
        if (applied) wakeUp()
        return applied
    }

    /** Marks result feedback of these tasks as shown by one screen, or releases the claim. */
    fun claimResultFeedback(ids: Set<String>, account: DeviceDeletionAccount, required: Boolean, owner: Any) {
        val claim = account to owner
        if (required) ids.forEach { claimedFeedback[it] = claim } else ids.forEach { claimedFeedback.remove(it, claim) }
    }

    fun resultFeedbackClaimed(taskId: String): Boolean = claimedFeedback[taskId]?.let { it.first == currentAccount() } == true

    val repository: DeviceDeletionRepository by lazy {
        DeviceDeletionRepository(persistence, ::currentAccount)
    }

    /** Commits an import's ledger row together with its import proof (RecordingSinkLedger). */
    val importCommitter: DeviceImportCommitter by lazy { DeviceImportCommitter(database, ::currentAccount) }

    /**
     * The delete-after-import authority for the import of [identity]: the device's retention
     * confirmation under the import's account generation and its current binding. Null while the
     * device keeps its recordings or is not bound.
     */
    fun localGrant(identity: ImportTaskIdentity): LocalAutomaticDeletionGrant? {
        val confirmation = DeviceRecordingRetentionStore.confirmation(
            DeviceRef(identity.deviceMac, identity.deviceType), identity.accountEpoch
        ) ?: return null
        val state = DeviceBindingProcessor.getInstance(context).currentState(identity.deviceMac) ?: return null
        if (state.phase != DeviceBindingPhase.BOUND) return null
        val deviceId = state.deviceId?.takeIf { it > 0 } ?: return null
        return LocalAutomaticDeletionGrant(confirmation, identity.accountEpoch, deviceId, state.bindOperationId)
    }

    /**
     * Queues the deletion of [deviceFile]'s original after its import committed proof [proofId];
     * false when the account moved on, the proof is not this file's or the task was refused.
     */
    suspend fun enqueueAfterImport(
        identity: ImportTaskIdentity,
        deviceFile: DeviceFileSyncManager.DeviceFile,
        proofId: String,
    ): Boolean {
        val account = currentAccount()?.takeIf { it.generation == identity.accountEpoch } ?: return false
        val proof = persistence.proof(proofId, account.ownerFingerprint) ?: return false
        if (proof.target.directory != deviceFile.dir || proof.target.wireName != deviceFile.fileName) return false
        val queued = repository.prepareDeviceDeletion(
            account, proof.target, DeviceDeletionSource.AFTER_IMPORT, proof.id, targetHasImportOwner = false
        ) is DeviceDeletionChange.Applied
        if (queued) wakeUp()
        return queued
    }

    /** The device original of [identity]'s import stays on the device; the outcome is logged. */
    fun automaticOriginalRetained(identity: ImportTaskIdentity) {
        DeviceDeletionLog.i("删源未排队，保留设备原文件 task=${identity.taskId}")
    }

    /** Records which device files the given cards were imported from, for the card gates. */
    suspend fun rememberCardSources(cardIds: List<String>, account: DeviceDeletionAccount) {
        if (currentAccount() != account || cardIds.isEmpty()) return
        val rows = database.cardFileInfoEntityDao().queryDeviceSourcesForCards(cardIds, account.ownerFingerprint)
        val links = rows.mapNotNull { row ->
            val cardId = row.cardId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val type = row.sourceDeviceType ?: return@mapNotNull null
            val key = row.deviceFileKey?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            DeviceSourceCardEntity(account.ownerFingerprint, cardId, type, key)
        }
        if (links.isNotEmpty()) database.deviceDeletionDao().rememberCardSources(links)
    }

    /**
     * The card gate before a restore or purge: queued deletions that share a file with the cards
     * are held as card operations. False when the gate could not be applied.
     */
    suspend fun beforeCardOperation(cardIds: List<String>, purge: Boolean, account: DeviceDeletionAccount?): Boolean =
        CardOperationBarrier(account, this, cardIds, purge)()

    suspend fun cardOperationSucceeded(cardId: String, account: DeviceDeletionAccount) {
        if (currentAccount() != account) return
        repository.cardRestored(cardId, account)
        wakeUp()
    }

    suspend fun requestRestore(cardId: String) {
        val account = checkNotNull(currentAccount()) { "account closed" }
        check(beforeCardOperation(listOf(cardId), false, account)) { "device deletion pending" }
    }

    suspend fun requestPurge(cardId: String) {
        val account = checkNotNull(currentAccount()) { "account closed" }
        check(beforeCardOperation(listOf(cardId), true, account)) { "device deletion pending" }
    }

    /**
     * The device originals of the cards that can be deleted with them: one intent per source
     * file, each carrying its latest import proof.
     */
    suspend fun selection(cardIds: List<String>): CardDeviceDeletionSelection? {
        val account = currentAccount() ?: return null
        rememberCardSources(cardIds, account)
        val sources = database.deviceDeletionDao().cardSources(account.ownerFingerprint, cardIds)
        val intents = sources.groupBy { it.deviceType to it.deviceFileKey }.mapNotNull { (source, links) ->
            val proof = persistence.latestProof(account.ownerFingerprint, source.first, source.second)
                ?: return@mapNotNull null
            DeviceDeletionIntent(proof.target, proof.id, links.map { it.cardId }.distinct())
        }
        if (currentAccount() != account) return null
        return CardDeviceDeletionSelection(account, intents)
    }

    /** Prepares the selected originals; the ids of the prepared tasks, or null when refused. */
    suspend fun prepareWithTaskIds(selection: CardDeviceDeletionSelection): List<String>? {
        if (selection.intents.isEmpty()) return emptyList()
        return when (val change = repository.prepareCardDeletions(selection.intents, selection.account)) {
            is DeviceDeletionChange.Applied -> change.tasks.map { it.id }.also { wakeUp() }
            else -> null
        }
    }

    suspend fun recoverCardDeletionPreparation(
        originalAccount: DeviceDeletionAccount,
        originals: List<DeviceDeletionIntent>,
        evidence: Map<String, FrozenImportProofEvidence>,
        knownTaskIds: Set<String>,
        homeRequest: DeviceDeletionHomeRequest,
    ): OriginalDeleteRecoveryPolicy.Decision {
        val current = currentAccount()
            ?: return OriginalDeleteRecoveryPolicy.Decision.Blocked(OriginalDeleteRecoveryPolicy.Reason.ACCOUNT_CHANGED)
        val decision = OriginalDeleteRecoveryPolicy.resolve(
            originalAccount, current, originals, evidence, knownTaskIds, repository.refresh(),
            readProof = { id, owner -> persistence.proof(id, owner) },
            verifies = { proof, account -> proof.ownerFingerprint == account.ownerFingerprint && proof.isValid() },
        )
        if (decision !is OriginalDeleteRecoveryPolicy.Decision.Prepare) return decision
        return when (val change = repository.prepareCardDeletions(originals, current, homeRequest)) {
            is DeviceDeletionChange.Applied -> OriginalDeleteRecoveryPolicy.Decision.Existing(change.tasks).also { wakeUp() }
            else -> OriginalDeleteRecoveryPolicy.Decision.Blocked(OriginalDeleteRecoveryPolicy.Reason.MISSING_TASK)
        }
    }

    /** Reloads the task list so screens render the stored state. */
    suspend fun refreshPresentation() {
        try {
            repository.refresh()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            persistenceFailed.value = true
        }
    }

    /**
     * Cancels the automatic deletions of [device] that were queued under account generation
     * [expectedEpoch] and not sent yet. With [revokedConfirmation] it only runs while the device's
     * current confirmation is no longer that one.
     */
    suspend fun cancelUnsentAutomatic(device: DeviceRef, expectedEpoch: Long, revokedConfirmation: String? = null) {
        if (revokedConfirmation != null &&
            DeviceRecordingRetentionStore.confirmation(device, expectedEpoch) == revokedConfirmation
        ) return
        val account = currentAccount()?.takeIf { it.generation == expectedEpoch } ?: return
        repository.refresh().filter {
            it.source == DeviceDeletionSource.AFTER_IMPORT && it.accountGeneration == account.generation &&
                it.target.deviceType == device.type && it.target.deviceMac.equals(device.mac, ignoreCase = true) &&
                it.phase.occupiesFile && !it.phase.mayHaveSent
        }.forEach { repository.cancel(it.id) }
    }

    /** A cloud restore revoked the device's delete-after-sync confirmation: its unsent deletions go. */
    fun cancelRevokedAfterCloudRestore(device: DeviceRef, epoch: Long, revokedConfirmation: String?) {
        val revoked = revokedConfirmation ?: return
        scope.launch { CancelRevokedGuard({ CancelRevokedUnsent(this@DeviceDeletionCoordinator, device, epoch, revoked)() }, this@DeviceDeletionCoordinator)() }
    }

    companion object {
        private const val TAG = "DeviceDeletion"
    }
}
