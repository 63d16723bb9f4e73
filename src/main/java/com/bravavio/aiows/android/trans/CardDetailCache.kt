/*
 * Caches card details as Gson JSON in a Room table keyed by card id and a per-user scope uid, and
 * reads them back as CardVo. Writes take the scope from the card's own user_id, while reads take
 * it from the signed-in user through ProxyAuthManager, so a row is seen only when both give the
 * same scope. loadOrFetch and resolveRecordingFileName fall back to the network through
 * fetchAndSave, which stores the response with save. saveIfCurrent and
 * applySpeakerIdentityReceiptIfCurrent check the AccountEpochToken both before and inside a Room
 * transaction, so a write is dropped once the gate no longer accepts the token.
 */
package com.bravavio.aiows.android.trans

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.google.gson.Gson
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.db.entity.CardDetailEntity
import com.bravavio.aiows.android.trans.speaker.applyingSpeakerIdentityReceipt
import com.bravavio.aiows.android.trans.translation.TranslationCheckpointStore
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext

object CardDetailCache {
    private const val TAG = "CardDetailCache"
    private val gson = Gson()

    /**
     * When this gives null, load returns null and observe returns an empty flow, and neither
     * touches the database.
     */
    private fun currentReadUid(context: Context): String? {
        return cardDetailScopeUid(ProxyAuthManager.getInstance(context.applicationContext).currentUserId)
    }

    /**
     * Scope comes from the card's user_id, not the signed-in user. A null or blank id, a user_id
     * with no scope, or a failed insert each end with at most a log line and no error for the
     * caller.
     */
    suspend fun save(context: Context, card: CardVo) {
        val cardId = card.card_id ?: return
        if (cardId.isBlank()) return
        val scopeUid = cardDetailScopeUid(card.user_id) ?: run {
            Log.w(TAG, "save skipped (blank CardVo.user_id) for $cardId")
            return
        }
        withContext(Dispatchers.IO) {
            try {
                val json = gson.toJson(card)
                AppDatabase.getDatabase(context).cardDetailEntityDao()
                    .insert(CardDetailEntity(cardId, json, scopeUid))
            } catch (e: Exception) {
                Log.w(TAG, "save failed for $cardId", e)
            }
        }
    }

