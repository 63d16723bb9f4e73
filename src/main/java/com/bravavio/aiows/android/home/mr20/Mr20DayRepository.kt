/*
 * Loads MR20 recordings from the local ledger database and from the paged cards API, and turns
 * server day data and cards into the models for one day's view. local and hasPending both keep
 * only local rows of the current owner with sourceDeviceType 3, and look up each row's session
 * entry in Mr20SessionStore through its parsed session key. map merges a day's key and other
 * events with separately fetched cards, converts each one through record, and derives the day
 * status and whether the summary is shown. The network readers page through getCards with a
 * cursor, surround fetches with AccountReadGuideSync's beforeCardsFetch and observe, and throw
 * when a response is unsuccessful.
 */
package com.bravavio.aiows.android.home.mr20

import android.content.Context
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.ainote.AiNoteLanguage
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.DeviceRecordingTimeResolver
import com.bravavio.aiows.android.box.filesync.Mr20ExplicitReimports
import com.bravavio.aiows.android.box.filesync.Mr20SessionFile
import com.bravavio.aiows.android.box.filesync.Mr20SessionStore
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ApiService
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingDay
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.home.actions.HomeCardActionEligibility
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus
import com.bravavio.aiows.android.home.data.AccountReadGuideSync
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.HomePendingUploads
import com.bravavio.aiows.android.home.filter.HomeRecordingSources
import kotlinx.coroutines.rx3.await
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

object Mr20DayRepository {
    /**
     * One page of cards, the server's has_more flag, and the cursor to pass to the next
     * dayCardsPage call.
     */
    data class CardsPage(val cards: List<CardVo>, val hasMore: Boolean, val nextCursor: String?)

    // 只读取与当前 owner 匹配的本地 MR20 记录；缺 owner 时返回空结果。
    suspend fun local(context: Context, zone: ZoneId): Mr20LocalRecordings {
        val owner = Mr20SessionStore.owner(context) ?: return Mr20LocalRecordings()
        val dao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
        /**
         * Everything below works on this list, so rows of other owners or other device types never
         * reach the result.
         */
        val cards = dao.queryAll().filter { it.ownerFingerprint == owner && it.sourceDeviceType == 3 }
        val bindings = cards.mapNotNull { card ->
            val file = Mr20SessionFile.parse(card.recordingId ?: card.fileName)
            // The entry is looked up only when the row has both a device MAC and a parseable
            // session key; recordingId is preferred over fileName as the parse input.
            val entry = card.deviceMac?.let { mac -> file?.sessionKey?.let { key -> Mr20SessionStore.read(context, owner, mac, key) } }
            // Rows without an entry are left out of this id-to-entry map but still stay in rows.
            card.id to (entry ?: return@mapNotNull null)
        }.toMap()
        /**
         * Keeps the deviceFileKey values that have a current explicit reimport intent for this
         * owner.
         */
        val intents = cards.mapNotNull { it.deviceFileKey }
            .filter { Mr20ExplicitReimports.hasCurrentIntent(context, owner, it) }.toSet()
        return Mr20LocalRecordings(
            rows = cards, owner = owner, zone = zone,
            entries = bindings, independentLocalKeys = intents,
            importTimes = HomePendingUploads.importTimes(context, cards, owner, true)
        )
    }

    // 判断当天是否仍有 MR20 待处理行；缺 owner 时按有待处理处理。
    suspend fun hasPending(context: Context, date: LocalDate, zone: ZoneId): Boolean {
        val owner = Mr20SessionStore.owner(context) ?: return true
        // A row can count as pending only if it belongs to the owner, has type 3, has its cloud
        // pipeline released, has a status below 10 and has no cardId yet; Mr20PendingDayRule then
        // decides with a session entry that may be null.
        return HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao().queryAll().any { card ->
            if (card.ownerFingerprint != owner || card.sourceDeviceType != 3
                || !card.cloudPipelineReleased || card.status >= 10
                || !(card.cardId.isNullOrBlank())) return@any false
            val entry = card.deviceMac?.let { mac ->
                Mr20SessionFile.parse(card.recordingId ?: card.fileName)?.sessionKey?.let { key ->
                    Mr20SessionStore.read(context, owner, mac, key)
                }
            }
            Mr20PendingDayRule.matches(card, owner, date, zone, entry)
        }
    }

