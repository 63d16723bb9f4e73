package com.bravavio.aiows.android.fignote.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ApiService
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.TodoDto
import com.bravavio.aiows.android.fignote.bean.NoteSection
import com.bravavio.aiows.android.fignote.bean.NoteTask
import com.bravavio.aiows.android.fignote.data.NoteListPage
import com.bravavio.aiows.android.fignote.data.NoteListPager
import com.bravavio.aiows.android.fignote.data.NotePrefs
import com.bravavio.aiows.android.fignote.data.TodoFieldPatch
import com.bravavio.aiows.android.fignote.data.TodoMapper
import com.bravavio.aiows.android.fignote.data.TodoRepository
import com.bravavio.aiows.android.fignote.data.TodoSaveResult
import com.bravavio.aiows.android.fignote.data.todoDeletionNeedsReconciliation
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Drives the Fig Note 待办 / 笔记 lists.
 *
 *  - In-progress TODOs are published as [NoteSection]s, grouped by date or by meeting.
 *  - In-progress TODOs, completed TODOs and notes are each backed by an independent pager with
 *    its own [ListStatus].
 *  - Reads and mutations are bound to [displayEpoch], the account the UI is showing. Callbacks
 *    capture the request epoch and publish only while that epoch is still valid and still displayed.
 */
