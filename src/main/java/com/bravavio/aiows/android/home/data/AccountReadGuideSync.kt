/*
 * Keeps per-account card read state and the home record-actions guide disposition in step with the
 * server, holding queued read changes in private shared preferences keyed by the account
 * fingerprint. Entry points capture a FetchScope from the signed-in session and the epoch gate,
 * and each later step re-checks that token through current, so work started for an account or
 * epoch that has since ended is dropped. Foregrounding runs read initialization first, which
 * builds a complete paged card inventory and then makes one initialize call, and then flushes
 * queued read changes. It also refreshes the guide state once per epoch token. Per-owner mutexes
 * serialize initialization, flushing and guide work, and a server 404 marks the owner as missing,
 * which halts the matching server calls until the next foreground or clear.
 */
package com.bravavio.aiows.android.home.data

import android.content.Context
import android.os.SystemClock
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.home.guide.HomeGuideDisposition
import com.bravavio.aiows.android.home.guide.HomeRecordActionsGuideStore
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/** Owns cloud read and guide transport. */
class AccountReadGuideSync private constructor(context: Context) {
    private val context: Context = context.applicationContext
    private val gate = AccountEpochGates.get(context)
    private val tokens = TokenManager(context)
    /**
     * SupervisorJob keeps one failed background launch from cancelling the collector started in
     * init or any other sibling job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = context.getSharedPreferences(FileName, Context.MODE_PRIVATE)
    /**
     * Storage writes use commit, so each call reports whether the preference actually reached
     * disk; the store can act on that boolean result.
     */
    internal val reads = AccountCardReadStore(object : AccountCardReadStore.Storage {
        override fun read(owner: String) = prefs.getString(key(owner), null)
        override fun write(owner: String, payload: String) = prefs.edit().putString(key(owner), payload).commit()
        override fun remove(owner: String) = prefs.edit().remove(key(owner)).commit()
    })
    /**
     * Each map lazily holds one Mutex per owner; getOrPut on ConcurrentHashMap may build an extra
     * Mutex under a race, but only the stored one is ever returned.
     */
    private val initLocks = ConcurrentHashMap<String, Mutex>()
    private val flushLocks = ConcurrentHashMap<String, Mutex>()
    private val guideLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * Elapsed-realtime milliseconds of the last initialization attempt per owner, used for the
     * 30-second cooldown.
     */
    private val lastInitAttempt = ConcurrentHashMap<String, Long>()
    /**
     * Owners for which the read or guide endpoints answered 404; the matching server calls are
     * skipped until onForeground or clearForOwner removes them.
     */
    private val readMissing = ConcurrentHashMap.newKeySet<String>()
    private val guideMissing = ConcurrentHashMap.newKeySet<String>()
    /**
     * Tokens whose guide state has been fetched or found missing in this epoch; guideInFlight
     * ensures at most one refresh per token at a time.
     */
    private val guideReady = ConcurrentHashMap.newKeySet<AccountEpochToken>()
    private val guideInFlight = ConcurrentHashMap.newKeySet<AccountEpochToken>()
    /**
     * Monotonic change counter: observers only need to see that it moved, not its value.
     */
    private val _changes = MutableStateFlow(0L)
    val changes: StateFlow<Long> = _changes.asStateFlow()

    init {
        scope.launch {
            SessionEndCoordinator.get(context).requests.collect { owner ->
                // The request names the owner by fingerprint, while clearForOwner takes the user
                // id and derives the fingerprint itself: the signed-in user it matches is cleared.
                tokens.getCurrentSession()?.userId?.takeIf { key(it) == owner.fingerprint }?.let(::clearForOwner)
            }
        }
    }

    /**
     * Snapshot of who the work is for; revision is the read store's revision for that owner at
     * capture time.
     */
    data class FetchScope(val owner: String, val token: AccountEpochToken, val revision: Long)

    private fun key(owner: String) = AccountEpochGates.fingerprintFor(owner)
    /**
     * Returns null when no non-blank user is signed in or the gate refuses a token for that user's
     * fingerprint.
     */
    private fun capture(): FetchScope? {
        val owner = tokens.getCurrentSession()?.userId?.takeIf(String::isNotBlank) ?: return null
        val token = gate.capture(key(owner)) ?: return null
        return FetchScope(owner, token, reads.revision(owner))
    }
    internal fun current(request: FetchScope): Boolean {
        return gate.isTokenValid(request.token)
    }
    internal fun changed() {
        _changes.update { it + 1 }
    }
    /**
     * Null means the gate has no live epoch for this owner. While the read endpoint is missing,
     * only locally queued entries count, so only a card with a pending entry gets a value.
     */
    fun readOverride(owner: String, cardId: String): Boolean? {
        gate.capture(key(owner)) ?: return null
        return if (readMissing.contains(owner)) reads.pending(owner)[cardId]?.read else reads.readOverride(owner, cardId)
    }
    /**
     * True once a local disposition exists, or once the current epoch's guide refresh has finished
     * or hit 404.
     */
    fun guideReadyForDisplay(owner: String): Boolean =
        HomeRecordActionsGuideStore.get().dispositionOf(owner) != null ||
            gate.capture(key(owner))?.let(guideReady::contains) == true

