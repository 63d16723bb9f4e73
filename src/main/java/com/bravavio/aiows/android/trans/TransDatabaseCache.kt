/*
 * Caches transcript cards for each recording and session in a Room database, next to a
 * SharedPreferences metadata file, behind one process-wide instance. Each card row has a composite
 * id built from recording id, session id and card index, and stores both a capped preview and the
 * full content; the read methods choose which of the two to return. Every DAO call runs on the IO
 * dispatcher. Some writes run inside a Room transaction and first check a caller-supplied
 * predicate or an account token. The clear methods empty both DAOs, and the account-switch clear
 * also commits the preferences wipe synchronously.
 */
package com.bravavio.aiows.android.trans

import android.content.Context
import android.content.SharedPreferences
import androidx.room.withTransaction
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.trans.bean.AudioCardTask
import com.bravavio.aiows.android.trans.database.CachedCard
import com.bravavio.aiows.android.trans.database.CardDao
import com.bravavio.aiows.android.trans.database.ResultDao
import com.bravavio.aiows.android.trans.database.TransCacheDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Room 数据库缓存管理器。
 *
 * 协程和 Flow 只覆盖本地 Room/SharedPreferences I/O。
 */
class TransDatabaseCache private constructor(context: Context) {
    /**
     * Application context, used only to look up AccountEpochGates when a token is checked.
     */
    private val appContext = context.applicationContext
    private val database = TransCacheDatabase.getInstance(context)
    private val cardDao: CardDao = database.cardDao()
    private val resultDao: ResultDao = database.resultDao()
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * None of the methods here take this lock themselves; it only serializes code that callers run
     * through withWriteLock.
     */
    private val writeMutex = Mutex()

    /**
     * Runs block while holding writeMutex, so callers can serialize multi-step sequences. The
     * kotlinx Mutex is not reentrant, so calling withWriteLock again inside block suspends
     * forever.
     */
    suspend fun <T> withWriteLock(block: suspend () -> T): T = writeMutex.withLock {
        block()
    }

    suspend fun cacheCardList(
        recordingId: String,
        sessionId: String,
        cards: List<AudioCardTask.Card>,
        canWrite: () -> Boolean = { true },
    ): Unit = withContext(Dispatchers.IO) {
        // canWrite is evaluated inside the transaction, so the check and the insert form one unit.
        // When it returns false, nothing is written and no error is raised.
        database.withTransaction {
            if (canWrite()) cardDao.insertCards(toCachedCards(recordingId, sessionId, cards))
        }
    }

    /**
     * The id joins the three parts with underscores: recording "r1", session "s2" and index 3 give
     * "r1_s2_3". A null index gives the id "r1_s2_null" but stores 0 in the index column. The
     * preview keeps the first 500 characters of content, and null content stays null.
     */
    private fun toCachedCards(
        recordingId: String,
        sessionId: String,
        cards: List<AudioCardTask.Card>,
    ): List<CachedCard> = cards.map { card ->
        CachedCard(
            id = "${recordingId}_${sessionId}_${card.index}",
            recordingId = recordingId,
            sessionId = sessionId,
            index = card.index ?: 0,
            speaker = card.speaker,
            speakerName = card.speakerName,
            contentPreview = card.content?.take(CONTENT_PREVIEW_LENGTH),
            contentFull = card.content,
            beginTime = card.beginTime,
            time = card.time,
            isFinal = card.isFinal,
        )
    }

    /**
     * Maps a single card the same way as toCachedCards. The entity is built before the
     * transaction, and only the canWrite check and the insert run inside it.
     */
    suspend fun cacheCard(recordingId: String, sessionId: String, card: AudioCardTask.Card, canWrite: () -> Boolean = { true }): Unit =
        withContext(Dispatchers.IO) {
            val entity = CachedCard(
                id = "${recordingId}_${sessionId}_${card.index}",
                recordingId = recordingId,
                sessionId = sessionId,
                index = card.index ?: 0,
                speaker = card.speaker,
                speakerName = card.speakerName,
                contentPreview = card.content?.take(CONTENT_PREVIEW_LENGTH),
                contentFull = card.content,
                beginTime = card.beginTime,
                time = card.time,
                isFinal = card.isFinal,
            )
            database.withTransaction {
                if (canWrite()) cardDao.insertCard(entity)
            }
        }