    /**
     * day.timeZone and day.date are parsed directly, so an invalid zone id or date string throws;
     * pending forces the summary into the processing state.
     */
    fun map(day: RecordingDay, pending: Boolean, cards: List<CardVo> = emptyList()): Mr20DayUi {
        val zone = ZoneId.of(day.timeZone)
        val date = LocalDate.parse(day.date)
        val keyCardIds = day.keyEvents.map { it.card_id }.toSet()
        // A non-null eventsPage means the day's events came back paged, which changes how fetched
        // cards merge and whether processing records can hold the summary.
        val paged = day.eventsPage != null
        // If a card_id appears in both lists, associateBy keeps the later otherEvents entry, while
        // the key-event flag still comes from keyCardIds.
        val eventCards = (day.keyEvents + day.otherEvents).associateBy { it.card_id }
        val scopedCards = cards.filter { it.recordingSource == day.recordingSource }
        // When the day is not paged, events come first and fetched cards with the same card_id
        // replace them, because associateBy keeps the last value for each key.
        val fullPageCards = if (paged) {
            // When paged, an event is replaced only by a ready fetched card, and fetched cards
            // outside the events are added only when not ready; events A, B with fetched A(ready),
            // C(processing), D(ready) give A(fetched), B, C.
            val doneCards = scopedCards.filter { it.dayViewState == "ready" }.associateBy { it.card_id }
            eventCards.values.map { doneCards[it.card_id] ?: it } +
                scopedCards.filter { it.card_id !in eventCards && it.dayViewState != "ready" }
        } else {
            (eventCards.values + scopedCards).associateBy { it.card_id }.values.toList()
        }
        // Uses dayViewEligible when set, otherwise requires a "confirmed" timeQuality when one
        // exists, and keeps the card when neither is known; after conversion, records with an
        // unknown time or another recorded date are dropped.
        val records = fullPageCards.asSequence()
            .filter { it.dayViewEligible ?: it.payload.info?.recordingContext?.timeQuality?.let { value -> value == "confirmed" } ?: true }
            .mapNotNull { source ->
                record(source, zone, source.card_id in keyCardIds)?.let { record ->
                    val card = eventCards[record.id]
                    // The digest replaces the description only for a DONE key event whose digest
                    // is in an output language, matches the source card and has a non-blank title;
                    // dayDigestProjected marks that replacement.
                    val digest = card?.dayDisplay?.takeIf {
                        AiNoteLanguage.isOutputLanguage(it.language) && it.matchesSource(source)
                    }
                    if (record.keyEvent && record.status == Mr20RecordStatus.DONE && digest != null && !digest.title.isNullOrBlank())
                        record.copy(description = digest.digest.orEmpty(), dayDigestProjected = true) else record
                }
            }
            .filter { it.timeKnown && it.recordedAt.toLocalDate() == date }
            .toList()
        // True when the caller reports pending work, the server sync is blocking, or a ready
        // summary is in a language other than the day's content language; canDisplay receives it
        // below.
        val summaryApplies = pending || day.sync?.blocking == true ||
            (day.summary.status == "ready" && day.contentLanguage != null && day.summary.language != day.contentLanguage)
        // For a paged day the records are partial, so they are not consulted; counts.processing
        // and a waiting or generating summary cover that case.
        val summaryPending = summaryApplies || day.counts.processing > 0 ||
            (!paged && records.any { it.status == Mr20RecordStatus.PROCESSING }) ||
            day.summary.status in setOf("waiting", "generating")
        // Title and body appear only when at least one card is ready and canDisplay accepts the
        // summary.
        val summaryReady = day.counts.ready > 0 && day.summary.canDisplay(summaryApplies)
        return Mr20DayUi(
            date = date, records = records,
            status = when {
                // Order matters: processing wins over a failed summary, and EMPTY needs both zero
                // received cards and no surviving records.
                summaryPending -> Mr20DayStatus.PROCESSING
                day.summary.status == "failed" -> Mr20DayStatus.SUMMARY_FAILED
                day.counts.received == 0 && records.isEmpty() -> Mr20DayStatus.EMPTY
                else -> Mr20DayStatus.READY
            },
            summaryTitle = if (summaryReady) day.summary.headline else null,
            summaryBody = if (summaryReady) day.summary.body else null,
            summaryPrevious = summaryReady && (day.summary.showingPrevious == true || summaryPending),
            summaryLanguage = day.summary.language,
            targetLanguage = day.contentLanguage,
            languageReason = day.contentLanguageReason,
            canRetrySummary = day.summary.canRetry == true,
            pendingCardCount = day.summary.pendingCardCount,
            summarySourceIds = day.summary.sourceCardIds ?: emptyList(),
        )
    }