    /**
     * If the store cannot be made durable, the request comes back with its original revision and
     * no background work is launched. Otherwise it returns null if the epoch ended meanwhile, or a
     * scope whose revision comes from beginRead.
     */
    internal suspend fun beforeCardsFetch(): FetchScope? = withContext(Dispatchers.IO) {
        val request = capture() ?: return@withContext null
        if (!reads.ensureDurable(request.owner) { current(request) }) return@withContext request
        scope.launch { runBeforeCardsFetch(request) }
        if (!current(request)) null else request.copy(revision = reads.beginRead(request.owner))
    }
    internal suspend fun observe(request: FetchScope?, cards: List<CardVo>) {
        withContext(Dispatchers.IO) {
            observeCards(request, cards)
        }
    }

    /**
     * Clearing the missing flags and the cooldown gives every foreground a fresh attempt at
     * initialization, flushing and the guide.
     */
    fun onForeground() {
        val request = capture() ?: return
        readMissing.remove(request.owner)
        guideMissing.remove(request.owner)
        lastInitAttempt.remove(request.owner)
        scope.launch {
            if (!reads.ensureDurable(request.owner) { current(request) }) return@launch
            // Initialization runs before the flush, so queued changes are sent only after the
            // one-time setup has been attempted.
            ensureInitialized(request)
            flush(request)
        }
        // add returns false while a refresh for this token is running, which stops duplicate
        // refreshes. Removing the ready mark and signalling a change hides the guide until the
        // refresh settles.
        if (guideInFlight.add(request.token)) {
            guideReady.remove(request.token)
            changed()
            scope.launch {
                try { refreshGuide(request) } finally { guideInFlight.remove(request.token) }
            }
        }
    }

    /**
     * Ignored unless the owner is the signed-in user; a flush is launched only when the enqueue
     * was accepted.
     */
    fun onCardOpened(owner: String, cardId: String) {
        val request = capture()?.takeIf { it.owner == owner } ?: return
        if (reads.enqueue(owner, cardId, true) { current(request) }) {
            changed()
            launchFlush(request)
        }
    }
    /**
     * Returns false if the caller's epoch token is not the current one, or the owner differs, or
     * the store refuses the change; true means it was queued and a flush launched.
     */
    fun setCardRead(owner: String, cardId: String, read: Boolean, expectedEpoch: AccountEpochToken): Boolean {
        val request = capture()?.takeIf { it.owner == owner && it.token == expectedEpoch } ?: return false
        if (!reads.enqueue(owner, cardId, read) { current(request) }) return false
        changed()
        launchFlush(request)
        return true
    }
    /**
     * Shares the guide lock with refreshGuide, so a user choice is not sent while a refresh is
     * merging the server state.
     */
    fun onGuideDisposition(owner: String, disposition: HomeGuideDisposition) {
        val request = capture()?.takeIf { it.owner == owner } ?: return
        scope.launch { guideLocks.getOrPut(owner) { Mutex() }.withLock { putGuide(request, disposition) } }
    }

