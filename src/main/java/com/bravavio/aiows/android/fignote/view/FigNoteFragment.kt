package com.bravavio.aiows.android.fignote.view

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.utils.CardDeletionHelper
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.common.utils.expandTouchTarget
import com.bravavio.aiows.android.common.view.PriorityTagSpan
import com.bravavio.aiows.android.common.view.SwipeToDeleteRow
import com.bravavio.aiows.android.common.view.applyTodoRowEditAffordance
import com.bravavio.aiows.android.databinding.FragmentFigNoteBinding
import com.bravavio.aiows.android.databinding.PopupFigNoteFilterBinding
import com.bravavio.aiows.android.databinding.ViewHomeDeleteFeedbackBinding
import com.bravavio.aiows.android.fignote.bean.NoteSection
import com.bravavio.aiows.android.fignote.bean.NoteTask
import com.bravavio.aiows.android.fignote.data.TodoIdHelper
import com.bravavio.aiows.android.fignote.data.TodoPriority
import com.bravavio.aiows.android.fignote.viewmodel.NoteViewModel
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.home.view.NoteDetailActivity

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

// Undo grace window.
private const val UNDO_WINDOW_MS = 5000

// How long a local todo toggle stays locked.
private const val TODO_TOGGLE_LOCK_MS = 15_000L

private const val PARAGRAPH_BREAK = "\n\n"

private const val LINE_BREAK = "\n"

/**
 * FigNote page with CANVAS / TODO / NOTE tabs.
 *
 * Tapping the TODO or NOTE tab reloads that list.
 */
open class FigNoteFragment : BaseFragment<FragmentFigNoteBinding>() {

    /**
     * Inflates with attachToParent false, so the returned root is not yet added to the container.
     */
    override val bindingInflater: (LayoutInflater, ViewGroup?, Bundle?) -> FragmentFigNoteBinding =
        { inflater, group, _ -> FragmentFigNoteBinding.inflate(inflater, group, false) }

    /** Tabs and their indicator offset in dp. */
    private enum class NoteTabType(val indicatorDp: Int) {
        CANVAS(0), TODO(0), NOTE(82)
    }

    private var currentTab: NoteTabType = NoteTabType.TODO
    /**
     * Assigned in initView before any listener or observer that uses it; reading it earlier
     * throws.
     */
    internal lateinit var viewModel: NoteViewModel
    private var inProgressExpanded = true
    private var completedExpanded = false
    /**
     * Latest unfiltered values from the ViewModel; the visible* functions derive what is actually
     * drawn.
     */
    private var currentInProgress = emptyList<NoteSection>()
    private var currentCompleted = emptyList<NoteTask>()
    private var currentNotes = emptyList<CardVo>()
    /**
     * Empty flags as reported by the ViewModel; applyEmptyVisibility also treats a list as empty
     * when every row is hidden by a pending delete.
     */
    private var todoEmpty = false
    private var noteEmpty = false
    /**
     * Set in renderPageStatus once a list has either loaded or failed; until then the skeleton is
     * shown instead of content.
     */
    private var todosLoaded = false
    private var notesLoaded = false
    /**
     * initView already refreshes both lists, so the first onResume after a view is created skips
     * another refresh.
     */
    private var firstResume = true
    /**
     * Keyed "active", "done" and "note"; each container sits directly after its list in the layout
     * and holds the spinner, retry or load-more control.
     */
    private val pageControls = mutableMapOf<String, LinearLayout>()
    /**
     * Every flag starts false until the ViewModel publishes the first status of each list.
     */
    private var activeStatus = NoteViewModel.ListStatus(false, false, false, false)
    private var completedStatus = NoteViewModel.ListStatus(false, false, false, false)
    private var notesStatus = NoteViewModel.ListStatus(false, false, false, false)
    /**
     * Ids hidden by a pending delete. They stay hidden after the delete is sent and reappear only
     * when that delete fails or is undone.
     */
    private val hiddenTodoIds = mutableSetOf<String>()
    internal val hiddenNoteIds = mutableSetOf<String>()
    /**
     * At most one delete waits behind the undo bar; beginPendingDelete commits the previous one
     * before storing a new one.
     */
    private var pendingDelete: PendingDelete? = null
    /**
     * The bar of the current pending delete; it is cleared on dismissal only if it is still this
     * same bar.
     */
    private var undoBar: Snackbar? = null
    private val todoToggleInFlight = HashMap<String, Long>()

    /**
     * Open so a subclass can supply its own instance; by default the ViewModel is scoped to this
     * fragment.
     */
    protected open fun createViewModel(): NoteViewModel =
        ViewModelProvider(this)[NoteViewModel::class.java]