    /**
     * Returns the truncated preview as content, so a card longer than 500 characters comes back
     * cut short. Use getCardDetail or getCardList for the full text.
     */
    suspend fun getCardListPreview(recordingId: String, sessionId: String): List<AudioCardTask.Card> =
        withContext(Dispatchers.IO) {
            cardDao.getCards(recordingId, sessionId).map { cached ->
                AudioCardTask.Card(
                    index = cached.index,
                    speaker = cached.speaker,
                    speakerName = cached.speakerName,
                    content = cached.contentPreview,
                    beginTime = cached.beginTime,
                    time = cached.time,
                    isFinal = cached.isFinal,
                )
            }
        }

    /**
     * Returns the full content for one index, or null when no row matches.
     */
    suspend fun getCardDetail(recordingId: String, sessionId: String, index: Int): AudioCardTask.Card? =
        withContext(Dispatchers.IO) {
            cardDao.getCard(recordingId, sessionId, index)?.let { cached ->
                AudioCardTask.Card(
                    index = cached.index,
                    speaker = cached.speaker,
                    speakerName = cached.speakerName,
                    content = cached.contentFull,
                    beginTime = cached.beginTime,
                    time = cached.time,
                    isFinal = cached.isFinal,
                )
            }
        }

    suspend fun getCardList(recordingId: String, sessionId: String): List<AudioCardTask.Card> =
        withContext(Dispatchers.IO) {
            cardDao.getCards(recordingId, sessionId).map { cached ->
                AudioCardTask.Card(
                    index = cached.index,
                    speaker = cached.speaker,
                    speakerName = cached.speakerName,
                    content = cached.contentFull,
                    beginTime = cached.beginTime,
                    time = cached.time,
                    isFinal = cached.isFinal,
                )
            }
        }

    suspend fun getCardCount(recordingId: String, sessionId: String): Int = withContext(Dispatchers.IO) {
        cardDao.getCardCount(recordingId, sessionId)
    }

    /**
     * 卡片列表只读展示路径使用的 Room Flow 适配。
     *
     * 对 [cardDao] 的观察结果去重，映射为完整内容的卡片，并在 IO 调度器上执行。
     */
    fun observeCardList(recordingId: String, sessionId: String): Flow<List<AudioCardTask.Card>> =
        cardDao.observeCards(recordingId, sessionId)
            .distinctUntilChanged()
            .map { cached ->
                cached.map { entity ->
                    AudioCardTask.Card(
                        index = entity.index,
                        speaker = entity.speaker,
                        speakerName = entity.speakerName,
                        content = entity.contentFull,
                        beginTime = entity.beginTime,
                        time = entity.time,
                        isFinal = entity.isFinal,
                    )
                }
            }
            .flowOn(Dispatchers.IO)

    /**
     * Builds the same id as cacheCard, but inserts without a transaction and without any canWrite
     * or token check.
     */
    suspend fun updateCardDetail(recordingId: String, sessionId: String, updatedCard: AudioCardTask.Card): Unit =
        withContext(Dispatchers.IO) {
            val entity = CachedCard(
                id = "${recordingId}_${sessionId}_${updatedCard.index}",
                recordingId = recordingId,
                sessionId = sessionId,
                index = updatedCard.index ?: 0,
                speaker = updatedCard.speaker,
                speakerName = updatedCard.speakerName,
                contentPreview = updatedCard.content?.take(CONTENT_PREVIEW_LENGTH),
                contentFull = updatedCard.content,
                beginTime = updatedCard.beginTime,
                time = updatedCard.time,
                isFinal = updatedCard.isFinal,
            )
            cardDao.insertCard(entity)
        }

    /**
     * Replaces without checking an account token. replaceCardListIfCurrent is the gated variant.
     */
    suspend fun replaceCardList(recordingId: String, sessionId: String, cards: List<AudioCardTask.Card>): Unit =
        withContext(Dispatchers.IO) {
            cardDao.replaceCards(recordingId, sessionId, toCachedCards(recordingId, sessionId, cards))
        }