    internal suspend fun ensureInitialized(request: FetchScope) {
        initLocks.getOrPut(request.owner) { Mutex() }.withLock {
            val owner = request.owner
            // Skips if stale, already initialized, unusable, or the endpoint was found missing.
            if (!current(request) || reads.initialized(owner) || !reads.usable(owner) || readMissing.contains(owner)) return
            val now = SystemClock.elapsedRealtime()
            // With no earlier attempt the default of minus the cooldown always passes; e.g. an
            // attempt at 100000 ms blocks retries until 130000 ms, so a retry at 120000 ms returns
            // here.
            if (now - (lastInitAttempt[owner] ?: (-InitCooldownMs)) < InitCooldownMs) return
            // Recorded before any network call, so failed or timed-out attempts are throttled as
            // well.
            lastInitAttempt[owner] = now
            try {
                val inventory = completeAccountInventory(request) ?: return
                // Prefer a previously saved plan entry for each card still in the inventory.
                val saved = reads.initPlan(owner)?.associateBy { it.id }.orEmpty()
                val candidates = inventory.map { saved[it.id] ?: it }
                // The plan is persisted before the server call; if saving fails or the epoch ends,
                // initialization stops.
                if (!reads.saveInitPlan(owner, candidates) { current(request) }) return
                // Cards the user has already marked read locally are taken out of the unread set
                // sent to the server.
                val unread = AccountReadInitPlanner.unread(
                    candidates,
                    ReadCardStore.hasLocalReadHistory(context, owner),
                ).filter { reads.readOverride(owner, it) != true }
                if (!AccountReadInitPlanner.canInitialize(unread) || !current(request)) return
                // Each child request gets 4 seconds; a timeout returns quietly and the cooldown
                // delays the retry.
                val response = withTimeoutOrNull(ChildRequestMs) { initializeCardRead(unread, request) } ?: return
                if (!current(request) || !response.success) return
                val data = response.data ?: return
                val applied = data.applied ?: return
                val epoch = DateFormatter.parseIsoToEpochMs(data.initializedAt) ?: return
                val states = AccountReadInitPlanner.migration(candidates, applied, epoch)
                // The last argument is !applied, so the store learns whether the server took this
                // call's unread set.
                if (reads.initialize(owner, epoch, states, !applied) { current(request) }) changed()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Other errors are swallowed; only a 404 while still current marks the read
                // endpoint missing.
                if (error is HttpException && error.code() == 404 && current(request)) readMissing.add(owner)
            }
        }
    }
    /**
     * Returns the full list of the owner's transcript cards, active then trashed, or null if
     * anything about the listing cannot be trusted, including the 60-second overall limit.
     */
    private suspend fun completeAccountInventory(request: FetchScope): List<LocalReadCandidate>? =
        withTimeoutOrNull(AccountInitializationWarrantyMs) {
        val candidates = mutableListOf<LocalReadCandidate>()
        val ownedIds = mutableSetOf<String>()
        // The 100-page budget is shared by both passes; the 101st page request returns null.
        var pages = 100
        // The active pass asks the server to leave out initialized cards; the trashed pass lists
        // every trashed card.
        for (trashed in listOf(false, true)) {
            val inventory = AccountReadInventory()
            var cursor: String? = null
            do {
                if (pages-- <= 0 || !current(request)) return@withTimeoutOrNull null
                val response = ApiClient.getApiService().getCards(
                    "transcript",
                    100,
                    cursor,
                    if (trashed) mapOf("state" to "trashed") else emptyMap(),
                    excludeInitialized = if (trashed) null else true,
                    accountEpoch = request.token,
                ).await()
                if (!current(request) || !response.success) return@withTimeoutOrNull null
                val remoteCards = response.data.filterNot(SampleCards::isSample)
                if (
                    remoteCards.any {
                        // A card that is not a transcript, belongs to another user, or repeats an
                        // id already seen in either pass voids the whole inventory.
                        !serverTarget(it) || it.user_id != request.owner || !ownedIds.add(it.card_id)
                    }
                ) return@withTimeoutOrNull null
                // The inventory checks each page against the reported total, the cursor and
                // has_more, and sets complete to end the loop.
                if (
                    !inventory.accept(
                    response.total,
                    remoteCards.map(CardVo::card_id),
                    response.has_more,
                    response.next_cursor,
                    )
                ) return@withTimeoutOrNull null
                candidates += remoteCards.map { card ->
                    LocalReadCandidate(
                        card.card_id,
                        DateFormatter.parseIsoToEpochMs(card.created_at),
                        ReadCardStore.isReadLocalForOwner(context, request.owner, card.card_id, card.created_at),
                        ReadCardStore.explicitlyRead(context, card.card_id),
                    )
                }
                cursor = response.next_cursor
            } while (!inventory.complete)
        }
        candidates
    }
    private fun launchFlush(request: FetchScope) {
        scope.launch { flush(request) }
    }
    /**
     * Batches are sent in order; any stale epoch, failure, timeout or error stops the flush and
     * leaves the remaining entries pending for the next call.
     */
    internal suspend fun flush(request: FetchScope) {
        flushLocks.getOrPut(request.owner) { Mutex() }.withLock {
            val owner = request.owner
            if (!reads.ensureDurable(owner) { current(request) } ||
                !current(request) ||
                readMissing.contains(owner)
            ) return
            for (batch in pendingReadBatches(reads.pending(owner))) {
                if (!current(request)) return
                val submitted = batch.submitted
                try {
                    val response = withTimeoutOrNull(ChildRequestMs) { setCardReadState(batch, submitted, request) }
                        ?: return
                    if (!current(request) || !response.success) return
                    val results = response.data?.results ?: return
                    // Only the submitted entries are settled, so changes queued while the request
                    // ran stay pending.
                    if (reads.settle(owner, submitted, results) { current(request) }) changed()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    if (error is HttpException && error.code() == 404 && current(request)) readMissing.add(owner)
                    return
                }
            }
        }
    }
    /**
     * Runs under the guide lock, so it calls putGuide directly rather than through
     * onGuideDisposition, which would wait on the same lock.
     */
    private suspend fun refreshGuide(request: FetchScope) {
        guideLocks.getOrPut(request.owner) { Mutex() }.withLock {
            if (!current(request)) return
            try {
                val response = withTimeoutOrNull(ChildRequestMs) { fetchGuideStates(request) } ?: return
                if (!current(request) || !response.success) return
                // Only the entry for this guide name and version is used; other entries are
                // ignored.
                val state = response.data?.states?.firstOrNull {
                    it.guide == GUIDE && it.version == VERSION
                }
                val remote = state?.state?.let { disposition(it) }
                val store = HomeRecordActionsGuideStore.get()
                remote?.let { store.mergeRemoteDisposition(request.owner, it) { current(request) } }
                // Legacy migration runs whether or not the server had a state, before the guide is
                // marked ready.
                store.migrateLegacyPreference(request.owner) { current(request) }
                guideReady.add(request.token)
                changed()
                val desired = store.cloudDispositionOf(request.owner)
                // If the local cloud disposition differs from what the server returned, including
                // when the server had none, it is pushed back up.
                if (desired != null && desired != remote) putGuide(request, desired)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // A 404 still marks the guide ready so display is not held back, and blocks later
                // puts until the next foreground.
                if (error is HttpException && error.code() == 404 && current(request)) {
                    guideMissing.add(request.owner)
                    guideReady.add(request.token)
                    changed()
                }
            }
        }
    }
    private suspend fun putGuide(request: FetchScope, value: HomeGuideDisposition) {
        if (!current(request) || request.owner in guideMissing) return
        try {
            val response = withTimeoutOrNull(ChildRequestMs) { putGuideState(value, request) } ?: return
            if (!current(request) || !response.success) return
            // The reply must echo this guide name and version and a known state; anything else is
            // dropped without merging.
            val state = response.data?.takeIf { it.guide == GUIDE && it.version == VERSION }?.state ?: return
            val disposition = disposition(state) ?: return
            if (HomeRecordActionsGuideStore.get().mergeRemoteDisposition(request.owner, disposition) { current(request) }) changed()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
        }
    }
    /**
     * With no owner, succeeds only if the preferences file is already empty; otherwise it throws
     * IllegalStateException.
     */
    fun clearForDeletion(owner: String?) {
        if (owner.isNullOrBlank()) {
            check(prefs.all.isEmpty()) { "account read state deletion owner missing" }
            return
        }
        clearForOwner(owner)
    }
    /**
     * Throws if the store cannot clear the owner. The missing flags, cooldown and ready marks are
     * reset only after the store is cleared.
     */
    fun clearForOwner(owner: String) {
        check(reads.clear(owner)) { "account read state cleanup failed" }
        readMissing.remove(owner)
        guideMissing.remove(owner)
        lastInitAttempt.remove(owner)
        // Ready marks are held per token, so they are matched by the owner's fingerprint to drop
        // every epoch of this owner.
        guideReady.removeAll { it.ownerFingerprint == key(owner) }
        changed()
    }

    companion object {
        @Volatile private var instance: AccountReadGuideSync? = null
        /**
         * Double-checked singleton: the first caller's context is used, reduced to the application
         * context by the constructor.
         */
        fun get(context: Context): AccountReadGuideSync = instance ?: synchronized(this) {
            instance ?: AccountReadGuideSync(context).also { instance = it }
        }
        /**
         * Either type field equal to transcript qualifies, provided the card is not a sample.
         */
        fun serverTarget(card: CardVo): Boolean =
            (card.type == "transcript" || card.card_type == "transcript") &&
                !SampleCards.isSample(card)
        /**
         * Maps the server's state string; any other value yields null and is never merged.
         */
        private fun disposition(value: String): HomeGuideDisposition? = when (value) {
            "completed" -> HomeGuideDisposition.COMPLETED
            "dismissed" -> HomeGuideDisposition.DISMISSED
            else -> null
        }
        private const val FileName = "hera_account_read_state_v1"
        private const val InitCooldownMs = 30_000L
        private const val ChildRequestMs = 4_000L
        private const val AccountInitializationWarrantyMs = 60_000L
        private const val GUIDE = "home_record_actions"
        private const val VERSION = 1
    }
}