    /**
     * Order matters: the ViewModel is created before any listener can reach it, and the
     * page-control containers exist before the observers render page status. Both lists are loaded
     * at the end, which is why the first onResume skips its refresh.
     */
    override fun initView() {
        super.initView()
        viewModel = createViewModel()
        mBinding.notesHelp.setOnClickListener { openHelp() }
        mBinding.notesEmptyHelp.setOnClickListener { openHelp() }
        setupTabSwitch()
        setupHeaderToggles()
        setupFilterPopup()
        mBinding.noteFab.setOnClickListener { showNewTaskSheet() }
        mBinding.noteSelectionCancel.setOnClickListener { exitSelection() }
        mBinding.noteSelectionAll.setOnClickListener { toggleSelectAll() }
        // Created disabled; renderSelectionChrome enables it only while selecting. It is
        // registered with the view lifecycle, so it goes away with the view.
        selectionBackCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                exitSelection()
            }
        }.also { callback ->
            requireActivity().onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,
                callback
            )
        }
        setupPageControls()
        observeViewModel()
        viewModel.refreshTodos()
        viewModel.refreshNotes()
    }

    /**
     * Checking the tag first keeps a quick double tap from stacking two help sheets.
     */
    private fun openHelp() {
        if (childFragmentManager.findFragmentByTag("NotesHelpSheet") != null) return
        NotesHelpSheet().showSafe(childFragmentManager, "NotesHelpSheet")
    }

    /**
     * Every list observer stores the new value and prunes the selection before deciding whether to
     * render. While a select-all load runs, rendering is skipped; its finally block re-renders
     * from these stored values. Status observers skip pruning as well during that load.
     */
    private fun observeViewModel() {
        viewModel.inProgressSections.observe(viewLifecycleOwner) {
            currentInProgress = it
            pruneSelection()
            if (selectAllJob != null) return@observe
            renderTaskSections()
            applyEmptyVisibility()
        }
        viewModel.completed.observe(viewLifecycleOwner) {
            currentCompleted = it
            pruneSelection()
            if (selectAllJob != null) return@observe
            renderCompleted()
            applyEmptyVisibility()
        }
        viewModel.notes.observe(viewLifecycleOwner) {
            currentNotes = it
            pruneSelection()
            if (selectAllJob != null) return@observe
            renderNoteConversations()
            applyEmptyVisibility()
        }
        viewModel.todoEmpty.observe(viewLifecycleOwner) {
            todoEmpty = it
            if (selectAllJob == null) applyEmptyVisibility()
        }
        viewModel.noteEmpty.observe(viewLifecycleOwner) {
            noteEmpty = it
            if (selectAllJob == null) applyEmptyVisibility()
        }
        viewModel.activeStatus.observe(viewLifecycleOwner) {
            activeStatus = it
            if (selectAllJob != null) return@observe
            pruneSelection()
            renderPageStatus()
        }
        viewModel.completedStatus.observe(viewLifecycleOwner) {
            completedStatus = it
            if (selectAllJob != null) return@observe
            pruneSelection()
            renderPageStatus()
        }
        viewModel.notesStatus.observe(viewLifecycleOwner) {
            notesStatus = it
            if (selectAllJob != null) return@observe
            pruneSelection()
            renderPageStatus()
        }
        // A null value means no pending error. Once shown, the error is handed back through
        // consumeError.
        viewModel.errors.observe(viewLifecycleOwner) { error ->
            if (error == null) return@observe
            ToastHelper.showMessage(requireContext(), R.string.fig_note_action_failed)
            viewModel.consumeError()
        }
    }

    /**
     * Besides skipping the first resume, a resume refreshes both lists, not only the current tab.
     */
    override fun onResume() {
        super.onResume()
        if (firstResume) {
            firstResume = false
            return
        }
        // Skip background refreshes while multi-select is active.
        if (selecting) return
        viewModel.refreshTodos()
        viewModel.refreshNotes()
    }

    /**
     * Runs before super so the delete is sent while the fragment still has its activity.
     */
    override fun onStop() {
        // Commit any pending delete when leaving the foreground so the hidden
        // rows don't silently come back.
        commitPendingDelete()
        super.onStop()
    }

    /**
     * Selection is left without rendering because the views are going away. The back callback
     * reference is dropped, and the page-control map is cleared because its containers belong to
     * the old view.
     */
    override fun onDestroyView() {
        commitPendingDelete()
        exitSelection(render = false)
        selectionBackCallback = null
        super.onDestroyView()
        pageControls.clear()
        // The next view loads its lists in initView, so its first onResume
        // skips refreshing again.
        firstResume = true
    }

    /** Render note conversation cards in the order of the notes list. */
    private fun renderNoteConversations() {
        // Rebuilds every card on each call; selection state and hidden ids are read fresh each
        // time.
        val notes = visibleNotes()
        val container = mBinding.noteConversationList
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        val dateCtx = requireContext()
        notes.forEachIndexed { i, card ->
            // Inflate against the container so the LinearLayout params (and
            // margins) are kept.
            val item = inflater.inflate(R.layout.item_fig_note_conversation, container, false)
            // Prefer updated_at; fall back to created_at when it is missing.
            val dateIso = card.updated_at.takeIf { !it.isNullOrBlank() } ?: card.created_at
            item.findViewById<TextView>(R.id.noteCardMeta).text =
                if (dateIso.isNullOrBlank()) "" else DateFormatter.formatIsoToCustom(dateCtx, dateIso)
            item.findViewById<TextView>(R.id.noteCardTitle).text = noteTitle(card)
            // The body uses digest, then summary, then markdown, skipping blank values; it is
            // empty when all three are blank.
            item.findViewById<TextView>(R.id.noteCardBody).text =
                card.payload.info.digest?.takeIf { it.isNotBlank() }
                    ?: card.payload.info.summary?.takeIf { it.isNotBlank() }
                    ?: card.payload.info.markdown?.takeIf { it.isNotBlank() }
                    .orEmpty()
            (item.layoutParams as LinearLayout.LayoutParams).apply {
                // Only cards after the first get a 12 dp gap, so there is none above the list.
                if (i > 0) topMargin = dp(12)
            }
            val cardId = card.card_id
            // Outside selection mode, a leftover id in selectedNoteIds never highlights a card.
            val selected = selecting && cardId in selectedNoteIds
            item.foreground = selectionForeground(selected)
            item.setOnClickListener {
                if (selecting) {
                    toggleSelection(cardId)
                } else {
                    startActivity(
                        NoteDetailActivity.newInstance(requireContext(), cardId, card.title)
                    )
                }
            }
            // Returning true consumes the long press, so it does not also trigger the click.
            item.setOnLongClickListener {
                if (!selecting) startSelection(cardId)
                true
            }
            // Swipe-to-delete is disabled while selecting.
            container.addView(SwipeToDeleteRow.wrap(item, { !selecting }) {
                deleteNotes(listOf(card))
            })
        }
    }

    /**
     * Title if not blank, else digest, else an empty string.
     */
    private fun noteTitle(card: CardVo): String =
        card.title?.takeIf { it.isNotBlank() } ?: card.payload.info.digest.orEmpty()

    private fun selectionForeground(selected: Boolean) =
        if (selected) {
            ContextCompat.getDrawable(requireContext(), R.drawable.fg_fig_note_row_selected)
        } else {
            null
        }

    /**
     * Hide the notes behind an undo bar; they are deleted once the undo
     * window closes.
     */
    private fun deleteNotes(cards: List<CardVo>) {
        // The epoch comes from the first card with a non-blank user_id. It is null when there is
        // no activity or no card carries one, and then nothing is queued.
        val epoch = activity?.let { activity ->
            val accountId = cards.firstNotNullOfOrNull { it.user_id?.takeIf(String::isNotBlank) }
            accountId?.let {
                AccountEpochGates.get(activity).capture(AccountEpochGates.fingerprintFor(it))
            }
        }
        // An empty card list also lands here, so a notes delete with no ids is never queued.
        if (epoch == null || cards.isEmpty()) {
            // Without an authenticated account epoch none of the selected
            // notes is eligible for deletion; restore every row.
            renderAllLists()
            return
        }
        // The captured epoch travels with the ids so commitNoteDelete can refuse the delete if the
        // account changed during the undo window.
        beginPendingDelete(
            PendingDelete.Notes(
                cards.map(CardVo::card_id),
                epoch
            )
        )
    }

    /** In-progress sections without rows hidden by a pending delete; empty sections are dropped. */
    private fun visibleInProgress(): List<NoteSection> = currentInProgress.mapNotNull { section ->
        section.copy(tasks = section.tasks.filterNot { it.todoId in hiddenTodoIds })
            .takeIf { it.tasks.isNotEmpty() }
    }

    private fun visibleCompleted(): List<NoteTask> =
        currentCompleted.filterNot { it.todoId in hiddenTodoIds }

    private fun visibleNotes(): List<CardVo> =
        currentNotes.filterNot { it.card_id in hiddenNoteIds }

    /** Re-render every list while the view exists. */
    fun renderAllLists() {
        if (view == null) return
        renderTaskSections()
        renderCompleted()
        renderNoteConversations()
        applyEmptyVisibility()
    }

    /** Hide immediately and open a five-second Undo Snackbar. */
    private fun beginPendingDelete(kind: PendingDelete) {
        commitPendingDelete()
        pendingDelete = kind
        when (kind) {
            is PendingDelete.Todos -> hiddenTodoIds.addAll(kind.todoIds)
            is PendingDelete.Notes -> hiddenNoteIds.addAll(kind.cardIds)
        }
        renderAllLists()
        showUndoBar(kind)
    }

    private fun showUndoBar(kind: PendingDelete) {
        // Without a visible, resumed view there is nowhere to offer undo, so
        // commit the delete right away.
        val root = view
        if (root == null || isHidden || !isResumed) {
            commitPendingDelete()
            return
        }
        // The text is left empty because the bar's own children are replaced with the custom
        // content below.
        val bar = Snackbar.make(root, "", UNDO_WINDOW_MS)
        val content = ViewHomeDeleteFeedbackBinding.inflate(LayoutInflater.from(root.context))
        (bar.view as ViewGroup).apply {
            // The default message and action views and their padding are removed so only the
            // inflated layout shows.
            removeAllViews()
            setPadding(0, 0, 0, 0)
            background = ContextCompat.getDrawable(context, R.drawable.bg_retranscribe_snackbar)
            addView(content.root)
        }
        // The progress bar and close button of the shared layout are not used for this undo bar.
        content.homeDeleteFeedbackProgress.isVisible = false
        content.homeDeleteFeedbackClose.isVisible = false
        // Count of the items hidden by this delete.
        content.snackbarText.text = when (kind) {
            is PendingDelete.Todos -> AppLocaleResolver.quantityString(
                root.context,
                R.plurals.fig_note_todos_deleted,
                kind.todoIds.size,
                kind.todoIds.size
            )

            is PendingDelete.Notes -> AppLocaleResolver.quantityString(
                root.context,
                R.plurals.fig_note_notes_deleted,
                kind.cardIds.size,
                kind.cardIds.size
            )
        }
        content.snackbarAction.setText(R.string.home_delete_undo_action)
        // Undo clears pendingDelete first, so the dismissal this triggers finds nothing to commit.
        content.snackbarAction.setOnClickListener {
            undoPendingDelete(kind)
            bar.dismiss()
        }
        // Keep the bar above the bottom navigation when it is shown.
        activity?.findViewById<View>(R.id.bottomNav)
            ?.takeIf(View::isShown)?.let { bar.setAnchorView(it) }
        // onDismissed fires on timeout, swipe, the action, or a newer bar. The identity checks
        // keep a late callback from clearing a newer bar or committing a newer delete; for
        // example, after beginPendingDelete commits delete A and queues B, A's callback sees
        // pendingDelete === B and does nothing.
        bar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                if (undoBar === transientBottomBar) undoBar = null
                if (pendingDelete === kind) commitPendingDelete()
            }
        })
        undoBar = bar
        bar.show()
    }

    /**
     * A stale undo for a delete that was already committed or replaced is ignored.
     */
    private fun undoPendingDelete(kind: PendingDelete) {
        if (pendingDelete !== kind) return
        pendingDelete = null
        when (kind) {
            is PendingDelete.Todos -> hiddenTodoIds.removeAll(kind.todoIds.toSet())
            is PendingDelete.Notes -> hiddenNoteIds.removeAll(kind.cardIds.toSet())
        }
        renderAllLists()
    }

    private fun commitPendingDelete() {
        val kind = pendingDelete ?: return
        pendingDelete = null
        undoBar?.also { undoBar = null }?.dismiss()
        when (kind) {
            is PendingDelete.Todos -> viewModel.deleteAll(kind.todoIds) { failedIds ->
                if (failedIds.isNotEmpty()) {
                    // The undo window has already passed; restore only the
                    // rows whose delete failed.
                    hiddenTodoIds.removeAll(failedIds)
                    renderAllLists()
                }
            }

            is PendingDelete.Notes -> commitNoteDelete(kind)
        }
    }

    /**
     * The epoch is checked again right before sending. Each completion path checks isAdded and the
     * epoch once more before refreshing the list.
     */
    private fun commitNoteDelete(kind: PendingDelete.Notes) {
        val activity = activity as? AppCompatActivity
        if (activity == null || !AccountEpochGates.get(activity).isTokenValid(kind.epoch)) {
            // No activity or the account changed: restore the hidden notes
            // instead of deleting them.
            hiddenNoteIds.removeAll(kind.cardIds.toSet())
            renderAllLists()
            return
        }
        // A single card goes through deleteCard with callbacks; several cards go through the batch
        // path below.
        val singleId = kind.cardIds.singleOrNull()
        if (singleId != null) {
            CardDeletionHelper.deleteCard(
                activity = activity,
                cardId = singleId,
                onSuccess = {
                    hiddenNoteIds.remove(singleId)
                    renderAllLists()
                    if (isAdded &&
                        AccountEpochGates.get(activity)
                            .isTokenValid(kind.epoch)
                    ) {
                        viewModel.refreshNotesAfterMutation()
                    }
                },
                onFailure = {
                    if (isAdded &&
                        AccountEpochGates.get(activity)
                            .isTokenValid(kind.epoch)
                    ) {
                        hiddenNoteIds.remove(singleId)
                        viewModel.refreshNotesAfterMutation()
                        renderAllLists()
                    }
                },
            )
            return
        }
        // Batch deletes run in the deletion coordinator's scope so leaving the
        // screen cannot cancel them; the activity scope only observes the result.
        val appContext = activity.applicationContext
        // The async runs in a coordinator scope taken from the application context, so it keeps
        // going if this activity is destroyed; only the follow-up launch is tied to the activity.
        val submitted = FileSyncCoordinator.getInstance(appContext)
            .deletionCoordinator.scope.async {
                CardDeletionHelper.deleteCards(appContext, kind.cardIds, expectedEpoch = kind.epoch)
            }
        activity.lifecycleScope.launch {
            // Once the batch finishes, all of its ids are unhidden and the list is refreshed from
            // the server, which decides which cards remain.
            submitted.await()
            if (isAdded && AccountEpochGates.get(activity).isTokenValid(kind.epoch)) {
                hiddenNoteIds.removeAll(kind.cardIds.toSet())
                viewModel.refreshNotesAfterMutation()
                renderAllLists()
            }
        }
    }

    // Multi-select

    private var selecting = false
    /** Account epoch that owned the selection when it started; a different
     * owner ends selection mode without deleting anything. */
    private var selectionOwner: AccountEpochToken? = null
    /**
     * Kept separately per tab and in insertion order; startSelection clears both, so a selection
     * never spans tabs.
     */
    private val selectedTodoIds = LinkedHashSet<String>()
    private val selectedNoteIds = LinkedHashSet<String>()

    /**
     * Running load of every page for select-all on the TODO (Incomplete +
     * Completed) / NOTE tab. While it runs the selection header shows a
     * spinner. Cancelled when selection mode ends.
     */
    private var selectAllJob: Job? = null

    /** Back press exits selection mode while this callback is enabled. */
    private var selectionBackCallback: OnBackPressedCallback? = null

    /** Selected ids of the current tab. */
    private fun selectedSet(): MutableSet<String> =
        if (currentTab == NoteTabType.NOTE) selectedNoteIds else selectedTodoIds

    /**
     * Does nothing when the ViewModel has no selection owner. The owner is stored so later checks
     * can detect an account change.
     */
    private fun startSelection(id: String) {
        val owner = viewModel.selectionOwner() ?: return
        // Commit any pending delete before entering selection.
        commitPendingDelete()
        selecting = true
        selectionOwner = owner
        selectedTodoIds.clear()
        selectedNoteIds.clear()
        selectedSet().add(id)
        view?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onSelectionChanged()
    }

    /**
     * Ignored while select-all loads or after the owner changed. remove returns false when the id
     * is absent, and then the id is added, so one call flips it.
     */
    private fun toggleSelection(id: String) {
        if (selectAllJob != null || !hasCurrentSelectionOwner()) return
        val set = selectedSet()
        if (!set.remove(id)) set.add(id)
        onSelectionChanged()
    }

    /**
     * False when either token is null or the two differ.
     */
    private fun hasCurrentSelectionOwner(): Boolean =
        selectionOwner?.let { it == viewModel.selectionOwner() } == true

    /**
     * The early return avoids re-rendering when there is nothing to leave. The job field is
     * cleared before cancel, so the cancelled run's finally block sees it no longer owns
     * selectAllJob and skips its re-render. Pass render = false when the view is going away.
     */
    private fun exitSelection(render: Boolean = true) {
        if (!selecting && selectedTodoIds.isEmpty() && selectedNoteIds.isEmpty()) return
        val job = selectAllJob
        selectAllJob = null
        selecting = false
        selectionOwner = null
        selectedTodoIds.clear()
        selectedNoteIds.clear()
        // Cancel the paginated load so it can't clear the flags after select
        // mode has ended.
        if (job != null) {
            job.cancel()
            viewModel.cancelSelectionRead()
        }
        (activity as? HomeActivity)?.setSelectionActions(null)
        selectionBackCallback?.isEnabled = false
        if (!render || view == null) return
        renderSelectionChrome()
        renderAllLists()
        renderPageStatus()
    }

    /**
     * An owner change ends selection without deleting anything. The chrome is redrawn at the end
     * in both branches, so the header reflects the new count or the exit.
     */
    private fun pruneSelection() {
        if (!selecting) return
        if (!hasCurrentSelectionOwner()) {
            exitSelection(render = false)
        } else {
            // The finally block of select-all calls this again once the load ends.
            if (selectAllJob != null) return
            // Once every page is loaded, drop selected ids that no longer exist.
            if (viewModel.selectionPagesAreComplete(currentTab == NoteTabType.NOTE)) {
                selectedSet().retainAll(selectableIds())
            }
        }
        renderSelectionChrome()
    }

    /**
     * Rebuilds the header, the select-all control and the activity's action bar from current
     * state. Actions are created with an enabled flag and also re-check canActOnSelection when
     * tapped, since state can change between render and tap.
     */
    private fun renderSelectionChrome() {
        if (view == null) return
        val count = selectedSet().size
        mBinding.noteTitleRow.isVisible = !selecting
        mBinding.noteSelectionHeader.isVisible = selecting
        mBinding.noteSelectionTitle.text =
            getString(R.string.home_multi_select_title_count, count)
        val loadingAll = selectAllJob != null
        val allSelected = selecting && !loadingAll && isWholeSelection(selectableIds())
        // While select-all loads, show a spinner beside the control and
        // disable it instead of blocking the page.
        mBinding.noteSelectionProgress.isVisible = selecting && loadingAll
        mBinding.noteSelectionAll.isEnabled = !loadingAll
        mBinding.noteSelectionAll.setCompoundDrawablesRelativeWithIntrinsicBounds(
            when {
                // A 0 resource means no icon beside the spinner while loading.
                loadingAll -> 0
                allSelected -> R.drawable.ic_fig_home_select_checked
                else -> R.drawable.ic_fig_home_select_unchecked
            },
            0,
            0,
            0
        )
        mBinding.noteSelectionAll.setText(
            if (allSelected) R.string.home_multi_select_deselect_all
            else R.string.home_multi_select_select_all
        )
        mBinding.noteFab.isVisible = !selecting && currentTab == NoteTabType.TODO
        mBinding.noteFilterButton.isVisible = !selecting && currentTab == NoteTabType.TODO
        selectionBackCallback?.isEnabled = selecting
        val home = activity as? HomeActivity
        if (home == null) return
        if (!selecting) {
            home.setSelectionActions(null)
            return
        }
        val enabled = canActOnSelection()
        home.setSelectionActions(
            if (currentTab == NoteTabType.NOTE) {
                listOf(
                    HomeActivity.SelectionAction(
                        R.string.fig_note_detail_menu_copy,
                        R.drawable.ic_ai_msg_copy,
                        enabled = enabled
                    ) {
                        if (canActOnSelection()) copySelectedNotes()
                    },
                    HomeActivity.SelectionAction(
                        R.string.home_multi_select_delete,
                        R.drawable.ic_fig_multi_delete,
                        true,
                        enabled
                    ) {
                        if (canActOnSelection()) deleteSelectedNotes()
                    }
                )
            } else {
                // Complete wins when any selected task is unfinished. For example, with one
                // finished and one unfinished selected, the label is complete and only the
                // unfinished one changes; if all are finished, the action reopens them.
                val completeAction = selectedTasks().any { !it.completed }
                listOf(
                    HomeActivity.SelectionAction(
                        if (completeAction) R.string.fig_note_select_complete else R.string.fig_note_select_reopen,
                        R.drawable.ic_fig_check_white,
                        enabled = enabled
                    ) {
                        if (canActOnSelection()) setSelectedTodosCompleted(completeAction)
                    },
                    HomeActivity.SelectionAction(
                        R.string.home_multi_select_delete,
                        R.drawable.ic_fig_multi_delete,
                        true,
                        enabled
                    ) {
                        if (canActOnSelection()) deleteSelectedTodos()
                    }
                )
            }
        )
    }

    /**
     * Every selected id must still be selectable, meaning loaded and not hidden by a pending
     * delete; otherwise the actions are disabled.
     */
    private fun canActOnSelection(): Boolean =
        selecting && selectAllJob == null && selectedSet().isNotEmpty() &&
            hasCurrentSelectionOwner() &&
            selectableIds().containsAll(selectedSet())

    /**
     * For example, ids {a, b, c} with b hidden give {a, c}.
     */
    private fun selectableIds(): Set<String> =
        viewModel.selectionIDs(currentTab == NoteTabType.NOTE) -
            if (currentTab == NoteTabType.NOTE) hiddenNoteIds else hiddenTodoIds

    /** An empty page can never satisfy select-all. */
    private fun isWholeSelection(ids: Set<String>): Boolean =
        ids.isNotEmpty() && selectedSet().containsAll(ids) &&
            viewModel.selectionPagesAreComplete(currentTab == NoteTabType.NOTE)

    /**
     * A second tap on a full selection clears it locally. Otherwise a coroutine loads all pages
     * for the current tab, and its result is applied only if nothing changed meanwhile.
     */
    private fun toggleSelectAll() {
        val owner = selectionOwner ?: return
        if (!selecting || selectAllJob != null || !hasCurrentSelectionOwner()) return
        val ids = selectableIds()
        if (isWholeSelection(ids)) {
            // Fully selected: deselect all without reloading.
            selectedSet().clear()
            onSelectionChanged()
            return
        }
        val tabWhenStarted = currentTab
        // LAZY start lets selectAllJob be assigned, and the spinner drawn, before the body runs.
        // lifecycleScope dispatches immediately on the main thread, so an eager start could reach
        // the job checks before the assignment.
        val loadJob = viewLifecycleOwner.lifecycleScope.launch(start = CoroutineStart.LAZY) {
            // Capture this coroutine's own job so the finally block releases
            // only its own run, never a later select-all.
            val job = coroutineContext[Job]
            try {
                val loaded = viewModel.loadAllForSelection(
                    tabWhenStarted == NoteTabType.NOTE,
                    owner
                )
                // Ignore the result if selection, tab or owner changed meanwhile.
                if (selectAllJob !== job || currentTab != tabWhenStarted ||
                    !selecting || !hasCurrentSelectionOwner()
                ) return@launch
                // On success every selectable id is selected, replacing the earlier partial
                // selection.
                if (loaded) {
                    selectedSet().run {
                        clear()
                        addAll(selectableIds())
                    }
                } else {
                    ToastHelper.showMessage(requireContext(), R.string.fig_note_list_failed)
                }
            } finally {
                // finally also runs on cancellation. exitSelection nulls selectAllJob before
                // cancelling, so a cancelled run skips this.
                if (selectAllJob === job) {
                    selectAllJob = null
                    if (view != null) {
                        pruneSelection()
                        renderAllLists()
                        renderPageStatus()
                    }
                }
            }
        }
        selectAllJob = loadJob
        renderSelectionChrome()
        renderPageStatus()
        loadJob.start()
    }

    /**
     * Built from the visible lists, so tasks hidden by a pending delete are never returned.
     */
    private fun selectedTasks(): List<NoteTask> =
        (visibleInProgress().flatMap(NoteSection::tasks) + visibleCompleted())
            .filter { it.todoId in selectedTodoIds }

    private fun onSelectionChanged() {
        renderSelectionChrome()
        renderAllLists()
    }

    /** Mark the selected todos completed or reopen them. */
    private fun setSelectedTodosCompleted(completed: Boolean) {
        // The ids are taken before exitSelection clears the selected set. Only tasks whose state
        // differs are sent, and ids still under a toggle lock are skipped silently.
        val ids = selectedTasks()
            .filter { it.completed != completed }
            .mapNotNull { it.todoId }
        exitSelection()
        ids.forEach { todoId ->
            if (beginTodoToggle(todoId)) {
                viewModel.toggleCompleted(todoId, completed) {
                    todoToggleInFlight.remove(todoId)
                }
            }
        }
    }

    /** Only delete TODO rows that are allowed to submit a delete intent. */
    private fun deleteSelectedTodos() {
        // Ids are collected before exitSelection clears the sets.
        val source = selectedTasks()
        val ids = source.filter { it.canDelete }.mapNotNull { it.todoId }
        // Rows without delete permission or without an id are dropped with a toast; for example,
        // three selected with one not deletable deletes two. If none remain, selection stays open.
        if (ids.size < source.size) {
            ToastHelper.showMessage(
                requireContext(),
                R.string.fig_note_select_not_deletable_skipped
            )
        }
        if (ids.isEmpty()) return
        exitSelection()
        beginPendingDelete(PendingDelete.Todos(ids))
    }

    private fun deleteSelectedNotes() {
        // Taken from visible notes before exitSelection clears selectedNoteIds.
        val cards = visibleNotes().filter { it.card_id in selectedNoteIds }
        exitSelection()
        deleteNotes(cards)
    }

    private fun copySelectedNotes() {
        val selected = visibleNotes().filter { it.card_id in selectedNoteIds }
        // The body order here is markdown, summary, digest, unlike the card display. distinct
        // drops a body equal to the title; for example, a note without a title or other text
        // yields the digest once.
        val text = selected.joinToString("\n\n") { c ->
            // Title on its own line followed by the body; identical lines are
            // dropped.
            listOf(noteTitle(c), c.payload.info.markdown?.takeIf { it.isNotBlank() }
                ?: c.payload.info.summary?.takeIf { it.isNotBlank() }
                ?: c.payload.info.digest.orEmpty())
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString("\n")
        }
        // No clip is set if the service lookup returns null, but the toast is still shown and
        // selection still ends.
        requireContext().getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText(getString(R.string.fig_note_title), text))
        ToastHelper.showMessage(requireContext(), R.string.fig_note_detail_copied)
        exitSelection()
    }

    /** Wire the tab buttons; TODO and NOTE refresh their lists when tapped. */
    private fun setupTabSwitch() {
        applyTabState(NoteTabType.TODO, animate = false)

        // The canvas tab has no list, so it only switches the view.
        mBinding.canvasTab.setOnClickListener { applyTabState(NoteTabType.CANVAS, animate = true) }
        mBinding.todoTab.setOnClickListener {
            // Re-tapping the tab already in selection does nothing, so no refresh changes the list
            // under the selection.
            if (selecting && currentTab == NoteTabType.TODO) return@setOnClickListener
            applyTabState(NoteTabType.TODO, animate = true)
            viewModel.refreshTodos()
        }
        mBinding.noteNoteTab.setOnClickListener {
            if (selecting && currentTab == NoteTabType.NOTE) return@setOnClickListener
            applyTabState(NoteTabType.NOTE, animate = true)
            viewModel.refreshNotes()
        }
    }

    /**
     * When hidden, commit any pending delete and leave selection mode; when
     * shown again, refresh the current tab.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            commitPendingDelete()
            exitSelection()
        }
        // The view and isAdded checks keep a refresh from running for a fragment that has no view.
        if (!hidden && view != null && isAdded) {
            when (currentTab) {
                NoteTabType.TODO -> viewModel.refreshTodos()
                NoteTabType.NOTE -> viewModel.refreshNotes()
                NoteTabType.CANVAS -> Unit
            }
        }
    }

    /** Switch to the TODO tab without reloading data. */
    fun showTodoTab() {
        if (view != null && isAdded && currentTab != NoteTabType.TODO) {
            applyTabState(NoteTabType.TODO, animate = false)
        }
    }

    /**
     * Apply the selected-tab visual state: move the indicator, color the tab
     * labels and show the matching content.
     *
     * @param animate true animates the indicator move; false applies it
     *                immediately (initial state)
     */
    private fun applyTabState(tab: NoteTabType, animate: Boolean) {
        // A selection must not survive into another tab.
        if (selecting && tab != currentTab) exitSelection()
        // Set before the visibility updates below, because applyEmptyVisibility reads currentTab.
        currentTab = tab
        val ctx = requireContext()
        val accentText = ContextCompat.getColor(ctx, R.color.wave_color)
        val inactiveText =
            ContextCompat.getColor(ctx, R.color.color_fig_note_tab_canvas_text)

        val targetX = dp(tab.indicatorDp).toFloat()
        mBinding.noteTabIndicator.apply {
            // Cancelling first keeps an animation still running from a quick earlier tap from
            // ending at the old position.
            animate().cancel()
            if (animate) {
                animate().translationX(targetX).setDuration(220).setInterpolator(DecelerateInterpolator()).start()
            } else {
                translationX = targetX
            }
        }
        // Only the active tab label gets the accent color.
        mBinding.canvasTabText.setTextColor(if (tab == NoteTabType.CANVAS) accentText else inactiveText)
        mBinding.todoTabText.setTextColor(if (tab == NoteTabType.TODO) accentText else inactiveText)
        mBinding.noteNoteTabText.setTextColor(if (tab == NoteTabType.NOTE) accentText else inactiveText)

        mBinding.todoContent.isVisible = tab == NoteTabType.TODO
        mBinding.canvasContent.isVisible = tab == NoteTabType.CANVAS
        mBinding.noteContent.isVisible = tab == NoteTabType.NOTE
        mBinding.noteFab.isVisible = tab == NoteTabType.TODO // New todo only shows on the TODO page
        mBinding.noteFilterButton.isVisible = tab == NoteTabType.TODO // Filter popup is also TODO-page only.
        applyEmptyVisibility()
    }

    private fun attachPageControl(
        fragment: FigNoteFragment,
        key: String,
        anchor: View
    ) {
        // The anchor's parent must be a LinearLayout; the cast throws otherwise. The container
        // goes directly after the anchor, so it renders below that list.
        val parent = anchor.parent as LinearLayout
        val container = LinearLayout(fragment.requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_HORIZONTAL
        }
        parent.addView(container, parent.indexOfChild(anchor) + 1)
        fragment.pageControls[key] = container
    }

    private fun setupPageControls() {
        attachPageControl(this, "active", mBinding.noteTaskSections)
        attachPageControl(this, "done", mBinding.completedList)
        attachPageControl(this, "note", mBinding.noteConversationList)
    }

    private fun renderPageStatus() {
        todosLoaded = activeStatus.loaded || activeStatus.failed ||
            completedStatus.loaded || completedStatus.failed
        notesLoaded = notesStatus.loaded || notesStatus.failed
        renderPageStatus("active", activeStatus, { viewModel.refreshTodos() }) {
            viewModel.loadMoreActive()
        }
        renderPageStatus("done", completedStatus, { viewModel.refreshTodos() }) {
            viewModel.loadMoreCompleted()
        }
        renderPageStatus("note", notesStatus, { viewModel.refreshNotes() }) {
            viewModel.loadMoreNotes()
        }
        applyEmptyVisibility()
    }

    /**
     * Redraws one page control from a status snapshot captured in its click listener. For example,
     * loading while already loaded and refreshing shows nothing; a first load shows a spinner; a
     * failure shows a message and Retry; more pages show Load more; otherwise the container stays
     * empty.
     */
    private fun renderPageStatus(
        key: String,
        status: NoteViewModel.ListStatus,
        onRetry: () -> Unit,
        onMore: () -> Unit
    ) {
        val container = pageControls[key] ?: return
        container.removeAllViews()
        // No page control while an already loaded list refreshes, or when
        // there is nothing to retry or load.
        if (status.loading && status.loaded && status.refreshing) return
        if (!status.failed && !status.more && !status.loading) return
        if (status.loading) {
            val label = LinearLayout(requireContext()).apply {
                gravity = android.view.Gravity.CENTER
                setPadding(dp(12), dp(12), dp(12), dp(12))
            }
            label.addView(
                ProgressBar(label.context).apply { isIndeterminate = true },
                LinearLayout.LayoutParams(dp(20), dp(20))
            )
            label.addView(TextView(label.context).apply {
                setText(R.string.loading_data)
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, R.color.color_text1))
                setPadding(dp(8), 0, 0, 0)
            })
            container.addView(label)
            return
        }
        if (status.failed) {
            container.addView(TextView(requireContext()).apply {
                setText(R.string.fig_note_list_failed)
                textSize = 14f
                setPadding(dp(12), dp(12), dp(12), 0)
            })
        }
        container.addView(AppCompatButton(requireContext()).apply {
            // The tag gives each button a fixed, per-list identifier.
            tag = "notes.$key.page-control"
            setText(if (status.failed) R.string.retry else R.string.fig_note_load_more)
            isAllCaps = false
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.wave_color))
            background = ContextCompat.getDrawable(
                context,
                R.drawable.bg_fig_filter_button_secondary
            )
            backgroundTintList = null
            setPadding(dp(20), dp(8), dp(20), dp(8))
            minHeight = dp(48)
            // Reads the text set by setText above, so the description matches the label.
            contentDescription = text
            // Disabled during select-all; the click handler checks again because it may have been
            // built before the load started.
            isEnabled = selectAllJob == null
            setOnClickListener {
                if (selectAllJob != null) return@setOnClickListener
                if (status.failed) onRetry() else onMore()
            }
        })
    }

    private fun applyEmptyVisibility() {
        val todoIsEmpty = todoEmpty ||
            (hiddenTodoIds.isNotEmpty() && visibleInProgress().isEmpty() &&
                visibleCompleted().isEmpty() &&
                !activeStatus.more && !completedStatus.more)
        val notesIsEmpty = noteEmpty ||
            (hiddenNoteIds.isNotEmpty() && visibleNotes().isEmpty() && !notesStatus.more)
        // The skeleton shows until renderPageStatus marks the tab's lists loaded or failed.
        val todoSkeletonVisible = currentTab == NoteTabType.TODO && !todosLoaded
        // The empty state needs both lists loaded without failure.
        val todoEmptyVisible =
            currentTab == NoteTabType.TODO && todoIsEmpty && activeStatus.loaded &&
                completedStatus.loaded && !activeStatus.failed && !completedStatus.failed
        val todoContentVisible = currentTab == NoteTabType.TODO && todosLoaded && !todoEmptyVisible
        mBinding.todoSkeleton.root.setSkeletonVisible(todoSkeletonVisible)
        mBinding.todoEmpty.isVisible = todoEmptyVisible
        mBinding.inProgressHeader.isVisible = todoContentVisible
        mBinding.completedHeader.isVisible = todoContentVisible
        mBinding.noteTaskSections.isVisible = todoContentVisible && inProgressExpanded
        // The completed list needs its own status loaded, so expanding before it loads shows
        // nothing.
        mBinding.completedList.isVisible =
            todoContentVisible && completedExpanded && completedStatus.loaded
        mBinding.inProgressCount.isVisible = activeStatus.loaded
        mBinding.completedCount.isVisible = completedStatus.loaded
        pageControls["active"]?.isVisible = todoContentVisible && inProgressExpanded
        // A failed completed load keeps its Retry visible even while the group is collapsed.
        pageControls["done"]?.isVisible = todoContentVisible && (completedExpanded || completedStatus.failed)
        pageControls["note"]?.isVisible = currentTab == NoteTabType.NOTE && notesLoaded

        val noteSkeletonVisible = currentTab == NoteTabType.NOTE && !notesLoaded
        val noteEmptyVisible =
            currentTab == NoteTabType.NOTE && notesStatus.loaded && !notesStatus.failed && notesIsEmpty
        mBinding.noteSkeleton.root.setSkeletonVisible(noteSkeletonVisible)
        mBinding.noteEmpty.isVisible = noteEmptyVisible
        mBinding.noteConversationList.isVisible =
            currentTab == NoteTabType.NOTE && notesLoaded && !noteEmptyVisible
    }

    /**
     * Shimmer runs only while the skeleton is visible and stops when it is hidden.
     */
    private fun ShimmerFrameLayout.setSkeletonVisible(visible: Boolean) {
        isVisible = visible
        if (visible) startShimmer()
        else stopShimmer()
    }

    /** Wire header fold: click toggles fold state, arrow rotates, list shows/hides. */
    private fun setupHeaderToggles() {
        // Applies the initial fold states; the first renders refine visibility through
        // applyEmptyVisibility.
        applyInProgressState(animate = false)
        applyCompletedState(animate = false)
        mBinding.inProgressHeader.setOnClickListener {
            inProgressExpanded = !inProgressExpanded
            applyInProgressState(animate = true)
            applyEmptyVisibility() // Folding must recompute the list and page-control visibility
        }
        mBinding.completedHeader.setOnClickListener {
            completedExpanded = !completedExpanded
            applyCompletedState(animate = true)
            applyEmptyVisibility()
        }
    }

    /**
     * A quick first pass; applyEmptyVisibility afterwards applies the full conditions to the same
     * view.
     */
    private fun applyInProgressState(animate: Boolean) {
        mBinding.noteTaskSections.isVisible = inProgressExpanded
        rotateChevron(mBinding.inProgressChevron, inProgressExpanded, animate)
    }

    private fun applyCompletedState(animate: Boolean) {
        mBinding.completedList.isVisible = completedExpanded
        rotateChevron(mBinding.completedChevron, completedExpanded, animate)
    }

    /** Rotate the chevron to 180° when expanded and back to 0° when collapsed. */
    private fun rotateChevron(chevron: View, expanded: Boolean, animate: Boolean) {
        // For example, collapsing an expanded group turns the chevron from 180 back to 0 degrees.
        val targetRotation = if (expanded) 180f else 0f
        chevron.animate().cancel()
        if (animate) {
            chevron.animate()
                .rotation(targetRotation)
                .setDuration(200)
                .setInterpolator(DecelerateInterpolator())
                .start()
        } else {
            chevron.rotation = targetRotation
        }
    }

    /**
     * Wire the filter popup with its two options, by date or by meeting; the
     * check mark follows `viewModel.filterByDate`.
     */
    private fun setupFilterPopup() {
        mBinding.noteFilterButton.setOnClickListener { showFilterPopup(it) }
    }

    /**
     * A new popup is built on each tap. It is focusable, so it takes touches until dismissed.
     */
    private fun showFilterPopup(anchor: View) {
        val popupBinding = PopupFigNoteFilterBinding.inflate(
            LayoutInflater.from(requireContext())
        )
        val popup = PopupWindow(
            popupBinding.root,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            // A background is set so outside touches dismiss the popup; transparent leaves the
            // layout's own background visible.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = dp(8).toFloat()
            isOutsideTouchable = true
        }
        showFilterPopupSyncMarks(popupBinding)
        popupBinding.run {
            filterByDateRow.setOnClickListener { applyFilterByDate(this, popup) }
            filterByMeetingRow.setOnClickListener { applyFilterByMeeting(this, popup) }
        }
        // Shown 125 dp to the left of and 9 dp below the anchor's bottom-left corner.
        popup.showAsDropDown(
            anchor,
            -dp(125),
            dp(9)
        )
    }

    /** Sync the current filter state into both rows. */
    private fun showFilterPopupSyncMarks(binding: PopupFigNoteFilterBinding) {
        // The two marks are always opposite, since there are only two filter modes.
        binding.filterByDateCheck.isSelected = viewModel.filterByDate
        binding.filterByMeetingCheck.isSelected = !viewModel.filterByDate
    }

    private fun applyFilterByDate(binding: PopupFigNoteFilterBinding, popup: PopupWindow) {
        // Sets the ViewModel filter, updates the marks, then closes the popup.
        viewModel.filterByDate = true
        showFilterPopupSyncMarks(binding)
        popup.dismiss()
    }

    private fun applyFilterByMeeting(binding: PopupFigNoteFilterBinding, popup: PopupWindow) {
        // Same as above with the meeting filter.
        viewModel.filterByDate = false
        showFilterPopupSyncMarks(binding)
        popup.dismiss()
    }

    /** Render each section of the in-progress group as a stacked section card; group count shows the all-sections total. */
    private fun renderTaskSections() {
        // Only visible sections are drawn, so a section emptied by a pending delete disappears.
        val sections = visibleInProgress()
        val container = mBinding.noteTaskSections
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        sections.forEachIndexed { index, section ->
            container.addView(buildSectionCard(section, inflater, topGap = index > 0))
        }
        // Total item count = sum of all items per section.
        val total = sections.sumOf { it.tasks.size }
        mBinding.inProgressCount.text = AppLocaleResolver.quantityString(requireContext(), R.plurals.fig_note_items_count, total, total)
    }

    /** Open the new-todo sheet; saving creates the todo through the ViewModel. */
    private fun showNewTaskSheet() {
        // Inside apply, this::onSaveResult is the sheet's own method, so the sheet learns whether
        // creation succeeded.
        FigNewTaskSheet().apply {
            onSave = { title, note, date ->
                this@FigNoteFragment.viewModel.createForEditor(title, note, date, this::onSaveResult)
            }
        }.showSafe(parentFragmentManager, "FigNewTaskSheet")
    }

    /**
     * Open the edit sheet for a todo row. Delete is offered only for rows that
     * can be deleted.
     */
    private fun showEditTaskSheet(task: NoteTask) {
        // Rows without an id open no sheet.
        val todoId = task.todoId ?: return
        FigEditTodoSheet.newInstance(
            task.title, task.assignee, task.dueDateIso, task.priority,
            task.isMeeting,
            task.isMeeting
        ).apply {
            fieldsEditable = TodoIdHelper.canEditFields(todoId)
            if (task.canDelete) {
                onDelete = {
                    if (isAdded) dismissAllowingStateLoss()
                    // Delete goes through the same undo window as swipe-to-delete.
                    beginPendingDelete(PendingDelete.Todos(listOf(todoId)))
                }
            }
            // Paired with onSave passing the sheet's onSaveResult, so the sheet receives the
            // update result from the ViewModel.
            waitsForSaveResult = true
            onSave = { patch ->
                this@FigNoteFragment.viewModel.updateForEditor(todoId, patch, this::onSaveResult)
            }
        }.showSafe(parentFragmentManager, "FigEditTodoSheet")
    }

    /** Build one section card: section name + Todo list. */
    private fun buildSectionCard(
        section: NoteSection,
        inflater: LayoutInflater,
        topGap: Boolean
    ): LinearLayout {
        // Each section is a vertical card with a 12 dp gap only above the cards after the first.
        val card = LinearLayout(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { if (topGap) topMargin = dp(12) }
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(context, R.drawable.bg_fig_task_section)
            setPadding(dp(12), dp(15), dp(12), dp(15))
        }
        card.addView(TextView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // A resource title wins over the plain title.
            text = section.titleRes?.let { getString(it) } ?: section.title
            // Weight 590 with no italic; this overload of Typeface.create takes a numeric weight.
            typeface = Typeface.create(Typeface.SANS_SERIF, 590, false)
            setTextColor(ContextCompat.getColor(context, R.color.color_text_title))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            letterSpacing = -0.024f
            includeFontPadding = false
            TextViewCompat.setLineHeight(this, sp(24f))
        })
        val list = LinearLayout(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
            orientation = LinearLayout.VERTICAL
        }
        section.tasks.forEachIndexed { idx, task ->
            list.addView(buildTaskItem(inflater, list, task, topGap = idx > 0))
        }
        card.addView(list)
        return card
    }

    /** Render the Completed group (collapsed by default, expandable). */
    private fun renderCompleted() {
        // The count reflects visible rows, so it drops while rows are hidden by a pending delete.
        val tasks = visibleCompleted()
        mBinding.completedCount.text = AppLocaleResolver.quantityString(requireContext(), R.plurals.fig_note_items_count, tasks.size, tasks.size)
        val container = mBinding.completedList
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // The empty completed group shows a placeholder row instead of a card.
        if (tasks.isEmpty()) {
            container.addView(TextView(requireContext()).apply {
                text = getString(R.string.fig_note_completed_empty)
                setTextColor(ContextCompat.getColor(context, R.color.color_fig_note_section_header))
                textSize = 13f
                setPadding(dp(12), dp(12), dp(12), dp(12))
            })
            return
        }
        // Completed group: single section card (shared row component with In progress).
        val card = LinearLayout(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(context, R.drawable.bg_fig_task_section)
            setPadding(dp(12), dp(15), dp(12), dp(15))
        }
        tasks.forEachIndexed { idx, task ->
            card.addView(buildTaskItem(inflater, card, task, topGap = idx > 0))
        }
        container.addView(card)
    }

    /**
     * Debounce completion toggles per todo: a new toggle is refused while an
     * earlier one started less than 15 seconds ago is still in flight.
     */
    private fun beginTodoToggle(todoId: String): Boolean {
        // For example, a toggle accepted at 1000 ms refuses a tap at 8000 ms (7000 < 15000) but
        // accepts one at 17000 ms and records the new time. An earlier callback removes the entry,
        // which releases the lock sooner.
        val now = SystemClock.elapsedRealtime()
        val pendingSince = todoToggleInFlight[todoId]
        if (pendingSince != null && now - pendingSince < TODO_TOGGLE_LOCK_MS) {
            return false
        }
        todoToggleInFlight[todoId] = now
        return true
    }

    /** Build one Todo row. */
    private fun buildTaskItem(inflater: LayoutInflater, parent: ViewGroup, task: NoteTask, topGap: Boolean): View {
        val item = inflater.inflate(R.layout.item_fig_task, parent, false)
        item.tag = task.todoId
        val title = item.findViewById<TextView>(R.id.taskTitle)
        title.text = buildTaskTitle(task)

        // Its click listener is replaced below while in selection mode.
        val checkbox = item.findViewById<View>(R.id.taskCheckbox)

        // meta group: date + [dot] + assignee, with dot only between both; none shown if neither has a value.
        val metaRow = item.findViewById<View>(R.id.taskDateRow)
        val date = item.findViewById<TextView>(R.id.taskDate)
        val dateIcon = item.findViewById<View>(R.id.taskDateIcon)
        val hasDate = !task.date.isNullOrBlank()
        date.text = task.date.orEmpty()
        date.isVisible = hasDate
        dateIcon.isVisible = hasDate

        val assignee = item.findViewById<TextView>(R.id.taskAssignee)
        val assigneeIcon = item.findViewById<View>(R.id.taskAssigneeIcon)
        val hasAssignee = !task.assignee.isNullOrBlank()
        assignee.text = task.assignee.orEmpty()
        assignee.isVisible = hasAssignee
        assigneeIcon.isVisible = hasAssignee

        // The dot is only shown between both.
        val dot = item.findViewById<View>(R.id.taskMetaDot)
        // For example, a date alone shows date and icon without the dot; with neither value the
        // whole meta row is hidden.
        dot.isVisible = hasDate && hasAssignee
        metaRow.isVisible = hasDate || hasAssignee

        // Initial checked state from the completion status.
        applyTaskChecked(item, title, checkbox, task.completed)
        checkbox.setOnClickListener {
            // Ignore repeated taps while a toggle for this todo is in flight.
            val todoId = task.todoId
            // Rows without an id skip the lock and change only locally.
            if (!todoId.isNullOrBlank() && !beginTodoToggle(todoId)) return@setOnClickListener
            // item.isSelected holds the checked state because applyTaskChecked keeps it in sync.
            val newChecked = !item.isSelected
            applyTaskChecked(item, title, checkbox, newChecked)
            // Persist the new state; a row without a todo id only changes locally.
            // Roll the row back if saving fails.
            if (!todoId.isNullOrBlank()) {
                viewModel.toggleCompleted(todoId, newChecked) { saved ->
                    todoToggleInFlight.remove(todoId)
                    // The rollback is skipped once the view is gone, since the row no longer
                    // belongs to a live layout.
                    if (!saved && view != null) applyTaskChecked(item, title, checkbox, !newChecked)
                }
            }
        }

        // Widen the checkbox touch area within its slot.
        expandTouchTarget(item, item.findViewById(R.id.taskCheckboxSlot), checkbox, dp(12))
        // Editing is offered when the row can be deleted or its fields can be edited.
        val openEditSheet = View.OnClickListener { showEditTaskSheet(task) }
        // Rows that can be neither deleted nor edited get no edit click.
        val editClick = if (task.canDelete || TodoIdHelper.canEditFields(task.todoId)) {
            openEditSheet
        } else {
            null
        }
        applyTodoRowEditAffordance(item, editClick)
        // Rows without an id cannot enter or join a selection.
        task.todoId?.let { stableId ->
            item.setOnLongClickListener {
                // Long press starts selection with this row selected.
                if (!selecting) startSelection(stableId)
                true
            }
            val selectedThisRow = selecting && stableId in selectedTodoIds
            // In selection mode the row and checkbox clicks both toggle selection, overriding the
            // completion toggle and the edit click set above.
            if (selecting) {
                val toggle = View.OnClickListener { toggleSelection(stableId) }
                item.setOnClickListener(toggle)
                item.isClickable = true
                checkbox.setOnClickListener(toggle)
                // Show the selection ring in place of the checkbox.
                checkbox.setBackground(
                    ContextCompat.getDrawable(
                        requireContext(),
                        if (selectedThisRow) R.drawable.ic_fig_home_select_checked
                        else R.drawable.ic_fig_home_select_unchecked
                    )
                )
            }
            item.setForeground(
                if (selectedThisRow) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.fg_fig_note_task_selected)
                } else {
                    null
                }
            )
        }
        // Only deletable rows get swipe. The top margin is applied to the view actually returned,
        // whether wrapped or not.
        val rowView = if (task.canDelete) wrapWithSwipeActions(item, task) else item
        (rowView.layoutParams as LinearLayout.LayoutParams).apply {
            if (topGap) topMargin = dp(15)
        }
        return rowView
    }

    private fun wrapWithSwipeActions(row: View, task: NoteTask): View {
        // Rechecks the id and the flag, so the wrapper is never built for a row it cannot delete.
        val todoId = task.todoId
        return if (todoId == null || !task.canDelete) {
            row
        } else {
            // Swiping goes through the undo window; swipe is disabled while selecting.
            SwipeToDeleteRow.wrap(row, { !selecting }) {
                beginPendingDelete(PendingDelete.Todos(listOf(todoId)))
            }
        }
    }

    /** Prefix the title with a colored priority tag when the todo has a priority. */
    private fun buildTaskTitle(task: NoteTask): CharSequence? {
        val priority = TodoPriority.fromRaw(task.priority) ?: return task.title
        // The leading space is a placeholder that the span draws over. For example, "Buy milk"
        // becomes " Buy milk", with the tag drawn over index 0.
        return SpannableStringBuilder(" ${task.title}").apply {
            setSpan(
                PriorityTagSpan(
                    getString(priority.labelRes),
                    priority.accentColor,
                    ContextCompat.getColor(requireContext(), R.color.white),
                    resources.displayMetrics.density
                ),
                0,
                1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /** Completed rows are selected and show a struck-through title in a lighter color. */
    private fun applyTaskChecked(item: View, title: TextView, checkbox: View, checked: Boolean) {
        // The selected flags drive the row and checkbox drawables, and the struck-through flag is
        // added or removed without touching other paint flags.
        item.isSelected = checked
        checkbox.isSelected = checked
        title.paintFlags = if (checked) title.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        else title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        title.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (checked) R.color.color_text1 else R.color.color_text_title
            )
        )
    }

    /**
     * Rounded to the nearest pixel; for example, 12 dp at density 2.75 gives 33 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()
    /**
     * Uses the display metrics, so the result follows the user's font scale as well as density.
     */
    private fun sp(v: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        v,
        resources.displayMetrics
    ).roundToInt()

    internal sealed class PendingDelete {
        data class Todos(val todoIds: List<String>) : PendingDelete()

        data class Notes(
            val cardIds: List<String>,
            val epoch: AccountEpochToken
        ) : PendingDelete()
    }
}
