package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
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

    /** The runner pass; set by the file sync coordinator once a device port exists. */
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

    fun wakeUp() {
        wakeups.trySend(Unit)
    }

    /** Marks result feedback of these tasks as shown by one screen, or releases the claim. */
    fun claimResultFeedback(ids: Set<String>, account: DeviceDeletionAccount, required: Boolean, owner: Any) {
        val claim = account to owner
        if (required) ids.forEach { claimedFeedback[it] = claim } else ids.forEach { claimedFeedback.remove(it, claim) }
    }

    fun resultFeedbackClaimed(taskId: String): Boolean = claimedFeedback[taskId]?.let { it.first == currentAccount() } == true

    companion object {
        private const val TAG = "DeviceDeletion"
    }
}