    /**
     * Returns true only when the row was written. A false result means no row was written. A
     * cancellation from displayCurrent is thrown instead of returning false.
     */
    internal suspend fun saveIfCurrent(
        context: Context,
        card: CardVo,
        owner: AccountEpochToken,
        displayCurrent: (() -> Boolean)? = null
    ): Boolean = withContext(Dispatchers.IO) {
        val scopeUid = cardDetailScopeUid(card.user_id) ?: return@withContext false
        val cardId = card.card_id
        // The fingerprint compare is a cheap reject outside the transaction; token validity is
        // checked again inside it, so the check and the insert commit together.
        if (owner.ownerFingerprint != AccountEpochGates.fingerprintFor(scopeUid) || cardId.isNullOrBlank()) {
            return@withContext false
        }
        try {
            val database = AppDatabase.getDatabase(context)
            database.withTransaction {
                // Checked before the insert so a stale display read never starts a write.
                ensureDisplayReadCurrent(displayCurrent)
                if (!AccountEpochGates.get(context).isTokenValid(owner)) {
                    false
                } else {
                    database.cardDetailEntityDao().insert(CardDetailEntity(cardId, gson.toJson(card), scopeUid))
                    // Checked again after the insert: the throw aborts withTransaction, which
                    // rolls the insert back, so a read retired mid-write leaves no row.
                    ensureDisplayReadCurrent(displayCurrent)
                    true
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation, including the one thrown by ensureDisplayReadCurrent,
            // reaches the caller instead of being read as a plain false.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "original-owner card cache save failed", e)
            false
        }
    }

    /**
     * Rewrites an already cached card with speaker names, roles, contact ids and an optional
     * title. The scope comes from the signed-in user, not the card. No exception is caught here,
     * so a parse or database failure reaches the caller.
     */
    internal suspend fun applySpeakerIdentityReceiptIfCurrent(
        context: Context,
        cardId: String,
        owner: AccountEpochToken,
        names: Map<String, String>,
        confirmedNames: Collection<String>,
        confirmedRoles: Collection<String>,
        contactIds: Map<String, String> = emptyMap(),
        title: String? = null,
        expectedRawId: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        if (names.isEmpty() && confirmedNames.isEmpty() && confirmedRoles.isEmpty() && contactIds.isEmpty() && title == null) {
            // With nothing to apply this counts as success and the database is never opened.
            return@withContext true
        }
        val scopeUid = currentReadUid(context) ?: return@withContext false
        if (owner.ownerFingerprint != AccountEpochGates.fingerprintFor(scopeUid)) return@withContext false
        val database = AppDatabase.getDatabase(context)
        database.withTransaction {
            ensureActive()
            if (!AccountEpochGates.get(context).isTokenValid(owner)) return@withTransaction false
            val dao = database.cardDetailEntityDao()
            // A missing row gives false; this method never fetches from the network.
            val existing = dao.queryByCardId(cardId, scopeUid) ?: return@withTransaction false
            val card = gson.fromJson(existing.card_json, CardVo::class.java)
            // Rejects a row whose JSON disagrees with the key it was stored under.
            if (card.card_id != cardId || cardDetailScopeUid(card.user_id) != scopeUid) return@withTransaction false
            // Guards against a replaced transcript: expecting "r2" while the stored card links
            // "r1" gives false and no write.
            if (expectedRawId != null &&
                card.payload?.links?.rawTranscriptId != expectedRawId
            ) return@withTransaction false
            var updated = card.applyingSpeakerIdentityReceipt(
                names,
                confirmedNames,
                confirmedRoles,
                contactIds
            )
            if (title != null) {
                // The title is set both on the card and in payload.info, so the two copies stay
                // equal.
                val info = updated.payload!!.info!!.copy(title = title)
                updated = updated.copy(title = title, payload = updated.payload!!.copy(info = info))
            }
            dao.insert(CardDetailEntity(cardId, gson.toJson(updated), scopeUid))
            true
        }
    }

    /**
     * A missing row, a missing scope and a failed read or parse all give null, so callers cannot
     * tell them apart.
     */
    suspend fun load(context: Context, cardId: String): CardVo? {
        if (cardId.isBlank()) return null
        return withContext(Dispatchers.IO) {
            try {
                val scopeUid = currentReadUid(context) ?: return@withContext null
                val entity = AppDatabase.getDatabase(context).cardDetailEntityDao()
                    .queryByCardId(cardId, scopeUid)
                entity?.card_json?.let { gson.fromJson(it, CardVo::class.java) }
            } catch (e: Exception) {
                Log.w(TAG, "load failed for $cardId", e)
                null
            }
        }
    }

    fun observe(context: Context, cardId: String): Flow<CardVo?> {
        if (cardId.isBlank()) return emptyFlow()
        // The scope is resolved once, when observe is called; a later account switch does not
        // change what this flow reads.
        val scopeUid = currentReadUid(context) ?: return emptyFlow()
        return AppDatabase.getDatabase(context.applicationContext)
            .cardDetailEntityDao()
            .observeByCardId(cardId, scopeUid)
            .distinctUntilChanged()
            .map {
                try {
                    // A row that fails to parse emits null and the flow keeps running.
                    it?.card_json?.let { json -> gson.fromJson(json, CardVo::class.java) }
                } catch (e: Exception) {
                    Log.w(TAG, "observe: fromJson failed for $cardId", e)
                    null
                }
            }
            .flowOn(Dispatchers.IO)
            .catch { e ->
                Log.w(TAG, "observe: flow failed for $cardId", e)
                // Sits after flowOn, so it catches upstream database errors; it emits one null and
                // the flow then completes.
                emit(null)
            }
    }

    /**
     * Cache first: the network is only asked when load returns null, which includes read or parse
     * failures.
     */
    suspend fun loadOrFetch(context: Context, cardId: String): CardVo? {
        if (cardId.isBlank()) return null
        val cached = load(context, cardId)
        if (cached != null) return cached
        return fetchAndSave(context, cardId)
    }

    private suspend fun fetchAndSave(context: Context, cardId: String): CardVo? {
        return try {
            val response = ApiClient.apiService.getCard(cardId).await()
            if (!response.success) {
                Log.w(TAG, "fetchAndSave getCard not success: $cardId")
                null
            } else {
                // Stored under response.data's own user_id; if that differs from the signed-in
                // user, later loads will not see it, though this call still returns it.
                save(context, response.data)
                response.data
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "fetchAndSave failed: $cardId", e)
            null
        }
    }

    suspend fun resolveRecordingFileName(context: Context, cardId: String): String? {
        if (cardId.isBlank()) return null
        val cached = load(context, cardId)
        // A blank cached name counts as missing, so a cached "" still leads to a network fetch.
        cached?.payload?.info?.audioRef?.recordingAudioFileName?.let {
            if (it.isNotBlank()) return it
        }
        val fetched = fetchAndSave(context, cardId)
        fetched?.payload?.info?.audioRef?.recordingAudioFileName?.let {
            if (it.isNotBlank()) return it
        }
        return null
    }

    suspend fun delete(context: Context, cardId: String) {
        if (cardId.isBlank()) return
        withContext(Dispatchers.IO) {
            // The checkpoint is cleared only when a refreshable session has a user id.
            val userId = HybridAuthManager.getInstance(context).refreshableSession?.userId
            if (userId != null) {
                // check throws IllegalStateException when clearCard returns false; this is outside
                // the try, so the row deletion then never runs.
                check(TranslationCheckpointStore.clearCard(context, userId, cardId))
            }
            try {
                AppDatabase.getDatabase(context).cardDetailEntityDao().deleteByCardId(cardId)
            } catch (e: Exception) {
                Log.w(TAG, "delete failed for $cardId", e)
            }
        }
    }

    // Cancels the commit once the caller's display read is no longer current.
    private suspend fun ensureDisplayReadCurrent(current: (() -> Boolean)?) {
        // A null callback skips every check, including the cancellation check.
        if (current != null) {
            coroutineContext.ensureActive()
            if (!current()) {
                throw CancellationException(
                    "display read retired before detail commit"
                )
            }
        }
    }

}
