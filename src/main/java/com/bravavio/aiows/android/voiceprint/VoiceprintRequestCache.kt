/*
 * Each request captures an owner token and a revision when it is called, then rechecks both under
 * the instance lock when the result arrives. A Success is stored only if neither has changed. Both
 * clear and supersedesReads requests advance the revision, which is how a later write invalidates
 * reads that are still in flight.
 */
package com.bravavio.aiows.android.voiceprint

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.memory.network.MemoryResult
import io.reactivex.rxjava3.core.Single

/** Caches one voiceprint value per account owner and rejects superseded or cross-account results. */
class VoiceprintRequestCache<T : Any>(
    private val currentOwner: () -> AccountEpochToken? = {
        val gate = AccountEpochGates.get(HeraApp.instance)
        val snapshot = gate.snapshot()
        snapshot.ownerFingerprint?.takeIf { snapshot.state == AccountEpochGate.State.OPEN }?.let(gate::capture)
    }
) {
    private var value: T? = null
    private var owner: AccountEpochToken? = null
    // Advanced by clear and by supersedesReads requests; a result whose ticket holds an older
    // revision is rejected.
    private var revision: Long = 0

    // Returns the value only while the stored owner is non-null and equal to the owner reported
    // now, so an account change hides the value without clearing it.
    @Synchronized
    fun read(): T? = if (owner != null && owner == currentOwner()) value else null

    @Synchronized
    fun clear() {
        revision++
        owner = null
        value = null
    }

    @Synchronized
    fun remember(value: T) {
        clear()
        owner = currentOwner()
        // When no owner is open, nothing is kept, so read keeps returning null.
        this.value = if (this.owner != null) value else null
    }

    fun <R> request(
        source: Single<MemoryResult<R>>,
        valueOf: (R) -> T,
        supersedesReads: Boolean = false,
        onRemember: (R) -> Unit = {}
    ): Single<MemoryResult<R>> {
        // The ticket is taken at call time; a result is dropped if the owner or revision changed meanwhile.
        val ticket = synchronized(this) {
            if (supersedesReads) revision++
            currentOwner() to revision
        }
        return Single.defer {
            // Checked at subscription: if no account was open at call time, or the owner has since
            // changed, the source is never subscribed.
            if (ticket.first == null || ticket.first != currentOwner()) {
                Single.just(MemoryResult.Unauthorized)
            } else {
                source.map { result ->
                    synchronized(this) {
                        // The owner check comes first, so a switched account yields Unauthorized
                        // even if the revision also moved.
                        when {
                            ticket.first != currentOwner() -> MemoryResult.Unauthorized
                            ticket.second != revision -> MemoryResult.Failure("voiceprint/superseded", "")
                            result is MemoryResult.Success -> {
                                // Example: read A takes revision 0, then write B advances it to 1
                                // and takes 1. A returns and is superseded; B succeeds and
                                // advances it to 2, so a read started between B's call and B's
                                // result is superseded too.
                                if (supersedesReads) revision++
                                owner = ticket.first
                                value = valueOf(result.data)
                                // Runs inside the lock, after the value is stored.
                                onRemember(result.data)
                                result
                            }
                            else -> result
                        }
                    }
                }
            }
        }
    }
}
