package com.bravavio.aiows.android.trans.view.detail

import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.ActionItem
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.PersonData
import com.bravavio.aiows.android.common.network.bean.TodoDto
import com.bravavio.aiows.android.common.network.bean.readingText
import com.bravavio.aiows.android.common.utils.DueDateFormatter
import com.bravavio.aiows.android.common.utils.expandTouchTarget
import com.bravavio.aiows.android.common.view.PriorityTagSpan
import com.bravavio.aiows.android.common.view.TodoDeleteSwipe
import com.bravavio.aiows.android.common.view.applyTodoRowEditAffordance
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.fignote.data.FieldEdit
import com.bravavio.aiows.android.fignote.data.TodoApiException
import com.bravavio.aiows.android.fignote.data.TodoFieldPatch
import com.bravavio.aiows.android.fignote.data.TodoIdHelper
import com.bravavio.aiows.android.fignote.data.TodoPriority
import com.bravavio.aiows.android.fignote.data.TodoRepository
import com.bravavio.aiows.android.fignote.view.FigEditTodoSheet
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.speaker.peopleWithConfirmedSelfLabels
import com.bravavio.aiows.android.trans.translation.TranslationReadingBlocks
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.time.LocalDate
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

class ActionItemController(
    private val activity: RecordingDetailV3Activity,
    private val binding: ActivityFigRecordingDetailBinding,
) {
    /**
     * Live list behind the rendered rows; every row listener captures its item and position here,
     * so any change to the list must be followed by renderActionItems.
     */
    private val actionItems = mutableListOf<ActionItem>()
    private val deletedTodoIds = mutableSetOf<String>()
    private var actionItemPeople: List<PersonData> = emptyList()
    private val todoRepo by lazy { TodoRepository(ApiClient.todoApiService) }
    /**
     * Row indices with a completion request pending; a second tap on that row is ignored and
     * confirmDelete refuses while the set is non-empty.
     */
    private val inFlightToggles = mutableSetOf<Int>()
    /**
     * Row indices with a field patch or delete pending; openEditSheet and confirmDelete refuse
     * while an entry exists.
     */
    private val inFlightEdits = mutableSetOf<Int>()
    /**
     * True for the whole life of a delete request; toggles, edit-sheet opening and edit saves are
     * ignored meanwhile.
     */
    private var deletingTodo = false

    /**
     * Delegates to ActionItemAssigneeResolver with the current people list and a numbered default
     * speaker string; the trailing lambda formats a speaker label from the value it is given.
     */
    private fun resolveAssignee(item: ActionItem): String? =
        ActionItemAssigneeResolver.resolve(
            item,
            actionItemPeople,
            activity.getString(R.string.export_default_speaker_numbered),
        ) {
            activity.getString(R.string.speaker_label_fmt, it.toString())
        }

    /**
     * Refreshes the section from [card]. With [showShimmer] only the shimmer is shown; otherwise
     * the list is shown and the empty view appears when no items remain after filtering.
     */
    fun bindActionItems(card: CardVo?, showShimmer: Boolean) {
        binding.figActionShimmer.visibility = if (showShimmer) View.VISIBLE else View.GONE
        if (showShimmer) binding.figActionShimmer.startShimmer() else binding.figActionShimmer.stopShimmer()

        val sourceItems = card?.payload?.info?.actionItems
        actionItems.clear()
        if (sourceItems != null) {
            actionItems.addAll(sourceItems.filterNot { deletedTodoIds.contains(it.todoId) })
        }
        // When filtering removed rows, the card payload gets the filtered copy, so payload index i
        // and actionItems index i keep referring to the same item for persistCompletion and
        // applyPatchLocally.
        if (sourceItems != null && actionItems.size != sourceItems.size) {
            card?.payload?.info?.actionItems = actionItems.toMutableList()
        }
        // Must be set before rendering, since resolveAssignee and the role lookups in
        // buildActionItem read it.
        actionItemPeople = card.peopleWithConfirmedSelfLabels()

        renderActionItems(showCreateEntry = !showShimmer)

        val isEmpty = actionItems.isEmpty()
        binding.figActionEmpty.visibility = if (!showShimmer && isEmpty) View.VISIBLE else View.GONE
        binding.recordingActionList.visibility = if (!showShimmer) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilds the action-item rows from [actionItems]. [showCreateEntry]
     * appends the trailing "add" row; it is hidden while the list is
     * shimmering.
     */
    internal fun renderActionItems(showCreateEntry: Boolean) {
        val list = binding.recordingActionList
        // Rows are rebuilt from scratch rather than updated, so each render rebinds every listener
        // to the current index.
        list.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        actionItems.forEachIndexed { idx, item ->
            val row = buildActionItem(inflater, list, item, idx, topGap = idx > 0)
            // Only rows with a completion flag and a resolvable todo id can be
            // swipe-deleted; sample cards never are.
            val swipeable = item.completed != null && !activity.isSampleCard && resolveTodoId(item, idx) != null
            // The swipe wrapper replaces the row in the list; its callback goes through
            // confirmDelete, which applies the same guards as a delete started from the edit
            // sheet.
            val target = if (swipeable) {
                TodoDeleteSwipe.wrap(row) { confirmDelete(item, idx) }
            } else {
                row
            }
            list.addView(target)
        }
        if (showCreateEntry) {
            list.addView(buildCreateEntry(inflater, list, hasItems = actionItems.isNotEmpty()))
        }
    }

    /**
     * Trailing row that opens the todo sheet to create a meeting action item.
     * [hasItems] adds a top gap below the last row.
     */
    private fun buildCreateEntry(inflater: LayoutInflater, parent: LinearLayout, hasItems: Boolean): View {
        val view = inflater.inflate(R.layout.item_fig_recording_action_add, parent, false)
        view.setOnClickListener {
            // When activity.interceptWrite() returns true the tap does nothing more.
            if (activity.interceptWrite()) return@setOnClickListener
            openCreateSheet()
        }
        val lp = view.layoutParams as LinearLayout.LayoutParams
        // dp(20) gives 20 × density pixels, e.g. 40 px at density 2.0; the first and only row
        // needs no gap.
        lp.topMargin = if (hasItems) dp(20) else 0
        return view
    }

    internal fun openCreateSheet() {
        // Prefers the activity's non-blank mCardId and falls back to the loaded card's card_id; if
        // both are missing the result is blank.
        val cardId = (activity.mCardId.takeIf { it.isNotBlank() } ?: activity.mCard?.card_id).orEmpty()
        if (cardId.isBlank()) {
            safeLog("create skipped: blank card id")
            return
        }
        // Creating is only allowed once the meeting's tasks are ready.
        val tempTaskStatus = activity.mCard?.payload?.temp?.meetingTaskStatus
        if (tempTaskStatus != MEETING_TASK_STATUS_READY) {
            Toast.makeText(activity, R.string.fig_action_item_create_not_ready, Toast.LENGTH_SHORT).show()
            return
        }
        // Generated once per sheet opening, so every save attempt from this sheet sends the same
        // request id to createMeetingTodo.
        val requestId = UUID.randomUUID().toString()
        val sheet = FigEditTodoSheet.newForCreate()
        // The sheet stays open until the request ends; createActionItem either dismisses it on
        // success or calls onCreateFailed.
        sheet.onSave = onSave@{ patch -> createActionItem(sheet, cardId, requestId, patch) }
        sheet.showSafe(activity.supportFragmentManager, "FigEditTodoSheet")
    }

    private fun createActionItem(
        sheet: FigEditTodoSheet,
        cardId: String,
        requestId: String,
        patch: TodoFieldPatch,
    ) {
        // A null title becomes blank and fails early, without a request.
        val title = patch.title.orEmpty()
        if (title.isBlank() || activity.interceptWrite()) {
            sheet.onCreateFailed()
            return
        }
        // Capture the current account owner so the cache write is tied to it.
        val owner = captureOwner()
        val assignee = (patch.assignee as? FieldEdit.Value)?.value
        val dueDate = (patch.dueDate as? FieldEdit.Value)?.value
        val priority = (patch.priority as? FieldEdit.Value)?.value
        val disposable = todoRepo.createMeetingTodo(cardId, requestId, title, assignee, dueDate, priority)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { todo ->
                    // Close the sheet, then append the created row.
                    sheet.dismissAfterCreated()
                    // owner was captured before the request, so appendCreated only caches the card
                    // if the same account is still current.
                    appendCreated(todo, owner)
                },
                { error ->
                    // Report the failure to the sheet and show the mapped error.
                    sheet.onCreateFailed()
                    Toast.makeText(activity, createErrorMessage(error), Toast.LENGTH_SHORT).show()
                },
            )
        // Registered with the activity's disposables so the subscription is tracked together with
        // the activity's other requests.
        activity.disposables.add(disposable)
    }

    /** Upserts the created todo into the list, re-renders it and persists the
     *  card under [owner]. */
    private fun appendCreated(todo: TodoDto, owner: AccountEpochToken?) {
        // A server-created item has no transcript source, so person, text and time stay null and
        // the title goes into task.
        val item = ActionItem(
            person = null,
            text = null,
            time = null,
            task = todo.title,
            completed = todo.completed,
            completedAt = todo.completedAt,
            assignee = todo.assignee,
            dueDate = todo.dueDate,
            priority = todo.priority,
            todoId = todo.todoId,
        )
        upsertActionItemByTodoId(actionItems, item)
        // Replaces the payload list with a new list holding the same item objects, keeping both
        // lists index-aligned.
        activity.mCard?.payload?.info?.actionItems = actionItems.toMutableList()
        renderActionItems(showCreateEntry = true)
        // At least one item now exists, so the list is forced visible and the empty view hidden
        // even if the last bind had shimmered.
        binding.recordingActionList.visibility = View.VISIBLE
        binding.figActionEmpty.visibility = View.GONE
        activity.dirty = true
        persistCard(owner)
    }

    /** Friendly copy for a failed meeting-todo create, keyed by the stable
     *  backend error code; unknown/transport errors get the generic failure. */
    private fun createErrorMessage(error: Throwable): String {
        val code = (error as? TodoApiException)?.error?.code.orEmpty()
        val res = when (code) {
            "todo/meeting-item-limit-reached" -> R.string.fig_action_item_create_limit_reached
            "todo/meeting-not-ready" -> R.string.fig_action_item_create_not_ready
            "todo/empty-title" -> R.string.fig_edit_todo_empty_task
            "todo/invalid-priority" -> R.string.fig_action_item_create_invalid_priority
            "todo/invalid-due-date" -> R.string.fig_action_item_create_invalid_due_date
            "todo/idempotency-conflict" -> R.string.fig_action_item_create_conflict
            "card/not-found" -> R.string.fig_action_item_create_meeting_gone
            else -> R.string.fig_action_item_create_failed
        }
        return activity.getString(res)
    }

    /**
     * Builds a single action-item row: the title with its priority tag and
     * translation, the due date and assignee meta line, and the checkbox.
     * Rows with a resolvable todo id can be toggled and edited; rows without
     * a completion flag stay read-only.
     */
    private fun buildActionItem(
        inflater: LayoutInflater,
        parent: LinearLayout,
        item: ActionItem,
        index: Int,
        topGap: Boolean,
    ): View {
        val view = inflater.inflate(R.layout.item_fig_recording_action, parent, false)
        val title = view.findViewById<TextView>(R.id.recordingActionTitle)
        title.text = buildTitleText(item)
        // Looks up the translation of this item's reading text in the "tasks" section by row
        // index; a null result means no translation is available.
        val translation = activity.translationController.translation("tasks", item.readingText(), index)
        val date = view.findViewById<TextView>(R.id.recordingActionDate)
        val dateIcon = view.findViewById<View>(R.id.recordingActionDateIcon)
        val dueDate = item.dueDate
        val hasDueDate = !dueDate.isNullOrBlank()
        // The date and its icon are hidden when dueDate is null or blank; an unparsable date is
        // still shown as raw text.
        date.text = formatDueDate(item.dueDate)
        date.isVisible = hasDueDate
        dateIcon.isVisible = hasDueDate
        val assignee = view.findViewById<TextView>(R.id.recordingActionAssignee)
        val assigneeIcon = view.findViewById<View>(R.id.recordingActionAssigneeIcon)
        val assigneeName = resolveAssignee(item)
        // roleKeys is a key pair from the resolver, or null when no role applies to this item's
        // assignee.
        val roleKeys = ActionItemAssigneeResolver.roleTranslation(item, actionItemPeople)
        val roleTranslated = roleKeys?.let {
            activity.aiNoteController.namedText(it.first, it.second)
        }
        // If translating the role pair yields text different from its second element, a
        // translation exists and is shown; otherwise the resolved name is passed through namedText
        // under the same key, and with no role the plain name is used.
        val assigneeText =
            if (roleKeys != null && roleTranslated != roleKeys.second) {
                roleTranslated
            } else if (roleKeys != null && assigneeName != null) {
                activity.aiNoteController.namedText(roleKeys.first, assigneeName)
            } else {
                assigneeName
            }
        val hasAssignee = !assigneeText.isNullOrBlank()
        assignee.text = assigneeText.orEmpty()
        assignee.isVisible = hasAssignee
        assigneeIcon.isVisible = hasAssignee
        // The meta row shows the due date and/or the assignee; the dot only
        // separates both, and the row hides when neither is present.
        val dot = view.findViewById<View>(R.id.recordingActionMetaDot)
        // Example: a due date with no assignee shows the date only, with no dot; neither hides the
        // whole meta row.
        val bothMeta = hasDueDate && hasAssignee
        dot.isVisible = bothMeta
        val metaRow = view.findViewById<View>(R.id.recordingActionMetaRow)
        metaRow.isVisible = hasDueDate || hasAssignee
        val checkbox = view.findViewById<View>(R.id.recordingActionCheckbox)
        val completed = item.completed
        // Sets the checkbox selection, strike-through and colour from the stored flag; a null flag
        // renders as unchecked.
        applyChecked(activity, checkbox, title, completed == true)
        TranslationReadingBlocks.bind(title, item.readingText(), translation)
        // When the translation controller is not visible but a translation exists, the title is
        // rebuilt from the translated text with the priority tag.
        if (!activity.translationController.visible && translation != null) {
            title.text = buildTitleText(item, translation)
        }

        val hasTodo = resolveTodoId(item, index) != null
        if (activity.isSampleCard) {
            // Sample mode: rows still look interactive, but clicks are
            // intercepted instead of executed.
            checkbox.isEnabled = true
            checkbox.alpha = 1f
            val interceptClick = View.OnClickListener { activity.interceptSampleWrite() }
            checkbox.setOnClickListener(interceptClick)
            applyTodoRowEditAffordance(view, if (hasTodo) interceptClick else null)
        } else if (completed != null) {
            // Toggle completion through the todo API; a failure rolls it back.
            val toggle = { value: Boolean ->
                activity.reportMeetingValueAction("check_action")
                applyChecked(activity, checkbox, title, value)
                item.completed = value
            }
            checkbox.isEnabled = true
            checkbox.alpha = 1f
            checkbox.setOnClickListener {
                // Ignored while a delete runs or this same row still has a completion request
                // pending.
                if (activity.interceptWrite() || deletingTodo || inFlightToggles.contains(index)) {
                    return@setOnClickListener
                }
                val todoId = resolveTodoId(item, index) ?: run {
                    safeLog("toggle skipped: no usable todo_id, index=$index cardId=${activity.mCardId}")
                    return@setOnClickListener
                }
                // isSelected was set by applyChecked, so it holds the state currently drawn.
                val newChecked = !checkbox.isSelected
                toggle(newChecked)
                // Added after the optimistic flip; patchTodoCompleted removes it in both its
                // success and error callbacks.
                inFlightToggles += index
                patchTodoCompleted(todoId, index, newChecked)
            }
            // Tapping the row opens the edit sheet when the item has a todo id.
            val onEdit = if (hasTodo) View.OnClickListener {
                if (activity.interceptWrite()) return@OnClickListener
                activity.reportMeetingValueAction("edit")
                openEditSheet(item, index)
            } else null
            applyTodoRowEditAffordance(view, onEdit)
            // Enlarge the checkbox's touch area to its slot.
            val slot = view.findViewById<View>(R.id.recordingActionCheckboxSlot)
            // Extends the checkbox's touch area within its slot using a 12 dp value.
            expandTouchTarget(view, slot, checkbox, dp(12))
        } else {
            // No completion flag: the checkbox is disabled and dimmed, and the
            // row is not editable.
            checkbox.isEnabled = false
            checkbox.alpha = 0.4f
            applyTodoRowEditAffordance(view, null)
        }

        // Plain-text summary of the row, built lazily from the current state.
        val summarize = {
            val status = if (item.completed == true) "[x]" else "[ ]"
            val assigneeText = resolveAssignee(item)?.let { name ->
                if (ActionItemAssigneeResolver.isPending(item, actionItemPeople)) {
                    "$name · ${activity.getString(R.string.speaker_pending_confirmation)}"
                } else {
                    name
                }
            }
            val meta = listOfNotNull(assigneeText, item.dueDate, item.priority)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            listOfNotNull("$status ${item.readingText()}", translation, meta.takeIf { it.isNotBlank() })
                .joinToString("\n")
        }
        // The title's parent is passed as the text column, which assumes the title sits directly
        // inside that container in the layout.
        val textColumn = title.parent as View
        // Set only for real cards whose meeting tasks are ready.
        val meetingReady = !activity.isSampleCard &&
            activity.mCard?.payload?.temp?.meetingTaskStatus == MEETING_TASK_STATUS_READY
        ActionItemRowInteractions.bind(
            view,
            textColumn,
            checkbox,
            assignee,
            assigneeIcon,
            item,
            actionItemPeople,
            meetingReady,
            summarize,
            activity.transcriptController::showSpeakerEditor,
        )
        // Runs after the interactions are bound; the colour is muted only for completed items,
        // while null and false both use the normal tone.
        applyMetaTint(view, muted = completed == true)

        val lp = view.layoutParams as LinearLayout.LayoutParams
        // The first row has no gap; every later row gets 20 dp above it.
        if (topGap) lp.topMargin = dp(20)
        return view
    }

    private fun buildTitleText(
        item: ActionItem,
        translated: String? = null,
    ): CharSequence {
        // A passed translation replaces the item's reading text as the title body.
        val title = translated ?: item.readingText()
        // Prepend a space that carries the priority tag span; a null or unknown
        // priority leaves the title untouched.
        val priority = TodoPriority.fromRaw(item.priority) ?: return title
        // The leading space is the character the span replaces, e.g. title "Ship" becomes " Ship"
        // with PriorityTagSpan over range [0, 1).
        val shown = " $title"
        val label = activity.getString(priority.labelRes)
        // The tag text is drawn in white on the priority's accent colour.
        val tagColor = androidx.core.content.ContextCompat.getColor(activity, R.color.white)
        val density = activity.resources.displayMetrics.density
        return SpannableStringBuilder(shown).apply {
            setSpan(PriorityTagSpan(label, priority.accentColor, tagColor, density), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** Formats the due date as month-day, using the "today" format when it is
     *  due today; an unparsable date is shown as is. */
    private fun formatDueDate(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // A null parse result returns the raw string unchanged rather than dropping the date.
        val date = TodoIdHelper.parseLocalDateLenient(raw) ?: return raw
        val md = DueDateFormatter.monthDay(date)
        // The comparison uses LocalDate.now() in the device's default zone, so the "today" format
        // switches at local midnight.
        return if (date == LocalDate.now()) activity.getString(R.string.fig_action_item_due_today_fmt, md) else md
    }

    /** Tints the meta text and icons, muted when the item is completed; a
     *  speaker-target assignee stays blue. */
    private fun applyMetaTint(
        row: View,
        muted: Boolean,
    ) {
        val tone = androidx.core.content.ContextCompat.getColor(
            activity,
            if (muted) R.color.fig_action_item_meta_muted else R.color.color_text1,
        )
        row.findViewById<TextView>(R.id.recordingActionDate).setTextColor(tone)
        val assignee = row.findViewById<TextView>(R.id.recordingActionAssignee)
        // A speaker-target assignee keeps the blue colour even when the item is completed; only
        // its chevron follows the tone.
        val assigneeTone = if (ActionItemAssigneeViewBinder.isSpeakerTarget(assignee)) {
            androidx.core.content.ContextCompat.getColor(activity, R.color.color_blue)
        } else {
            tone
        }
        assignee.setTextColor(assigneeTone)
        // compoundDrawablesRelative is ordered start, top, end, bottom, so index 2 is the end
        // drawable; getOrNull keeps a missing one harmless.
        val chevron = assignee.compoundDrawablesRelative.getOrNull(2)
        chevron?.setTint(tone)
        val list = android.content.res.ColorStateList.valueOf(tone)
        listOf(
            R.id.recordingActionDateIcon,
            R.id.recordingActionMetaDot,
            R.id.recordingActionAssigneeIcon,
        ).forEach { actionId ->
            row.findViewById<android.widget.ImageView>(actionId).imageTintList = list
        }
    }

    private fun openEditSheet(item: ActionItem, index: Int) {
        // Refuses while a delete runs or this row already has an edit pending, so two patches
        // cannot race on one index.
        if (deletingTodo || inFlightEdits.contains(index)) return
        val todoId = resolveTodoId(item, index) ?: run {
            safeLog("edit skipped: no usable todo_id, index=$index cardId=${activity.mCardId}")
            return
        }
        val sheet = FigEditTodoSheet.newInstance(
            item.task,
            resolveAssignee(item),
            item.dueDate,
            item.priority,
            true,
            true,
        )
        // Deleting from the sheet dismisses the sheet only after the user confirms, and only if it
        // is still attached.
        sheet.onDelete = { confirmDelete(item, index, afterConfirmed = { if (sheet.isAdded) sheet.dismissAllowingStateLoss() }) }
        sheet.onSave = onSave@{ patch ->
            if (deletingTodo || activity.interceptWrite()) return@onSave
            // Released by both callbacks in patchTodoFields.
            inFlightEdits += index
            patchTodoFields(todoId, index, patch)
        }
        sheet.showSafe(activity.supportFragmentManager, "FigEditTodoSheet")
    }

    private fun confirmDelete(
        item: ActionItem,
        index: Int,
        afterConfirmed: () -> Unit = {},
        onDeleted: () -> Unit = {},
    ) {
        if (activity.interceptWrite()) return
        val todoId = resolveTodoId(item, index) ?: return
        // Refuses while any row has a toggle or edit pending, not only this one, because removal
        // shifts the indices those requests will write back to.
        if (inFlightToggles.isNotEmpty() || inFlightEdits.isNotEmpty()) return
        FigDialog.Builder(activity)
            .setTitle(R.string.todo_review_delete_confirm_title)
            .setMessage(R.string.todo_review_delete_confirm_message)
            .setSecondaryAction(android.R.string.cancel)
            .setPrimaryAction(
                R.string.todo_review_delete,
                FigDialog.ActionTone.DESTRUCTIVE,
                onClick = action@{
                    // Checked again at confirmation, since requests may have started while the
                    // dialog was open.
                    if (activity.interceptWrite() || inFlightEdits.isNotEmpty() || inFlightToggles.isNotEmpty()) return@action
                    val gate = AccountEpochGates.get(activity)
                    // Without a signed-in owner fingerprint or a captured token the confirmation
                    // does nothing; the token is sent with the delete and gates the local removal.
                    val ownerSeed = gate.snapshot().ownerFingerprint ?: return@action
                    val token = gate.capture(ownerSeed) ?: return@action
                    deletingTodo = true
                    // Putting the index into inFlightEdits blocks another delete and any edit of
                    // this row until the request ends.
                    inFlightEdits += index
                    afterConfirmed()
                    val disposable = todoRepo.delete(todoId, token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            {
                                deletingTodo = false
                                inFlightEdits -= index
                                // If the account changed while the request ran, the guards are
                                // released but the list and cache are left untouched.
                                if (!gate.isTokenValid(token)) return@subscribe
                                deletedTodoIds += todoId
                                actionItems.removeAll { it === item || it.todoId == todoId }
                                // The payload gets a fresh copy so its indices match the shortened
                                // live list.
                                activity.mCard?.payload?.info?.actionItems = actionItems.toMutableList()
                                activity.dirty = true
                                renderActionItems(showCreateEntry = true)
                                binding.figActionEmpty.visibility = if (actionItems.isEmpty()) View.VISIBLE else View.GONE
                                activity.mCard?.let {
                                    activity.lifecycleScope.launch {
                                        // Uses the delete's own token, so the save only happens
                                        // while that account is still current.
                                        CardDetailCache.saveIfCurrent(activity.applicationContext, it, token)
                                    }
                                }
                                onDeleted()
                            },
                            {
                                deletingTodo = false
                                inFlightEdits -= index
                                // On failure nothing was removed; the toast only appears for the
                                // account that started the delete.
                                if (gate.isTokenValid(token)) {
                                    Toast.makeText(activity, R.string.fig_edit_todo_update_failed, Toast.LENGTH_SHORT).show()
                                }
                            },
                        )
                    activity.disposables.add(disposable)
                },
            )
            .show()
    }

    /**
     * Patches the todo's fields; fields left as [FieldEdit.Keep] are not
     * touched. The result is applied locally only while the account captured
     * as the owner is still current.
     */
    private fun patchTodoFields(todoId: String, index: Int, patch: TodoFieldPatch) {
        // Captured before the request so a result arriving after an account switch is dropped.
        val owner = captureOwner()
        val disposable = todoRepo.updateFields(todoId, patch)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    inFlightEdits -= index
                    // The in-flight guard is always released first, even when the result is
                    // discarded.
                    if (!isOwnerCurrent(owner)) return@subscribe
                    applyPatchLocally(index, patch, owner)
                },
                {
                    inFlightEdits -= index
                    if (!isOwnerCurrent(owner)) return@subscribe
                    safeLog("patchTodoFields failed: index=$index")
                    Toast.makeText(activity, R.string.fig_edit_todo_update_failed, Toast.LENGTH_SHORT).show()
                },
            )
        activity.disposables.add(disposable)
    }

    /** Applies the confirmed field edits in [patch] to the live item and the
     *  card payload's item at [index], then re-renders and persists the card
     *  under [owner]. */
    private fun applyPatchLocally(index: Int, patch: TodoFieldPatch, owner: AccountEpochToken?) {
        // An out-of-range index here must be a safe no-op: the PATCH already
        // succeeded.
        val liveItem = actionItems.getOrNull(index) ?: run {
            safeLog("applyPatchLocally: index $index out of range (size=${actionItems.size}), skip")
            return
        }
        // Uses the same index as the live list, which relies on both lists staying aligned.
        val payloadItem = activity.mCard?.payload?.info?.actionItems?.getOrNull(index)
        // After actionItems.toMutableList() both lists usually hold the same objects; the identity
        // check stops the patch from being applied twice to one item.
        listOfNotNull(liveItem, payloadItem.takeIf { it !== liveItem }).forEach { item ->
            patch.title?.let { item.task = it }
            when (val edit = patch.assignee) {
                is FieldEdit.Keep -> Unit
                is FieldEdit.Clear -> {
                    // Clearing or setting the assignee also drops assigneeSpeakerId, so the row no
                    // longer resolves the assignee through a speaker.
                    item.assignee = null
                    item.assigneeSpeakerId = null
                }

                is FieldEdit.Value -> {
                    item.assignee = edit.value
                    item.assigneeSpeakerId = null
                }
            }
            when (val edit = patch.dueDate) {
                is FieldEdit.Keep -> Unit
                is FieldEdit.Clear -> item.dueDate = null
                is FieldEdit.Value -> item.dueDate = edit.value.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
            }
            when (val edit = patch.priority) {
                is FieldEdit.Keep -> Unit
                is FieldEdit.Clear -> item.priority = null
                is FieldEdit.Value -> item.priority = edit.value.wire
            }
        }
        renderActionItems(showCreateEntry = true)
        activity.dirty = true
        persistCard(owner)
    }

    /** The item's `todo_id`, or a positional `m:{card_id}:{index}` fallback
     *  when it has none. */
    private fun resolveTodoId(item: ActionItem, index: Int): String? {
        item.todoId?.takeIf { it.isNotBlank() }?.let { return it }
        val base = activity.mCardId.takeIf { it.isNotBlank() } ?: activity.mCard?.card_id
        if (base.isNullOrBlank()) return null
        // Example: card id "c1" and index 3 give "m:c1:3"; this id changes if the row moves to
        // another position.
        return "m:$base:$index"
    }

    /**
     * Sets the todo's completed flag; the checkbox was already flipped by the
     * caller. On success the new state is persisted; on failure the checkbox
     * is restored and a toast is shown. Also releases the in-flight guard.
     */
    private fun patchTodoCompleted(todoId: String, index: Int, completed: Boolean) {
        val owner = captureOwner()
        val disposable = todoRepo.setCompleted(todoId, completed)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    inFlightToggles -= index
                    // An account switch skips persisting but leaves the optimistic UI state as it
                    // is.
                    if (!isOwnerCurrent(owner)) return@subscribe
                    activity.dirty = true
                    persistCompletion(index, completed, owner)
                },
                {
                    inFlightToggles -= index
                    // Rolled back regardless of the owner, so the row never keeps a state the
                    // server rejected.
                    rollbackCompletion(index, attempted = completed)
                    if (isOwnerCurrent(owner)) {
                        Toast.makeText(activity, R.string.todo_update_failed_restored, Toast.LENGTH_SHORT).show()
                    }
                },
            )
        activity.disposables.add(disposable)
    }

    /** Writes the confirmed completed state into the card payload and
     *  persists the card under [owner]. */
    private fun persistCompletion(index: Int, completed: Boolean, owner: AccountEpochToken?) {
        // Only the payload item is written here; the live item was already set by the toggle.
        activity.mCard?.payload?.info?.actionItems?.getOrNull(index)?.completed = completed
        persistCard(owner)
    }

    /** Captures the current account owner as a token. A null owner (signed
     * out / session cleared) yields a null token, which [isOwnerCurrent]
     * treats as never-current. */
    private fun captureOwner(): AccountEpochToken? {
        // The fingerprint is read from the current snapshot and turned into a token for later
        // validity checks.
        val gate = AccountEpochGates.get(activity)
        val seed = gate.snapshot().ownerFingerprint ?: return null
        return gate.capture(seed)
    }

    private fun isOwnerCurrent(owner: AccountEpochToken?): Boolean =
        owner != null && AccountEpochGates.get(activity).isTokenValid(owner)

    /** Stores the card to the recording cache when [owner] is still current. */
    private fun persistCard(owner: AccountEpochToken?) {
        val card = activity.mCard ?: return
        // A null owner means nothing is saved, matching isOwnerCurrent treating it as not current.
        if (owner == null) return
        activity.lifecycleScope.launch {
            // Save failures are swallowed; the card stays marked dirty through activity.dirty.
            try {
                CardDetailCache.saveIfCurrent(activity.applicationContext, card, owner)
            } catch (ignored: Exception) {
            }
        }
    }

    /** Reverts an optimistic completed flip after a failed update: [attempted]
     * is the value the user toggled to, so both the live item and the card
     * payload's item are set back to its opposite. */
    private fun rollbackCompletion(index: Int, attempted: Boolean) {
        val item = actionItems.getOrNull(index) ?: run {
            safeLog("rollbackCompletion: index $index out of range (size=${actionItems.size}), skip")
            return
        }
        // The live item and the payload item are reset separately; an out-of-range payload index
        // leaves the payload unchanged.
        item.completed = !attempted
        activity.mCard?.payload?.info?.actionItems?.getOrNull(index)?.completed = !attempted
        renderActionItems(showCreateEntry = true)
    }

    private fun safeLog(msg: String) {
        // Any Throwable from Log.w is swallowed so a log call never breaks the calling flow.
        try {
            Log.w("ActionItemController", msg)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Converts dp to pixels and rounds, e.g. dp(12) at density 2.75 is 33 px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).roundToInt()

    private companion object {
        /** Meeting task status at which action items can be created. */
        const val MEETING_TASK_STATUS_READY = 2
    }
}