class NoteViewModel(
    application: Application,
    private val todoRepo: TodoRepository,
    private val cardsApi: ApiService,
    internal val epochGate: AccountEpochGate,
    private val uiScheduler: Scheduler,
    private val ioScheduler: Scheduler,
    initialFilterByDate: Boolean,
    private val persistFilter: (Boolean) -> Unit,
) : AndroidViewModel(application) {

    /**
     * Production wiring: the main-thread and io schedulers, and the filter preference read from
     * and written to NotePrefs.
     */
    constructor(application: Application) : this(
        application = application,
        todoRepo = TodoRepository(ApiClient.getTodoApiService()),
        cardsApi = ApiClient.getApiService(),
        epochGate = AccountEpochGates.get(application),
        uiScheduler = AndroidSchedulers.mainThread(),
        ioScheduler = Schedulers.io(),
        initialFilterByDate = NotePrefs.getFilterByDate(application),
        persistFilter = { NotePrefs.setFilterByDate(application, it) },
    )

    /**
     * Per-list state derived from a pager by status(); more is true while the pager still holds a
     * next cursor, and refreshing is true while a load is running with the pager's retryRefresh
     * set.
     */
    data class ListStatus(
        val loaded: Boolean,
        val loading: Boolean,
        val failed: Boolean,
        val more: Boolean,
        val refreshing: Boolean = false,
    )

    /**
     * Compared by identity only, so each loadAllForSelection call has a distinct token even for
     * the same list kind.
     */
    private class SelectionRead(val notes: Boolean)

    /**
     * The running selection read (at most one at a time), and the cancel callback for the page it
     * is currently waiting on.
     */
    private var activeSelectionRead: SelectionRead? = null
    private var cancelSelectionPage: (() -> Unit)? = null

    private val disposables = CompositeDisposable()

    // The account whose lists are on screen; null until the first load captures an epoch, and
    // switching to another account resets every pager.
    internal var displayEpoch: AccountEpochToken? = null

    private val activePages = NoteListPager<TodoDto> { it.todoId }
    private val completedPages = NoteListPager<TodoDto> { it.todoId }
    private val notePages = NoteListPager<CardVo> { it.card_id }
    private val _activeStatus = MutableLiveData(ListStatus(false, false, false, false))
    val activeStatus: LiveData<ListStatus> = _activeStatus
    private val _completedStatus = MutableLiveData(ListStatus(false, false, false, false))
    val completedStatus: LiveData<ListStatus> = _completedStatus
    private val _notesStatus = MutableLiveData(ListStatus(false, false, false, false))
    val notesStatus: LiveData<ListStatus> = _notesStatus
    private var todoLoaded = false

    private val _inProgressSections = MutableLiveData<List<NoteSection>>(emptyList())
    val inProgressSections: LiveData<List<NoteSection>> = _inProgressSections

    private val _completed = MutableLiveData<List<NoteTask>>(emptyList())
    val completed: LiveData<List<NoteTask>> = _completed

    private val _notes = MutableLiveData<List<CardVo>>(emptyList())
    val notes: LiveData<List<CardVo>> = _notes

    private val _todoEmpty = MutableLiveData(false)
    val todoEmpty: LiveData<Boolean> = _todoEmpty

    private val _noteEmpty = MutableLiveData(false)
    val noteEmpty: LiveData<Boolean> = _noteEmpty

    // Failures of user mutations on the displayed account; cleared with [consumeError].
    private val _errors = MutableLiveData<Throwable?>()
    val errors: LiveData<Throwable?> = _errors

    private var lastInProgressTodos: List<TodoDto> = emptyList()
    private var lastCompletedTodos: List<TodoDto> = emptyList()

    /**
     * In-progress TODOs grouped by date ([filterByDate] = true) or by the meeting they came from
     * ([filterByDate] = false). Assignment persists the choice and regroups the cached rows.
     */
    var filterByDate: Boolean = initialFilterByDate
        set(value) {
            // Unchanged values return early, so the preference is not rewritten and the sections
            // are not rebuilt.
            if (field == value) return
            field = value
            persistFilter(value)
            rebuildInProgressSections()
        }

    /** Reloads the in-progress and completed TODO lists from their first pages. */
    fun refreshTodos() {
        loadTodos(completed = false, reset = true)
        loadTodos(completed = true, reset = true)
    }

    internal fun refreshTodosAfterMutation() {
        activeSelectionRead?.let { if (!it.notes) cancelSelectionRead() }
        refreshTodos()
    }

    internal fun refreshNotesAfterMutation() {
        activeSelectionRead?.let { if (it.notes) cancelSelectionRead() }
        refreshNotes()
    }

    fun loadMoreActive() {
        loadTodos(completed = false, reset = false)
    }

    fun loadMoreCompleted() {
        loadTodos(completed = true, reset = false)
    }

    fun retryActive() {
        // Restarts from the first page if nothing has loaded yet or the pager's retryRefresh flag
        // is set; otherwise it requests the next page again.
        loadTodos(completed = false, reset = !activePages.loaded || activePages.retryRefresh)
    }

    fun retryCompleted() {
        loadTodos(completed = true, reset = !completedPages.loaded || completedPages.retryRefresh)
    }

    fun retryNotes() {
        loadNotes(refresh = !notePages.loaded || notePages.retryRefresh)
    }

    fun refreshNotes() {
        loadNotes(refresh = true)
    }

    fun loadMoreNotes() {
        loadNotes(refresh = false)
    }

    /**
     * Non-null only while the current account is the displayed one; selection reads are bound to
     * this value.
     */
    internal fun selectionOwner(): AccountEpochToken? = mutationEpoch()

    /**
     * Both fields are cleared before the callback runs, so a nested call back into this method
     * finds nothing left to cancel.
     */
    internal fun cancelSelectionRead() {
        activeSelectionRead = null
        val cancel = cancelSelectionPage
        cancelSelectionPage = null
        cancel?.invoke()
    }

    internal fun selectionIDs(notes: Boolean): Set<String> =
        if (notes) {
            notePages.items.mapTo(mutableSetOf()) { it.card_id }
        } else {
            (activePages.items.asSequence() + completedPages.items.asSequence())
                .map { it.todoId }
                .filter { !it.isBlank() }
                .toCollection(mutableSetOf())
        }

    internal fun selectionPagesAreComplete(notes: Boolean): Boolean =
        if (notes) {
            status(notePages).isCompleteForSelection()
        } else {
            status(activePages).isCompleteForSelection() &&
                status(completedPages).isCompleteForSelection()
        }

    /**
     * Returns false at once if another selection read is running or owner is not the displayed
     * account. It returns true only if every page loaded, this read was not cancelled or replaced,
     * the owner is unchanged, and the pages are still complete.
     */
    internal suspend fun loadAllForSelection(notes: Boolean, owner: AccountEpochToken?): Boolean {
        if (activeSelectionRead != null || selectionOwner() != owner) return false
        val read = SelectionRead(notes)
        activeSelectionRead = read
        return try {
            if (notes) {
                // refresh asks for a reset, but the reset happens only if the pager has never
                // loaded or has retryRefresh set; otherwise a failed load-more resumes from its
                // cursor.
                completeSelectionPages(notesStatus, owner) { refresh ->
                    loadNotes(refresh = refresh && (!notePages.loaded || notePages.retryRefresh), selectionRead = read)
                }
            } else {
                // Because of &&, the completed list is paged only after the in-progress list has
                // finished successfully.
                completeSelectionPages(activeStatus, owner) { refresh ->
                    loadTodos(
                        completed = false,
                        reset = refresh && (!activePages.loaded || activePages.retryRefresh),
                        selectionRead = read,
                    )
                } && completeSelectionPages(completedStatus, owner) { refresh ->
                    loadTodos(
                        completed = true,
                        reset = refresh && (!completedPages.loaded || completedPages.retryRefresh),
                        selectionRead = read,
                    )
                }
            }
                .let { it && activeSelectionRead === read && selectionOwner() == owner && selectionPagesAreComplete(notes) }
        } finally {
            // Cleared only if still ours; cancelSelectionRead may already have nulled it and a new
            // read may have started since.
            if (activeSelectionRead === read) activeSelectionRead = null
        }
    }

    /**
     * Pages one list until it is complete. Worked example: a notes list of 250 items at limit 100
     * takes three start calls, the first with refresh = true, and ends once the third page leaves
     * no next cursor. It returns false on refusal, failure or an owner change, and it cancels its
     * in-flight page if the coroutine is cancelled.
     */
    private suspend fun completeSelectionPages(
        status: LiveData<ListStatus>,
        owner: AccountEpochToken?,
        start: (refresh: Boolean) -> (() -> Unit)?,
    ): Boolean {
        var cancel: (() -> Unit)? = null
        try {
            if (selectionOwner() != owner) return false
            var current = status.value ?: return false
            // Any load already in flight is waited out first; if that load ends in failure the
            // whole read fails, rather than starting another page on top of it.
            if (current.loading) current = status.asFlow().first { !it.loading }.takeUnless { it.failed } ?: return false
            while (true) {
                if (selectionOwner() != owner) return false
                currentCoroutineContext().ensureActive()
                if (current.isCompleteForSelection()) return true
                // start returns null when load refuses, for example when this read was cancelled
                // and its token no longer matches.
                cancel = start(!current.loaded || current.failed) ?: return false
                // Published so that cancelSelectionRead can abort the page this coroutine is
                // waiting on.
                cancelSelectionPage = cancel
                currentCoroutineContext().ensureActive()
                // load publishes loading before it returns, so status.value here normally shows
                // the new request and the flow suspends until it settles.
                current = status.value?.let { latest ->
                    if (latest.loading) {
                        status.asFlow().first { !it.loading }
                    } else {
                        latest
                    }
                } ?: return false
                if (current.failed) return false
                // The page has settled, so its cancel callback is dropped unless another one has
                // already replaced it.
                if (cancelSelectionPage === cancel) cancelSelectionPage = null
            }
        } catch (error: CancellationException) {
            // Cancels the page's pending request so its result is not applied after the coroutine
            // is gone.
            cancel?.invoke()
            throw error
        } finally {
            if (cancelSelectionPage === cancel) cancelSelectionPage = null
        }
    }

    private fun ListStatus.isCompleteForSelection(): Boolean =
        loaded && !loading && !failed && !more

    private fun loadTodos(
        completed: Boolean,
        reset: Boolean,
        selectionRead: SelectionRead? = null,
    ): (() -> Unit)? =
        load(if (completed) completedPages else activePages, reset, notes = false, selectionRead = selectionRead) {
            cursor, epoch ->
            todoRepo.page(completed = completed, cursor = cursor, epoch = epoch)
        }

    /**
     * Requests pages of up to 100 cards of type "note".
     */
    private fun loadNotes(
        refresh: Boolean,
        selectionRead: SelectionRead? = null,
    ): (() -> Unit)? =
        load(notePages, refresh, notes = true, selectionRead = selectionRead) { cursor, epoch ->
            cardsApi.getCards(
                type = "note",
                limit = 100,
                cursor = cursor,
                accountEpoch = epoch,
            ).map { response ->
                if (!response.success) {
                    // An unsuccessful response becomes an error, so the pager records a failure
                    // instead of accepting an empty page.
                    throw IllegalStateException("notes list unavailable")
                }
                NoteListPage(response.data, response.has_more, response.next_cursor)
            }
        }

    /**
     * Null when the gate reports no owner fingerprint; every load and mutation then does nothing
     * or reports failure.
     */
    private fun captureEpoch(): AccountEpochToken? =
        epochGate.snapshot().ownerFingerprint?.let(epochGate::capture)

    /**
     * Switching to another account empties all three pagers and publishes the empty lists before
     * any request for the new account starts.
     */
    private fun activateEpoch(): AccountEpochToken? {
        val epoch = captureEpoch() ?: return null
        if (displayEpoch != epoch) {
            displayEpoch = epoch
            activePages.reset()
            completedPages.reset()
            notePages.reset()
            publishLists()
        }
        return epoch
    }

    /**
     * Starts one page request and returns a callback that cancels it. It returns null when the
     * request is refused: a selection-read mismatch, no current account, or begin returning null.
     */
    private fun <T> load(
        pager: NoteListPager<T>,
        refresh: Boolean,
        notes: Boolean,
        selectionRead: SelectionRead?,
        request: (cursor: String?, epoch: AccountEpochToken) -> Single<NoteListPage<T>>,
    ): (() -> Unit)? {
        if (activeSelectionRead.takeIf { it?.notes == notes } !== selectionRead) return null
        val epoch = activateEpoch() ?: return null
        val pending = pager.begin(epoch, refresh) ?: return null
        // Publishes the loading state right away; completeSelectionPages reads it back right after
        // start returns.
        publishLists()
        // Deferred so the epoch is checked again on the io thread when the request actually
        // starts.
        val disposable = Single.defer {
            if (!epochGate.isTokenValid(epoch)) throw IllegalStateException("account changed")
            request(pending.cursor, epoch)
        }
            .subscribeOn(ioScheduler)
            .observeOn(uiScheduler)
            .subscribe(
                { page ->
                    if (epochGate.isTokenValid(epoch) && displayEpoch == epoch && pager.accepts(pending)) {
                        pager.accept(pending, page)
                        publishLists()
                    }
                },
                { _ ->
                    if (epochGate.isTokenValid(epoch) && displayEpoch == epoch && pager.accepts(pending)) {
                        pager.fail(pending)
                        publishLists()
                    }
                },
            )
        disposables.add(disposable)
        // Acts only while the request is still current; CompositeDisposable.remove also disposes
        // the subscription, so a late result is never delivered.
        return {
            if (pager.accepts(pending)) {
                pager.cancel(pending)
                disposables.remove(disposable)
                publishLists()
            }
        }
    }

    /**
     * Rebuilds every published value from pager state; publishIfChanged keeps observers from
     * getting equal values again.
     */
    private fun publishLists() {
        lastInProgressTodos = activePages.items
        lastCompletedTodos = completedPages.items
        rebuildInProgressSections()
        _completed.publishIfChanged(TodoMapper.toCompletedList(lastCompletedTodos))
        _notes.publishIfChanged(notePages.items)
        _activeStatus.publishIfChanged(status(activePages))
        _completedStatus.publishIfChanged(status(completedPages))
        _notesStatus.publishIfChanged(status(notePages))
        todoLoaded = activePages.loaded && completedPages.loaded
        _todoEmpty.publishIfChanged(
            todoLoaded &&
                !activePages.failed &&
                !completedPages.failed &&
                lastInProgressTodos.isEmpty() &&
                lastCompletedTodos.isEmpty(),
        )
        _noteEmpty.publishIfChanged(notePages.loaded && !notePages.failed && notePages.items.isEmpty())
    }

    private fun <T> MutableLiveData<T>.publishIfChanged(next: T) {
        if (value != next) value = next
    }

    /**
     * Example: a pager with loaded = true, a non-null nextCursor and no load running gives
     * ListStatus(true, false, false, true, false).
     */
    private fun status(pager: NoteListPager<*>) =
        ListStatus(
            pager.loaded,
            pager.loading,
            pager.failed,
            pager.nextCursor != null,
            pager.loading && pager.retryRefresh,
        )

    /** A mutation is accepted only for the account currently displayed. */
    private fun mutationEpoch(): AccountEpochToken? =
        captureEpoch()?.takeIf { it == displayEpoch }

    /**
     * Reports false at once when no displayed account exists. If the account changes before the
     * result arrives, onResult is never called.
     */
    fun create(
        title: String,
        content: String?,
        dueDate: LocalDate?,
        onResult: (ok: Boolean) -> Unit = {},
    ) {
        val epoch = mutationEpoch()
        if (epoch == null) {
            onResult(false)
            return
        }
        disposables.add(
            todoRepo.create(title, content, dueDate, epoch)
                .subscribeOn(ioScheduler)
                .observeOn(uiScheduler)
                .subscribe(
                    {
                        if (epochGate.isTokenValid(epoch) && displayEpoch == epoch) {
                            onResult(true)
                            refreshTodosAfterMutation()
                        }
                    },
                    { error ->
                        if (epochGate.isTokenValid(epoch) && displayEpoch == epoch) {
                            Log.w(TAG, "createTodo failed", error)
                            _errors.value = error
                            onResult(false)
                        }
                    },
                ),
        )
    }

    /** Creates a TODO for the editor and reports the outcome as a [TodoSaveResult]. */
    fun createForEditor(
        title: String,
        content: String?,
        dueDate: LocalDate?,
        onResult: (TodoSaveResult) -> Unit,
    ) {
        save({ epoch -> todoRepo.create(title, content, dueDate, epoch) }, onResult)
    }

    /** Updates one TODO for the editor and reports the outcome as a [TodoSaveResult]. */
    fun updateForEditor(todoId: String, fields: TodoFieldPatch, onResult: (TodoSaveResult) -> Unit) {
        save({ epoch -> todoRepo.updateFields(todoId, fields, epoch) }, onResult)
    }

    /**
     * Unlike create, this always calls onResult: a result that arrives after the account has
     * changed reports EXPIRED instead of being dropped.
     */
    private fun save(
        operation: (AccountEpochToken) -> Single<TodoDto>,
        onResult: (TodoSaveResult) -> Unit,
    ) {
        val epoch = mutationEpoch()
        if (epoch == null) {
            onResult(TodoSaveResult.EXPIRED) // No displayed account owns this save.
            return
        }
        disposables.add(operation(epoch)
            .timeout(EDITOR_SAVE_TIMEOUT_SECONDS, TimeUnit.SECONDS, Schedulers.computation())
            .subscribeOn(ioScheduler).observeOn(uiScheduler).subscribe(
                {
                    if (epochGate.isTokenValid(epoch) && displayEpoch == epoch) {
                        onResult(TodoSaveResult.SAVED)
                        refreshTodosAfterMutation()
                    } else onResult(TodoSaveResult.EXPIRED)
                },
                { error ->
                    onResult(
                        if (epochGate.isTokenValid(epoch) && displayEpoch == epoch) {
                            TodoSaveResult.fromFailure(error)
                        } else {
                            TodoSaveResult.EXPIRED
                        },
                    )
                },
            ))
    }

    /** onResult runs on [uiScheduler] once the write settles for the displayed account (true on success). */
    fun toggleCompleted(todoId: String, target: Boolean, onResult: (ok: Boolean) -> Unit) {
        // Reports false at once when no displayed account exists; a result for an account no
        // longer displayed is dropped.
        val epoch = mutationEpoch()
        if (epoch == null) {
            onResult(false)
            return
        }
        disposables.add(
            todoRepo.setCompleted(todoId, target, epoch)
                .subscribeOn(ioScheduler)
                .observeOn(uiScheduler)
                .subscribe(
                    {
                        if (epochGate.isTokenValid(epoch) && displayEpoch == epoch) {
                            onResult(true)
                            refreshTodosAfterMutation()
                        }
                    },
                    { error ->
                        if (epochGate.isTokenValid(epoch) && displayEpoch == epoch) {
                            Log.w(TAG, "toggleCompleted failed for $todoId", error)
                            _errors.value = error
                            onResult(false)
                        }
                    },
                ),
        )
    }

    /** Updates a TODO's fields; onResult runs only while the request's account is still displayed. */
    fun updateFields(todoId: String, fields: TodoFieldPatch, onResult: (Boolean) -> Unit) {
        val epoch = mutationEpoch()
        // onResult returns Unit, so returning its value simply ends the method.
        if (epoch == null) return onResult(false)
        disposables.add(todoRepo.updateFields(todoId, fields, epoch).subscribeOn(ioScheduler)
            .observeOn(uiScheduler).subscribe(
                {
                    if (epochGate.isTokenValid(epoch) && displayEpoch == epoch) {
                        onResult(true)
                        refreshTodosAfterMutation()
                    }
                },
                { error ->
                    if (epochGate.isTokenValid(epoch) && displayEpoch == epoch) {
                        Log.w(TAG, "updateFields failed for $todoId", error)
                        _errors.value = error
                        onResult(false)
                    }
                },
            ))
    }

    fun delete(todoId: String, onResult: (ok: Boolean) -> Unit) {
        val epoch = mutationEpoch()
        if (epoch == null) return onResult(false)
        disposables.add(todoRepo.delete(todoId, epoch).subscribeOn(ioScheduler).observeOn(uiScheduler)
            .subscribe({
                if (epochGate.isTokenValid(epoch) && displayEpoch == epoch) {
                    onResult(true)
                    refreshTodosAfterMutation()
                }
            }, { error ->
                if (epochGate.isTokenValid(epoch) && displayEpoch == epoch) {
                    Log.w(TAG, "delete failed for $todoId", error)
                    _errors.value = error
                    onResult(false)
                }
            }))
    }

    /**
     * Deletes every selected TODO one after another, reporting the IDs whose deletion failed so
     * they can stay selected for retry. Without a displayed account, or when the batch itself
     * fails, every ID is reported.
     */
    fun deleteAll(todoIds: List<String>, onResult: (Set<String>) -> Unit) {
        // An empty list returns without calling onResult.
        if (todoIds.isEmpty()) return
        val epoch = mutationEpoch()
        if (epoch == null) return onResult(todoIds.toSet())
        // concatMapSingle deletes one ID at a time, and onErrorReturn turns each failure into a
        // pair, so one failure does not stop the batch. Example: for [a, b, c] where b fails,
        // results are (a, null), (b, e), (c, null), and onResult receives {b}.
        disposables.add(
            Observable.fromIterable(todoIds)
                .concatMapSingle { id ->
                    todoRepo.delete(id, epoch).map { id to null as Throwable? }
                        .onErrorReturn { id to it }
                }
                .toList()
                .subscribeOn(ioScheduler).observeOn(uiScheduler).subscribe({ results ->
                    if (epochGate.isTokenValid(epoch) && displayEpoch == epoch) {
                        // Only the first failure's error is logged and published; the log line
                        // gives the count, such as 1 of 3.
                        val failures = results.filter { it.second != null }
                        failures.firstOrNull()?.second?.let { error ->
                            Log.w(
                                TAG, "delete failed for ${failures.size} of ${results.size}", error)
                            _errors.value = error
                        }
                        onResult(failures.map { it.first }.toSet())
                        // The lists reload either way; a deletion that needs reconciliation also
                        // cancels a running TODO selection read.
                        if (results.any { todoDeletionNeedsReconciliation(it.second) }) {
                            refreshTodosAfterMutation()
                        } else {
                            refreshTodos()
                        }
                    }
                }, { error ->
                    if (epochGate.isTokenValid(epoch) && displayEpoch == epoch) {
                        _errors.value = error
                        onResult(todoIds.toSet())
                    }
                }),
        )
    }

    fun consumeError() {
        _errors.value = null
    }

    /**
     * Groups the cached in-progress rows by date or by meeting, according to filterByDate.
     */
    private fun rebuildInProgressSections() {
        val sections = if (filterByDate) {
            TodoMapper.groupByDate(lastInProgressTodos)
        } else {
            TodoMapper.groupByMeeting(lastInProgressTodos)
        }
        _inProgressSections.publishIfChanged(sections)
    }

    /**
     * Disposes every subscription still running, so no callback reaches LiveData or onResult after
     * the ViewModel is cleared.
     */
    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }

    companion object {
        private const val TAG = "NoteViewModel"
        /**
         * Seconds an editor save may take before it fails with a timeout error.
         */
        private const val EDITOR_SAVE_TIMEOUT_SECONDS = 20L
    }
}