    /**
     * 仅在账户令牌仍有效且展示读取仍为当前时替换卡片列表；令牌失效时返回 false。
     */
    internal suspend fun replaceCardListIfCurrent(
        recordingId: String,
        sessionId: String,
        cards: List<AudioCardTask.Card>,
        owner: AccountEpochToken,
        displayCurrent: (() -> Boolean)? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        // The order is: display check, token check, replace, display check again. A
        // CancellationException thrown inside withTransaction aborts the transaction, so a replace
        // that has already run is rolled back. An invalid token returns false and writes nothing.
        database.withTransaction {
            ensureDisplayReadCurrent(displayCurrent)
            if (!AccountEpochGates.get(appContext).isTokenValid(owner)) {
                return@withTransaction false
            }
            cardDao.replaceCards(recordingId, sessionId, toCachedCards(recordingId, sessionId, cards))
            // A display read that retires while the replace is running is caught here, so stale
            // rows are not committed.
            ensureDisplayReadCurrent(displayCurrent)
            true
        }
    }

    /**
     * A null predicate skips both checks, including the cancellation check. Otherwise ensureActive
     * throws if the coroutine is already cancelled, and a false result from the predicate throws
     * CancellationException.
     */
    private suspend fun ensureDisplayReadCurrent(current: (() -> Boolean)?) {
        if (current == null) return
        currentCoroutineContext().ensureActive()
        if (!current()) throw CancellationException("display read retired before transcript commit")
    }

    suspend fun deleteCard(recordingId: String, sessionId: String, index: Int): Unit = withContext(Dispatchers.IO) {
        cardDao.deleteCard(recordingId, sessionId, index)
    }

    suspend fun deleteCards(recordingId: String, sessionId: String): Unit = withContext(Dispatchers.IO) {
        cardDao.deleteCards(recordingId, sessionId)
    }

    /**
     * The two deletes are not wrapped in a transaction, so a failure in the second one leaves the
     * cards already deleted.
     */
    suspend fun clearRecordingCache(recordingId: String, sessionId: String): Unit = withContext(Dispatchers.IO) {
        cardDao.deleteCards(recordingId, sessionId)
        resultDao.deleteResults(recordingId, sessionId)
    }

    /**
     * apply() writes the preferences asynchronously and reports no result, unlike the commit in
     * clearAllForAccountSwitch.
     */
    suspend fun clearAllCache(): Unit = withContext(Dispatchers.IO) {
        cardDao.clearAll()
        resultDao.clearAll()
        prefs.edit().clear().apply()
    }

    /**
     * The Room rows are cleared atomically first. commit() then writes synchronously, and check
     * throws IllegalStateException if it returns false, after the database is already empty.
     */
    suspend fun clearAllForAccountSwitch(): Unit = withContext(Dispatchers.IO) {
        database.withTransaction {
            cardDao.clearAll()
            resultDao.clearAll()
        }
        check(prefs.edit().clear().commit()) { "trans_cache_meta clear commit failed" }
    }

    /**
     * `or` does not short-circuit, so both count queries always run.
     */
    suspend fun hasCache(recordingId: String, sessionId: String): Boolean = withContext(Dispatchers.IO) {
        (cardDao.getCardCount(recordingId, sessionId) > 0) or (resultDao.getResultCount(recordingId, sessionId) > 0)
    }

    suspend fun removeDuplicated(): Unit = withContext(Dispatchers.IO) {
        cardDao.removeDuplicates()
        resultDao.removeDuplicates()
    }

    companion object {
        private const val PREFS_NAME = "trans_cache_meta"
        /**
         * Maximum number of characters kept in contentPreview.
         */
        private const val CONTENT_PREVIEW_LENGTH = 500

        @Volatile
        private var instance: TransDatabaseCache? = null

        /**
         * Uses double-checked locking on the volatile field, so only one instance is created. The
         * first caller's context is used, and contexts passed later are ignored.
         */
        fun getInstance(context: Context): TransDatabaseCache = instance ?: synchronized(this) {
            instance ?: TransDatabaseCache(context.applicationContext).also { instance = it }
        }
    }
}