/**
 * Adds the item, or patches the existing row with the same non-blank todo id in place.
 */
internal fun upsertActionItemByTodoId(items: MutableList<ActionItem>, item: ActionItem) {
    val existing = items.indexOfFirst { !it.todoId.isNullOrBlank() && it.todoId == item.todoId }
    if (existing < 0) {
        items.add(item)
        return
    }
    // The matched object is updated in place rather than replaced, so the payload list that shares
    // it sees the change too.
    items[existing].apply {
        task = item.task
        completed = item.completed
        completedAt = item.completedAt
        dueDate = item.dueDate
        priority = item.priority
        // A null incoming assignee keeps the existing one; a non-null one replaces it and clears
        // the speaker link.
        if (item.assignee != null) {
            assignee = item.assignee
            assigneeSpeakerId = null
        }
    }
}

internal fun applyChecked(
    activity: RecordingDetailV3Activity,
    checkbox: View,
    title: TextView,
    checked: Boolean,
) {
    // isSelected doubles as the checked state that the toggle listener reads back.
    checkbox.isSelected = checked
    title.paintFlags = if (checked) {
        // Only the strike-through bit is set or cleared; the title's other paint flags are
        // preserved.
        title.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    } else {
        title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }
    title.setTextColor(
        ContextCompat.getColor(
            activity,
            if (checked) R.color.color_text1 else R.color.color_text_title,
        )
    )
    // Keeps the translation reading blocks styled like the title after the colour and
    // strike-through change.
    TranslationReadingBlocks.syncStyle(title)
}
