/*
 * Holds the home screen's state and a few cache operations on cards. LiveData carries the current
 * user id and tab indices. StateFlows carry anchor-based paging, sample cards, date group counts
 * and a separate filtered-query snapshot, and currentDateQueryContext picks between the filter's
 * date context and the default one depending on whether a filter is active. Card status changes
 * read an entity from CardRepository, change its temp payload in place and write it back. Paging
 * loads must pair each successful tryBeginPageLoad with endPageLoad, and the reconcile helpers in
 * the companion decide how server replies merge into the current PagingState.
 */
package com.bravavio.aiows.android.home.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardEntity
import com.bravavio.aiows.android.home.data.BindRetryFailureGrace
import com.bravavio.aiows.android.home.data.CardRepository
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class HomeViewModel(private val cardRepository: CardRepository) : ViewModel() {

    val defaultDateQueryContext: DateQueryContext
        get() = _defaultDateQueryContext

    val currentDateQueryContext: DateQueryContext
        get() = if (isFiltered()) _filterState.value.dateQueryContext else defaultDateQueryContext

    /**
     * The default argument is evaluated per call, so calling with no context stamps the current
     * instant and system zone.
     */
    fun beginDateQuery(context: DateQueryContext = DateQueryContext()) {
        _defaultDateQueryContext = context
    }

    fun restartFilteredDateQuery(context: DateQueryContext = DateQueryContext()) {
        // Swaps the date context and drops paging data that depended on the old one, but keeps
        // query, cards, isLoading and offline as they were.
        _filterState.update {
            it.copy(
                dateQueryContext = context,
                cursor = null,
                hasMore = false,
                error = false,
                total = null,
                groupCounts = null
            )
        }
    }

    private val _currentUserId = MutableLiveData<String>()
    val currentUserId: LiveData<String>
        get() = _currentUserId

    fun updateCurrentUserId(data: String) {
        _currentUserId.value = data
    }

    private val _tabIndex = MutableLiveData<Pair<Int,Int>>()
    val tabIndex: LiveData<Pair<Int,Int>>
        get() = _tabIndex

    fun updateTabIndex(index:Pair<Int,Int>){
        _tabIndex.value = index
    }


    private val _tabIndexSrc = MutableLiveData<Int>()
    val tabIndexSrc: LiveData<Int>
        get() = _tabIndexSrc

    fun updateTabIndexSrc(index:Int){
        _tabIndexSrc.value = index
    }

    /** Moves a cached card from the queued status `0` to processing `3`; any other status is left as is. */
    suspend fun markCardProcessing(cardId: String) {
        // Returns silently when the card is not cached or has no temp payload; the entity is
        // mutated in place and then stored again.
        val entity = cardRepository.queryCardById(cardId) ?: return
        val temp = entity.payload.temp ?: return
        if (temp.meetingTaskStatus != 0) return
        temp.meetingTaskStatus = 3
        cardRepository.insertCard(entity)
    }

    suspend fun beginBindRetryProcessing(cardId: String) {
        // The grace entry is registered before the lookup, so it is recorded even when the card is
        // not cached.
        bindRetryFailureGrace.begin(cardId)
        val entity = cardRepository.queryCardById(cardId) ?: return
        val temp = entity.payload.temp ?: return
        // Only statuses 4 and above are reset: a card at 5 becomes 3 with its status text cleared,
        // while a card at 2 is left untouched.
        if (temp.meetingTaskStatus < 4) return
        temp.meetingTaskStatus = 3
        temp.meetingTaskStatusText = null
        cardRepository.insertCard(entity)
    }

    fun clearBindRetryGrace(cardId: String) {
        bindRetryFailureGrace.clear(cardId)
    }

    fun applyBindRetryGrace(card: CardVo): CardVo {
        val temp = card.payload.temp ?: return card
        // The grace helper decides which status should show for this card id; the text is cleared
        // only when that status differs, so an unchanged card keeps its text.
        val nextStatus = bindRetryFailureGrace.visibleStatus(card.card_id, temp.meetingTaskStatus)
        if (nextStatus != temp.meetingTaskStatus) {
            temp.meetingTaskStatus = nextStatus
            temp.meetingTaskStatusText = null
        }
        // The same instance is returned after in-place mutation, not a copy.
        return card
    }

    /** Guard against concurrent offline recovery sweeps. */
    @Volatile
    private var offlineRecoveryRunning = false

    fun tryBeginOfflineRecovery(): Boolean {
        // Each true result marks a sweep as running; endOfflineRecovery must follow it or every
        // later call returns false.
        if (offlineRecoveryRunning) return false
        offlineRecoveryRunning = true
        return true
    }

    fun endOfflineRecovery() {
        offlineRecoveryRunning = false
    }

    /** Cached cards that still need offline recovery. Recording rows
     *  (`subType == transcript_box`) are excluded. */
    suspend fun scanOfflineRecoveryCandidates(): List<CardEntity> {
        // Loads every cached card and filters in memory with the companion predicate.
        return cardRepository.queryAllCards().filter { entity -> isOfflineRecoveryCandidate(entity) }
    }

    /** Toast latch: the recovery no-network toast fires at most once
     *  until [resetNoNetworkToast] is called. */
    private var recoveryNoNetworkToastShown = false

    fun shouldToastNoNetwork(): Boolean {
        // First call returns true and sets the latch; later calls return false until reset.
        if (recoveryNoNetworkToastShown) return false
        recoveryNoNetworkToastShown = true
        return true
    }

    fun resetNoNetworkToast() {
        recoveryNoNetworkToastShown = false
    }

    // ---- Based on the anchor of paging ----
    data class PagingState(
        val oldestLoadedMeetingAt: Long? = null,
        val oldestLoadedCardId: String? = null,
        val serverNextCursor: String? = null,
        val isLoading: Boolean = false,
        val serverHasMore: Boolean = false,
        val serverEndReached: Boolean = false,
        val loadMoreError: Boolean = false,
    )

    private val _pagingState = MutableStateFlow(PagingState())
    val pagingState: StateFlow<PagingState> = _pagingState.asStateFlow()

    /** Atomically transitions isLoading from false to true. Returns false (and leaves
     *  state unchanged) if isLoading is already true. Caller MUST call [endPageLoad]
     *  when the load completes — pair every `true` with an `end`. */
    fun tryBeginPageLoad(): Boolean {
        var wasLoading = false
        _pagingState.update { current ->
            wasLoading = current.isLoading
            if (current.isLoading) current else current.copy(isLoading = true)
        }
        /**
         * True means this caller flipped isLoading on and owns the matching endPageLoad.
         */
        return !wasLoading
    }

    fun endPageLoad() {
        _pagingState.update { it.copy(isLoading = false) }
    }

    fun setLoadedAnchor(meetingAt: Long?, cardId: String?) {
        _pagingState.update {
            it.copy(
                oldestLoadedMeetingAt = meetingAt,
                oldestLoadedCardId = cardId,
            )
        }
    }

    /**
     * Clears the anchor, end flag and error so paging restarts from the newest cards; isLoading is
     * left alone so an in-flight load still ends through endPageLoad.
     */
    fun resetPagingToTop(serverHasMore: Boolean, serverNextCursor: String? = null) {
        _pagingState.update {
            it.copy(
                oldestLoadedMeetingAt = null,
                oldestLoadedCardId = null,
                serverNextCursor = serverNextCursor,
                serverHasMore = serverHasMore,
                serverEndReached = false,
                loadMoreError = false,
            )
        }
    }

    fun setServerHasMore(
        serverHasMore: Boolean,
        firstPageCursor: String? = null,
        serverTotal: Int? = null,
        cachedCount: Int? = null,
    ) {
        // Merging is done by reconcileFirstPageContinuation inside update, so it is applied to the
        // latest state atomically.
        _pagingState.update { state ->
            reconcileFirstPageContinuation(
                state = state,
                serverHasMore = serverHasMore,
                firstPageCursor = firstPageCursor,
                serverTotal = serverTotal,
                cachedCount = cachedCount,
            )
        }
    }

    fun onServerPageLoaded(serverHasMore: Boolean, serverNextCursor: String?) {
        _pagingState.update {
            it.copy(
                serverNextCursor = serverNextCursor,
                serverHasMore = serverHasMore,
                serverEndReached = !serverHasMore,
                loadMoreError = false,
            )
        }
    }

    fun onRevalidatedServerWindow(expected: PagingState, hasMore: Boolean, cursor: String?) {
        // The reply is applied only if the window has not moved since the snapshot `expected` was
        // taken; otherwise the current state is kept.
        _pagingState.update { current -> reconcileRevalidatedWindow(current, expected, hasMore, cursor) }
    }

    fun clearLoadMoreError() {
        _pagingState.update { it.copy(loadMoreError = false) }
    }

    fun setLoadMoreError() {
        _pagingState.update { it.copy(loadMoreError = true) }
    }
    // ---- end ----

    // ---- Sample cards ----
    private val _sampleCards = MutableStateFlow<List<CardVo>>(emptyList())

    val sampleCardsSignal: StateFlow<List<CardVo>> = _sampleCards.asStateFlow()

    /** The sample cards that are currently visible. */
    val sampleCards: List<CardVo> get() = SampleCards.visible(_sampleCards.value)

    /** Applies a server list page to the sample cards. */
    fun onServerListPage(hasMore: Boolean, samples: List<CardVo>) {
        // Merge rules belong to SampleCards; the update keeps concurrent pages from overwriting
        // each other.
        _sampleCards.update { current -> SampleCards.applyServerPage(current, hasMore, samples) }
    }
    // ---- end ----

    // ---- Date group counts ----
    private val _dateGroupCounts = MutableStateFlow<List<Int>?>(null)
    val dateGroupCounts: StateFlow<List<Int>?> = _dateGroupCounts.asStateFlow()

    fun setDateGroupCounts(counts: List<Int>?) {
        // Null is allowed and stored as is.
        _dateGroupCounts.value = counts
    }
    // ---- end ----

    // ---- Filtered query state ----
    /** Snapshot of a filtered query; [applyFilter] and [clearFilter] replace it wholesale. */
    data class FilterState(
        val query: CardFilterQuery = CardFilterQuery.DEFAULT,
        val dateQueryContext: DateQueryContext = DateQueryContext(),
        val cards: List<CardVo> = emptyList(),
        val cursor: String? = null,
        val hasMore: Boolean = false,
        val isLoading: Boolean = false,
        val error: Boolean = false,
        val offline: Boolean = false,
        val total: Int? = null,
        val groupCounts: List<Int>? = null,
    )

    data class DateQueryContext(
        val reference: Instant = Instant.now(),
        val zone: ZoneId = ZoneId.systemDefault(),
    )

    private val _filterState = MutableStateFlow(FilterState())
    val filterState: StateFlow<FilterState> = _filterState.asStateFlow()
    /**
     * Written by beginDateQuery and read through defaultDateQueryContext, possibly from other
     * threads.
     */
    @Volatile
    private var _defaultDateQueryContext = DateQueryContext()

    fun isFiltered(): Boolean = _filterState.value.query.isActive()

    fun applyFilter(query: CardFilterQuery) {
        /**
         * Replaces the whole snapshot, dropping previous cards, cursor, totals and errors;
         * isLoading starts true only for an active query.
         */
        _filterState.value = FilterState(query = query, isLoading = query.isActive())
    }

    fun clearFilter() {
        _filterState.value = FilterState()
    }

    /** append = add to the loaded cards; false = replace them with a fresh first page. */
    fun onFilteredPageLoaded(
        cards: List<CardVo>,
        nextCursor: String?,
        hasMore: Boolean,
        total: Int?,
        groups: List<Int>?,
        append: Boolean,
    ) {
        // When appending, total and group counts from the first page win: with state.total 42 and
        // a new total 40 the result stays 42, and with state.total null it becomes 40.
        _filterState.update { state ->
            state.copy(
                cards = if (append) state.cards + cards else cards,
                cursor = nextCursor,
                hasMore = hasMore && nextCursor != null,
                isLoading = false,
                error = false,
                offline = false,
                total = if (append) state.total ?: total else total,
                groupCounts = if (append) state.groupCounts ?: groups else groups,
            )
        }
    }

    fun setFilteredLoading(loading: Boolean) {
        _filterState.update { it.copy(isLoading = loading) }
    }

    fun clearFilteredError() {
        _filterState.update { it.copy(error = false) }
    }

    fun setFilteredError() {
        // Error and offline are exclusive: setting the error clears offline and stops loading.
        _filterState.update { it.copy(isLoading = false, error = true, offline = false) }
    }

    /** Marks the filtered query as offline and clears its paging data. */
    fun setFilteredOffline() {
        // Keeps the query and already loaded cards, so the list can still be shown while no
        // further page can be fetched.
        _filterState.update {
            it.copy(
                cursor = null,
                hasMore = false,
                isLoading = false,
                error = false,
                offline = true,
                total = null,
                groupCounts = null,
            )
        }
    }
    // ---- end ----

    companion object {
        /** Server page size. */
        const val PAGE_SIZE = 20

        /**
         * True for cards that are not recording rows and whose task status is
         * missing or still queued (`0`).
         */
        internal fun isOfflineRecoveryCandidate(entity: CardEntity): Boolean {
            // Recording rows never qualify, whatever their status.
            if(entity.payload.info.subType == "transcript_box") {
                return false
            }
            val status = entity.payload.temp?.meetingTaskStatus
            return status == null || status == 0
        }

        fun reconcileRevalidatedWindow(
            current: PagingState,
            expected: PagingState,
            hasMore: Boolean,
            cursor: String?,
        ): PagingState {
            // Compares cursor, anchor and end flag only; isLoading, serverHasMore and
            // loadMoreError may differ without rejecting the reply.
            return if (
                current.serverNextCursor == expected.serverNextCursor &&
                current.oldestLoadedMeetingAt == expected.oldestLoadedMeetingAt &&
                current.oldestLoadedCardId == expected.oldestLoadedCardId &&
                current.serverEndReached == expected.serverEndReached
            ) {
                // Example: expected and current both have cursor "a" and no end, so cursor becomes
                // the new value, hasMore true gives serverEndReached false, and the error clears.
                current.copy(
                    serverNextCursor = cursor,
                    serverHasMore = hasMore,
                    serverEndReached = !hasMore,
                    loadMoreError = false,
                )
            } else {
                current
            }
        }

        fun reconcileFirstPageContinuation(
            state: PagingState,
            serverHasMore: Boolean,
            firstPageCursor: String?,
            serverTotal: Int?,
            cachedCount: Int?,
        ): PagingState = when {
            // Reopens paging after the end was reached when the server now reports more than is
            // cached, for example total 45 against 20 cached with first-page cursor "c" sets the
            // cursor to "c" and clears the end flag.
            state.serverEndReached &&
                serverHasMore &&
                !firstPageCursor.isNullOrBlank() &&
                serverTotal != null &&
                cachedCount != null &&
                serverTotal > cachedCount -> state.copy(
                    serverNextCursor = firstPageCursor,
                    serverHasMore = true,
                    serverEndReached = false,
                    loadMoreError = false,
                )
            // End reached but no reason to reopen, for example 45 cached of 45: serverHasMore
            // stays as it was, and the first-page cursor fills the cursor only when none is set.
            state.serverEndReached -> state.copy(
                serverNextCursor = state.serverNextCursor ?: firstPageCursor,
                loadMoreError = false,
            )
            else -> state.copy(
                serverNextCursor = state.serverNextCursor ?: firstPageCursor,
                serverHasMore = serverHasMore,
                loadMoreError = false,
            )
        }
    }

    /**
     * Shared by beginBindRetryProcessing, clearBindRetryGrace and applyBindRetryGrace, keyed by
     * card id.
     */
    private val bindRetryFailureGrace = BindRetryFailureGrace()

}
