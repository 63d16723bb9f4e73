/*
 * Keeps a file-backed outbox of reimport-cancellation debts for each owner and server environment,
 * stored as one JSON array in an AtomicFile. enqueue merges a locator into a matching entry, and
 * complete removes entries once their cancellation is settled elsewhere. hides uses the pending
 * entries to decide which cards to keep out of view. flush sends a cancellation per debt, then
 * drops it or repoints it at the replacement card, deletes that card and drops it. Every
 * read-modify-write of the file holds the lock, but flush makes network calls without it, so
 * entries can change between its snapshot and its writes.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingReimportCancellationRequest
import com.bravavio.aiows.android.common.network.bean.RecordingReimportDeletionLocator
import com.bravavio.aiows.android.common.utils.CardDeletionHelper
import kotlinx.coroutines.rx3.await
import java.io.File
import java.util.concurrent.CancellationException

internal object PendingReimportDeletionOutbox {
    /**
     * Serializes the read-modify-write cycles on the file within this process; hides and flush's
     * network calls run outside it.
     */
    private val lock = Any()
    private val gson = Gson()

    private fun file(context: Context) =
        AtomicFile(File(context.filesDir, "recording-reimport-deletions-v1.json"))

    /**
     * Returns an empty list when neither the base file nor its backup exists; otherwise openRead
     * lets AtomicFile fall back to the backup.
     */
    private fun read(context: Context): List<Debt> {
        val storage = file(context)
        // A crash during AtomicFile replacement may expose only path.bak.
        if (!storage.baseFile.exists() && !File(storage.baseFile.path + ".bak").exists()) {
            return emptyList()
        }
        return storage.openRead().use {
            gson.fromJson(
                it.reader(),
                Array<Debt>::class.java,
            ).toList()
        }
    }

    /**
     * Rewrites the whole list; on failure failWrite discards the partial new file so the previous
     * contents survive, and the error is rethrown.
     */
    private fun write(context: Context, debts: List<Debt>) {
        val storage = file(context)
        val stream = storage.startWrite()
        try {
            stream.write(gson.toJson(debts).toByteArray())
            storage.finishWrite(stream)
        } catch (error: Exception) {
            storage.failWrite(stream)
            throw error
        }
    }

    /**
     * Matches on owner, environment, request id, source card and scope. sourceReference counts
     * null as "card", and sourceLocator matches when equal or when either side is null.
     * singleOrNull gives null for two or more matches, so then a new entry is appended and none is
     * merged.
     */
    fun enqueue(
        context: Context,
        owner: String,
        environment: String,
        locator: RecordingReimportDeletionLocator,
        newCardId: String? = null,
    ) = synchronized(lock) {
        // Throws IllegalStateException when the replacement card id equals the source card id.
        check(newCardId == null || newCardId != locator.sourceCardId)
        val debts = read(context)
        val current = debts.singleOrNull {
            it.owner == owner && it.environment == environment &&
                it.locator.reimportRequestId == locator.reimportRequestId &&
                it.locator.sourceCardId == locator.sourceCardId &&
                it.locator.reimportScope == locator.reimportScope &&
                (it.locator.sourceReference ?: "card") ==
                    (locator.sourceReference ?: "card") &&
                (it.locator.sourceLocator == null ||
                    locator.sourceLocator == null ||
                    it.locator.sourceLocator == locator.sourceLocator)
        }
        // Non-null fields of the new locator win and null ones keep the stored value, e.g. stored
        // physicalHash "h1" with a new null hash keeps "h1".
        val merged = locator.copy(
            physicalHash = locator.physicalHash ?: current?.locator?.physicalHash,
            instanceLocator = locator.instanceLocator
                ?: current?.locator?.instanceLocator,
            sourceReference = locator.sourceReference
                ?: current?.locator?.sourceReference,
            sourceLocator = locator.sourceLocator
                ?: current?.locator?.sourceLocator,
        )
        val debt = Debt(
            owner,
            environment,
            merged,
            newCardId ?: current?.newCardId,
        )
        // Drops the matched entry by data-class equality and appends the merged one at the end.
        write(context, debts.filterNot { it == current } + debt)
    }

    /**
     * Entries recorded against another BASE_URL stay on disk but are not returned or flushed until
     * that environment is active again.
     */
    fun pending(context: Context, owner: String) = synchronized(lock) {
        read(context).filter {
            it.owner == owner && it.environment == ApiClient.BASE_URL
        }
    }

    /**
     * Never hides the source card itself. A card is hidden when it is the debt's replacement card,
     * or when its recording shares the debt's instance locator, or when its recording context
     * matches the debt field by field.
     */
    fun hides(context: Context, owner: String, card: CardVo): Boolean {
        for (debt in pending(context, owner)) {
            if (card.card_id == debt.locator.sourceCardId) continue
            val recording = card.payload.info?.recordingContext
            if (card.card_id == debt.newCardId) return true
            val debtInstance = debt.locator.instanceLocator
            if (debtInstance != null &&
                (debtInstance == recording?.instanceLocator ||
                    debtInstance == recording?.sessionId)
            ) return true
            if (recording == null ||
                recording.reimportRequestId != debt.locator.reimportRequestId ||
                recording.sourceCardId != debt.locator.sourceCardId
            ) continue
            // A recording without a scope counts as "whole_session" here.
            if ((recording.reimportScope ?: "whole_session") !=
                debt.locator.reimportScope
            ) continue
            // The source locator is compared only when the debt stores one.
            if ((recording.sourceReference ?: "card") !=
                    (debt.locator.sourceReference ?: "card") ||
                debt.locator.sourceLocator != null &&
                recording.sourceLocator != debt.locator.sourceLocator
            ) continue
            return true
        }
        return false
    }

    /**
     * Removes every matching entry for the current BASE_URL; sourceLocator is ignored, and
     * instanceLocator is compared only when the identity supplies one.
     */
    fun complete(
        context: Context,
        owner: String,
        identity: RecordingReimportDeletionLocator,
    ) = synchronized(lock) {
        val debts = read(context)
        write(
            context,
            debts.filterNot {
                it.owner == owner && it.environment == ApiClient.BASE_URL &&
                    it.locator.reimportRequestId == identity.reimportRequestId &&
                    it.locator.sourceCardId == identity.sourceCardId &&
                    it.locator.reimportScope == identity.reimportScope &&
                    (it.locator.sourceReference ?: "card") ==
                    (identity.sourceReference ?: "card") &&
                    (identity.instanceLocator == null ||
                        it.locator.instanceLocator ==
                            identity.instanceLocator)
            },
        )
    }

    /**
     * Exact equality, so an entry rewritten since the caller's snapshot, for example by an enqueue
     * merge, is left in place.
     */
    private fun remove(context: Context, debt: Debt) = synchronized(lock) {
        write(context, read(context).filterNot { it == debt })
    }

    suspend fun flush(context: Context, owner: String) {
        val epochs = AccountEpochGates.get(context)
        // No captured epoch for the owner means nothing is sent.
        val scope = epochs.capture(owner) ?: return
        for (debt in pending(context, owner)) {
            try {
                // Validity is checked before and after the request so that an account change stops
                // the loop and leaves the remaining debts queued.
                if (!epochs.isTokenValid(scope)) return
                val response = ApiClient.apiService.cancelRecordingReimport(
                    RecordingReimportCancellationRequest(
                        locator = debt.locator,
                    ),
                    scope,
                ).await()
                if (!epochs.isTokenValid(scope)) return
                val result = response.data
                // Unsuccessful or mismatched responses leave the debt for a later flush.
                if (result == null || !response.success ||
                    !ReimportCancellationIdentity.matches(
                        debt.locator,
                        result,
                    )
                ) {
                    continue
                }
                if (debt.newCardId != null &&
                    result.cardId != null &&
                    debt.newCardId != result.cardId
                ) continue
                // Neither cancelled, accepted nor already deleted: the server has not settled it
                // yet.
                if (!result.cancelled && !result.accepted &&
                    !ReimportCancellationIdentity.alreadyDeletedAccepted(result)
                ) continue
                // Cancelled without acceptance, or already deleted and accepted, finishes the
                // debt.
                if (result.cancelled && !result.accepted ||
                    ReimportCancellationIdentity.alreadyDeletedAccepted(result)
                ) {
                    remove(context, debt)
                    continue
                }
                // The remaining accepted case needs a non-blank replacement card that differs from
                // the source and has a session id.
                val resultCardId = result.cardId?.takeIf { it.isNotBlank() }
                    ?: continue
                if (resultCardId == debt.locator.sourceCardId) continue
                if (result.sessionId.isNullOrBlank()) continue
                // Reparent only when the reported instance locator is absent
                // or equals the session id.
                if (result.instanceLocator != null &&
                    result.instanceLocator != result.sessionId
                ) continue
                // When the reported instance locator is null, the session id becomes the debt's
                // instance locator.
                val updatedLocator = debt.locator.copy(
                    physicalHash = result.physicalHash
                        ?: debt.locator.physicalHash,
                    instanceLocator = result.instanceLocator
                        ?: result.sessionId,
                )
                val updated = debt.copy(
                    locator = updatedLocator,
                    newCardId = result.cardId,
                )
                // The repointed debt is saved before deleting, so if deletion fails hides keeps
                // hiding the replacement card.
                synchronized(lock) {
                    write(
                        context,
                        read(context).filterNot { it == debt } + updated,
                    )
                }
                // Delete the replacement card unless the server already did;
                // the debt is dropped once the card is in the trash.
                if (!result.cardDeleted) {
                    val delete = CardDeletionHelper.deleteCards(
                        context,
                        listOf(resultCardId),
                        expectedEpoch = scope,
                    )
                    // If the card did not reach the trash, the updated debt stays queued.
                    if (!delete.single().movedToTrash) continue
                }
                if (epochs.isTokenValid(scope)) remove(context, updated)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Errors leave the debt queued for a later flush.
            }
        }
    }

    /**
     * All four fields, including the whole locator, take part in the equality that remove and the
     * rewrites in enqueue and flush use.
     */
    data class Debt(
        val owner: String,
        val environment: String,
        val locator: RecordingReimportDeletionLocator,
        val newCardId: String? = null,
    )
}