    /**
     * Returns null for sample cards and for cards whose created_at is not a parseable Instant;
     * created_at becomes importedAt and the fallback recordedAt.
     */
    fun record(card: CardVo, zone: ZoneId, key: Boolean): Mr20RecordUi? {
        if (SampleCards.isSample(card)) return null
        val segment = card.payload.info
        val sortTime = runCatching { Instant.parse(card.created_at).atZone(zone).toLocalDateTime() }.getOrNull() ?: return null
        // 早于 2020-01-01 或在未来的会议时间不可信，改用设备文件名推算
        val recordEpoch = segment?.meetingTime
            ?.takeIf { it >= 1_577_836_800_000L
                && !DateFormatter.isFutureRecordingDate(it, Instant.now(), zone) }
            ?: DeviceRecordingTimeResolver.displayRecordingEpoch(
                card.payload.links?.deviceFileKey?.substringAfterLast('/'), zone = zone
            )
        // Null when neither meetingTime nor the device file name gives an epoch; the record then
        // falls back to created_at with timeKnown false, so map drops it.
        val recordAt = recordEpoch?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDateTime() }
        val common = Mr20CardActions.card(card)
        // Minutes round up: 60_001 ms gives (60_001 + 59_999) / 60_000 = 2, and a missing duration
        // gives 0 minutes and a null durationMs; segments is at least 1.
        return Mr20RecordUi(id = card.card_id, recordedAt = recordAt ?: sortTime, importedAt = sortTime,
            title = card.title ?: segment?.title.orEmpty(), description = segment?.digest ?: segment?.summary.orEmpty(),
            minutes = (((segment?.meetingDuration ?: 0L) + 59_999L) / 60_000L).toInt(), keyEvent = key,
            durationMs = segment?.meetingDuration?.takeIf { it > 0L },
            status = when {
                // A known dayViewState from the server decides first; only other or missing values
                // fall through to the meeting task status checks.
                card.dayViewState == "processing" -> Mr20RecordStatus.PROCESSING
                card.dayViewState == "failed" -> Mr20RecordStatus.FAILED
                card.dayViewState == "no_content" -> Mr20RecordStatus.LOW_INFORMATION
                card.dayViewState == "ready" -> Mr20RecordStatus.DONE
                HomeCardActionEligibility.isProcessing(common) -> Mr20RecordStatus.PROCESSING
                // Task statuses 4 and 5 give FAILED and 6 gives LOW_INFORMATION; anything else
                // that is not processing counts as DONE.
                HomeCardActionEligibility.effectiveMeetingTaskStatus(common) in listOf(4, 5) -> Mr20RecordStatus.FAILED
                HomeCardActionEligibility.effectiveMeetingTaskStatus(common) == 6 -> Mr20RecordStatus.LOW_INFORMATION
                else -> Mr20RecordStatus.DONE
            },
            mode = when (segment?.resolvedRecordingMode) {
                "smart" -> Mr20RecordingMode.SMART
                "manual" -> Mr20RecordingMode.MANUAL
                else -> null
            },
            segments = segment?.recordingContext?.segmentCount?.coerceAtLeast(1) ?: 1,
            timeKnown = recordAt != null,
            quotaExhausted = HomeAudioTranscriptionStatus.isQuotaExhaustedFailure(
                card.payload.temp?.meetingTaskStatus,
                card.payload.temp?.meetingTaskStatusText
            ),
            sourceCard = card)
    }

    /**
     * Fetches every page across all recording sources; record is called with key false, so no
     * result is a key event.
     */
    suspend fun all(query: CardFilterQuery, zone: ZoneId): List<Mr20RecordUi> =
        cards(query.toCardsParams(Instant.now(), zone), HomeRecordingSources.ALL).mapNotNull { record(it, zone, false) }

    /**
     * Fetches all type-3 cards from the start of date up to the start of the next day in zone.
     */
    suspend fun dayCards(date: LocalDate, zone: ZoneId): List<CardVo> =
        cards(CardFilterQuery.DEFAULT.toCardsParamsForDateRange(date, date.plusDays(1), zone), setOf(3))

    /**
     * Fetches a single ascending page of up to 100 cards; unlike cards, it throws when
     * beforeCardsFetch returns no read scope.
     */
    suspend fun dayCardsPage(date: LocalDate, zone: ZoneId, cursor: String?, token: AccountEpochToken): CardsPage {
        val sync = AccountReadGuideSync.get(HeraApp.getInstance())
        val scope = requireNotNull(sync.beforeCardsFetch())
        // 读取范围的 token 必须与调用方传入的一致
        check(scope.token == token) { "day cards read scope changed" }
        val response = ApiClient.apiService.getCards(
            "transcript",
            100,
            cursor,
            CardFilterQuery.DEFAULT.copy(order = CardFilterQuery.Order.ASC).toCardsParamsForDateRange(
            date, date.plusDays(1), zone),
            recordingSource = "3",
            accountEpoch = scope.token
        ).await()
        if (!response.success) throw IllegalStateException("Check failed.")
        // observe is called with the same scope, and only after a successful response.
        sync.observe(scope, response.data)
        return CardsPage(response.data, response.has_more, response.next_cursor)
    }

    /**
     * Only cards with transcribe status DONE, from the month's first day to the next month's first
     * day, reach Mr20CalendarMonth.
     */
    suspend fun eventDates(month: YearMonth, zone: ZoneId): Set<LocalDate> {
        val query = CardFilterQuery.DEFAULT.copy(status = CardFilterQuery.TranscribeStatus.DONE)
        return Mr20CalendarMonth.eventDates(
            cards(query.toCardsParamsForDateRange(month.atDay(1), month.plusMonths(1).atDay(1), zone), setOf(3)),
            month,
            zone
        )
    }

    /**
     * api can be replaced by the caller; the fetch lambda strips recording_source from params,
     * always sends "3" and sends no account epoch.
     */
    suspend fun earliestDate(zone: ZoneId, api: ApiService = ApiClient.apiService): Mr20EarliestDate.Result =
        Mr20EarliestDate.load(zone) { params, cursor ->
            val response = api.getCards(
                "transcript",
                100,
                cursor,
                params - "recording_source",
                recordingSource = "3"
            ).await()
            if (!response.success) throw IllegalStateException("Check failed.")
            Mr20EarliestDate.Page(response.data, response.has_more, response.next_cursor)
        }

    /**
     * Follows next_cursor until has_more is false, collecting every page; distinctBy then keeps
     * the first card for each card_id.
     */
    private suspend fun cards(params: Map<String, String>, sources: Set<Int>): List<CardVo> = buildList {
        val cursors = mutableSetOf<String>()
        val sync = AccountReadGuideSync.get(HeraApp.getInstance())
        var cursor: String? = null
        do {
            // The scope is read again before each page and may be null, in which case no account
            // epoch is sent.
            val scope = sync.beforeCardsFetch()
            // A recording_source already in params overrides sources; the key is always removed
            // from params and passed as its own argument.
            val response = ApiClient.apiService.getCards(
                "transcript",
                100,
                cursor,
                params - "recording_source",
                recordingSource = params["recording_source"] ?: HomeRecordingSources.queryValue(sources),
                accountEpoch = scope?.token
            ).await()
            if (!response.success) throw IllegalStateException("Check failed.")
            sync.observe(scope, response.data)
            addAll(response.data)
            // The cursor becomes null when has_more is false, which ends the loop.
            cursor = response.next_cursor.takeIf { response.has_more }
            // has_more with a blank cursor, or a cursor already seen, throws instead of requesting
            // pages without end.
            if (response.has_more && cursor.isNullOrBlank()) throw IllegalStateException("missing cards cursor")
            if (cursor != null && !cursors.add(cursor)) throw IllegalStateException("repeated cards cursor")
        } while (cursor != null)
    }.distinctBy { it.card_id }
}
