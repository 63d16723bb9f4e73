package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.DeviceSourceCardEntity
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// The rest of DeviceDeletionCoordinator that waits on classes of other parts (db, device, network, auth) not yet in the build; move each member into DeviceDeletionCoordinator once its types compile.
class DeviceDeletionCoordinator internal constructor(context: Context) {
    val repository: DeviceDeletionRepository by lazy {
        DeviceDeletionRepository(persistence, ::currentAccount)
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
}
