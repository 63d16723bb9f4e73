package com.bravavio.aiows.android.db.dao

import com.bravavio.aiows.android.db.entity.CardEntity
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow

/**
 * A null check means no currency test; otherwise the read must still be current and the coroutine
 * active, or it throws CancellationException.
 */
internal suspend fun ensureDisplayReadCurrent(current: (() -> Boolean)?) {
	if (current != null) {
		coroutineContext.ensureActive()
		if (!current()) {
			// Thrown as a cancellation, so callers treat a retired read like a cancelled coroutine
			// rather than a failure.
			throw CancellationException("display read retired before cache commit")
		}
	}
}

/**
 * The home card cache (home_card). Writes named "PreservingTranscript" keep the transcript already
 * stored for a card when the incoming copy (a list item from the server) comes without one; the
 * generated implementation runs each of them in one transaction.
 */
interface CardEntityDao {

	suspend fun insertRaw(cardEntity: CardEntity)

	suspend fun batchInsertRaw(cardEntities: List<CardEntity>)

	suspend fun insert(cardEntity: CardEntity) {
		queryByCardId(cardEntity.card_id)?.let { applyPreservedLocalFields(it, cardEntity) }
		insertRaw(cardEntity)
	}

	suspend fun batchInsert(cardEntities: List<CardEntity>) {
		cardEntities.forEach { insert(it) }
	}

	suspend fun upsertPreservingTranscript(cardEntity: CardEntity, displayCurrent: (() -> Boolean)? = null) {
		ensureDisplayReadCurrent(displayCurrent)
		insert(cardEntity)
	}

	/** Writes the card only when a row for it exists already. */
	suspend fun updateIfExistsPreservingTranscript(cardEntity: CardEntity) {
		val existing = queryByCardId(cardEntity.card_id) ?: return
		applyPreservedLocalFields(existing, cardEntity)
		insertRaw(cardEntity)
	}

	suspend fun batchUpsertPreservingTranscript(cardEntities: List<CardEntity>, displayCurrent: (() -> Boolean)? = null) {
		ensureDisplayReadCurrent(displayCurrent)
		batchInsert(cardEntities)
	}

	/**
	 * Replaces the cards of [recordingSources] with [incoming]. An empty result clears the cache
	 * only when the server confirmed it ([acceptConfirmedEmpty]), and then only the cards in
	 * [emptyReplacementCandidateIds] when that set is given.
	 */
	suspend fun replaceAllPreservingTranscript(
		incoming: List<CardEntity>,
		recordingSources: List<Int>,
		acceptConfirmedEmpty: Boolean = false,
		emptyReplacementCandidateIds: Set<String>? = null,
		displayCurrent: (() -> Boolean)? = null,
	) {
		if (incoming.isEmpty() && !acceptConfirmedEmpty) return
		ensureDisplayReadCurrent(displayCurrent)
		deleteStale(idsForSources(recordingSources), incoming, emptyReplacementCandidateIds)
		batchInsert(incoming)
	}

	/**
	 * Replaces the cards from the top of the list down to the last card of [incoming] (the page
	 * window); with [authoritativeEnd] the window reaches the end of the list, so older cached
	 * cards go too.
	 */
	suspend fun replaceWindowPreservingTranscript(
		incoming: List<CardEntity>,
		recordingSources: List<Int>,
		acceptConfirmedEmpty: Boolean = false,
		emptyReplacementCandidateIds: Set<String>? = null,
		authoritativeEnd: Boolean = false,
		displayCurrent: (() -> Boolean)? = null,
	) {
		if (incoming.isEmpty() && !acceptConfirmedEmpty) return
		ensureDisplayReadCurrent(displayCurrent)
		val last = incoming.minWithOrNull(compareBy<CardEntity>({ it.meeting_at }, { it.card_id }))
		val cached = if (last == null || authoritativeEnd) {
			idsForSources(recordingSources)
		} else {
			queryWindowDownTo(last.meeting_at, last.card_id, recordingSources).map { it.card_id }
		}
		deleteStale(cached, incoming, emptyReplacementCandidateIds)
		batchInsert(incoming)
	}

	private suspend fun deleteStale(
		cachedIds: List<String>,
		incoming: List<CardEntity>,
		emptyReplacementCandidateIds: Set<String>?,
	) {
		val keep = incoming.mapTo(HashSet()) { it.card_id }
		cachedIds.filter { it !in keep }
			.filter { incoming.isNotEmpty() || emptyReplacementCandidateIds == null || it in emptyReplacementCandidateIds }
			.forEach { deleteByCardId(it) }
	}

	suspend fun queryByCardIds(cardIds: List<String>): List<CardEntity>

	suspend fun queryFirstPage(limit: Int, recordingSources: List<Int>, includeAllSources: Boolean = false): List<CardEntity>

	suspend fun countForSources(recordingSources: List<Int>, includeAllSources: Boolean = false): Int

	suspend fun idsForSources(recordingSources: List<Int>, includeAllSources: Boolean = false): List<String>

	suspend fun queryPageAfter(
		cursorMeetingAt: Long,
		cursorCardId: String,
		limit: Int,
		recordingSources: List<Int>,
		includeAllSources: Boolean = false,
	): List<CardEntity>

	suspend fun queryWindowDownTo(
		anchorMeetingAt: Long,
		anchorCardId: String,
		recordingSources: List<Int>,
		includeAllSources: Boolean = false,
	): List<CardEntity>

	suspend fun hasOlderThan(
		cursorMeetingAt: Long,
		cursorCardId: String,
		recordingSources: List<Int>,
		includeAllSources: Boolean = false,
	): Boolean

	suspend fun queryAll(): List<CardEntity>

	suspend fun getCount(): Int

	fun observeCardTableChanges(): Flow<Int>

	suspend fun queryByCardId(cardId: String): CardEntity?

	suspend fun deleteAll()

	suspend fun deleteByCardId(cardId: String)

	suspend fun deleteByCardIdPrefix(prefix: String)

	/** Keeps the stored transcript when [incoming] has none. */
	fun applyPreservedLocalFields(existing: CardEntity, incoming: CardEntity) {
		if (incoming.payload.transcriptSegments.isNullOrEmpty() && !existing.payload.transcriptSegments.isNullOrEmpty()) {
			incoming.payload.transcriptSegments = existing.payload.transcriptSegments
		}
	}
}
