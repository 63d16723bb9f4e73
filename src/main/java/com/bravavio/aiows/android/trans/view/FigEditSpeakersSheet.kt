/*
 * Bottom sheet for reviewing and renaming a recording's speakers in one batch, handing a single
 * plan to a caller-supplied callback. Rows passed to newInstance seed a SpeakerBatchDraftMachine,
 * and each row gets its own inflated view, stored in rowViews by rowId. User actions (confirm,
 * typing, picking a frequent-speaker chip, choosing a learning intent) update the machine and then
 * re-render the affected row, and for most of them the save button, from machine state.
 * onSaveChanges must be set before the view is created, or the sheet dismisses itself at once.
 * While a save runs, isSaving locks every control; a failed save switches the button to a retry
 * label and marks the inputs with an error background.
 */
package com.bravavio.aiows.android.trans.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.core.view.isVisible
import com.google.android.material.R as MaterialR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.databinding.BottomsheetFigEditSpeakersBinding
import com.bravavio.aiows.android.trans.edit.FrequentSpeakerChipsRenderer
import com.bravavio.aiows.android.trans.edit.FrequentSpeakersStore
import com.bravavio.aiows.android.trans.speaker.BatchSpeakerRow
import com.bravavio.aiows.android.trans.speaker.BatchSubmitPlan
import com.bravavio.aiows.android.trans.speaker.SpeakerBadgeChip
import com.bravavio.aiows.android.trans.speaker.SpeakerBatchDraftMachine
import com.bravavio.aiows.android.voiceprint.LearningIntentFacts
import com.bravavio.aiows.android.voiceprint.view.LearningIntentSelector
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Batch editor for existing recording speakers. Submits one [BatchSubmitPlan]
 * through [onSaveChanges].
 */
class FigEditSpeakersSheet : BottomSheetDialogFragment() {

  private var _binding: BottomsheetFigEditSpeakersBinding? = null
  /**
   * Valid only between onCreateView and onDestroyView; asynchronous callbacks check _binding for
   * null before touching it.
   */
  private val binding get() = _binding!!

  /**
   * Must be assigned before onViewCreated, because the machine and the row views are built from it
   * once there.
   */
  var rows: List<BatchSpeakerRow> = emptyList()
  private var learningFacts: LearningIntentFacts = LearningIntentFacts.UNKNOWN

  /**
   * Created in onViewCreated before buildRows, since renderRow and the save-button logic read it.
   */
  private lateinit var machine: SpeakerBatchDraftMachine

  /** Persists the batch plan, then reports success or failure through the callback. */
  var onSaveChanges: ((BatchSubmitPlan, (Boolean) -> Unit) -> Unit)? = null

  /**
   * Checked at the top of every listener so no draft changes while a plan is being persisted.
   */
  private var isSaving = false
  /**
   * Set only when a save reports failure and kept for the rest of the sheet's life. It selects the
   * retry label and the error background for every input.
   */
  private var lastSaveFailed = false

  /**
   * Caches the views of one inflated row so re-rendering needs no repeated findViewById calls.
   */
  private class RowHolder(
    val displayRow: View,
    val label: TextView,
    val aiBadge: TextView,
    val confirm: TextView,
    val edit: TextView,
    val editRow: View,
    val input: EditText,
    val learningIntent: LearningIntentSelector,
    val learningResult: TextView,
    val error: View,
  )

  /**
   * Keyed by rowId; the chip handler finds a row by comparing each holder's input with the focused
   * EditText by identity.
   */
  private val rowViews = mutableMapOf<String, RowHolder>()
  /**
   * Account owner captured when the view opens. Chips are shown and applied, and saves go ahead,
   * only while the current owner still equals it.
   */
  private var openingOwner: AccountEpochToken? = null
  private var suggestionsRequest: Disposable? = null
  /**
   * Last input that gained focus and the target of a chip tap. It is not cleared on focus loss, so
   * a chip still fills the last focused row.
   */
  private var focusedInput: EditText? = null

  companion object {
    private const val DISABLED_ALPHA = 0.2f

    fun newInstance(
      rows: List<BatchSpeakerRow>,
      learningFacts: LearningIntentFacts,
    ): FigEditSpeakersSheet = FigEditSpeakersSheet().apply {
      this.rows = rows
      this.learningFacts = learningFacts
    }
  }

  /**
   * isCancelable = false turns off the dialog's own back and outside-tap dismissal. Both are
   * routed to attemptDismiss so unsaved drafts can prompt a discard confirmation. On show, the
   * sheet opens fully expanded and skipCollapsed stops a downward drag from stopping at the half
   * state.
   */
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    isCancelable = false
    val dialog = BottomSheetDialog(requireContext(), theme)
    val sheet = this
    dialog.onBackPressedDispatcher.addCallback(dialog) { sheet.attemptDismiss() }
    dialog.setOnShowListener {
      val d = it as BottomSheetDialog
      d.findViewById<View>(MaterialR.id.touch_outside)?.setOnClickListener { sheet.attemptDismiss() }
      d.findViewById<View>(MaterialR.id.design_bottom_sheet)?.let { s ->
        BottomSheetBehavior.from(s).apply {
          state = BottomSheetBehavior.STATE_EXPANDED
          skipCollapsed = true
        }
      }
    }
    return dialog
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    _binding = BottomsheetFigEditSpeakersBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Without a persistence callback there is nothing to submit to, so the sheet closes before
    // building any rows.
    if (onSaveChanges == null) {
      dismissAllowingStateLoss()
      return
    }

    machine = SpeakerBatchDraftMachine(rows, learningFacts)
    buildRows()
    renderSummary()
    renderSaveButton()

    openingOwner = FrequentSpeakersStore.owner(requireContext())
    val sheet = this
    suggestionsRequest = FrequentSpeakersStore.observe(requireContext()) { suggestions ->
      if (sheet._binding == null) return@observe
      val chips = sheet.binding.figEditSpeakersFrequentChips
      val section = sheet.binding.figEditSpeakersFrequentSection
      // Owner-mismatched contacts must not render.
      val sourceOwner = sheet.openingOwner
      val currentOwner = FrequentSpeakersStore.owner(sheet.requireContext())
      // If the signed-in owner changed since opening, an empty list is rendered so chips from
      // another account never appear.
      val safe = if (sourceOwner != currentOwner) emptyList() else suggestions

      FrequentSpeakerChipsRenderer.render(chips, section, safe) { contact ->
        if (sheet.isSaving) return@render
        if (sheet.openingOwner != FrequentSpeakersStore.owner(sheet.requireContext())) return@render
        val input = sheet.focusedInput ?: return@render
        val rowId = sheet.rowViews.entries.firstOrNull { it.value.input === input }?.key
          ?: return@render

        // setText fires the row's TextWatcher, which calls machine.editText first; selectContact
        // then records the chosen contact after that text edit.
        input.setText(contact.name)
        input.setSelection(contact.name.length)
        sheet.machine.selectContact(rowId, contact)
        sheet.rows.firstOrNull { it.rowId == rowId }?.let { sheet.renderRow(it) }
        sheet.renderSaveButton()
      }
    }

    val window = dialog?.window
    // Resizes the window for the keyboard so the focused row input stays visible.
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

    binding.figEditSpeakersInfo.setOnClickListener { showInfoPopup() }
    binding.figEditSpeakersClose.setOnClickListener { attemptDismiss() }

    ClickEffectUtils.playClickEffect90(binding.figEditSpeakersSave)
    binding.figEditSpeakersSave.setOnClickListener { onSaveClicked() }
  }

  /**
   * Ignored while saving. With no drafts it closes directly; otherwise a confirmation dialog
   * appears, and only its destructive action dismisses.
   */
  private fun attemptDismiss() {
    if (isSaving) return
    if (!machine.hasDrafts) {
      dismiss()
      return
    }
    FigDialog.Builder(requireContext())
      .setTitle(R.string.fig_edit_speakers_discard_title)
      .setMessage(R.string.fig_edit_speakers_discard_message)
      .setPrimaryAction(
        R.string.fig_edit_speakers_discard_confirm,
        FigDialog.ActionTone.DESTRUCTIVE,
      ) { dismiss() }
      .setSecondaryAction(R.string.fig_edit_speakers_discard_keep)
      .show()
  }

  /**
   * Clears any old views and holders first so repeated calls do not duplicate rows.
   */
  private fun buildRows() {
    binding.figEditSpeakersRows.removeAllViews()
    rowViews.clear()
    val inflater = LayoutInflater.from(requireContext())

    rows.forEachIndexed { index, row ->
      val itemView = inflater.inflate(
        R.layout.item_fig_edit_speaker_row,
        binding.figEditSpeakersRows,
        false,
      )
      val holder = RowHolder(
        displayRow = itemView.findViewById(R.id.figEditSpeakerDisplayRow),
        label = itemView.findViewById(R.id.figEditSpeakerLabel),
        aiBadge = itemView.findViewById(R.id.figEditSpeakerAiBadge),
        confirm = itemView.findViewById(R.id.figEditSpeakerConfirm),
        edit = itemView.findViewById(R.id.figEditSpeakerEdit),
        editRow = itemView.findViewById(R.id.figEditSpeakerEditRow),
        input = itemView.findViewById(R.id.figEditSpeakerInput),
        learningIntent = itemView.findViewById(R.id.figEditSpeakerLearningIntent),
        learningResult = itemView.findViewById(R.id.figEditSpeakerLearningResult),
        error = itemView.findViewById(R.id.figEditSpeakerError),
      )

      val displayLabelText = row.label
      holder.label.text = displayLabelText
      holder.label.setTextColor(row.labelColor)
      // The input is prefilled before the TextWatcher is attached below, so this initial text
      // never reaches machine.editText as a draft.
      holder.input.setText(displayLabelText)

      val sheet = this
      holder.confirm.setOnClickListener {
        if (sheet.isSaving) return@setOnClickListener
        sheet.machine.confirm(row.rowId)
        sheet.renderRow(row)
        sheet.renderSaveButton()
      }
      holder.edit.setOnClickListener {
        if (sheet.isSaving) return@setOnClickListener
        sheet.expandEditor(row, holder)
      }
      holder.input.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
          if (sheet.isSaving) return
          // A null Editable is passed as an empty string, so clearing the field is recorded as an
          // edit.
          sheet.machine.editText(row.rowId, s?.toString().orEmpty())
          sheet.renderSaveButton()
        }
      })
      holder.input.setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus) sheet.focusedInput = v as EditText
      }
      holder.learningIntent.setOnSelectedChanged { intent ->
        if (sheet.isSaving) return@setOnSelectedChanged
        sheet.machine.setLearningChoice(row.rowId, intent)
        // Only the row is re-rendered here; the save button is not refreshed by a learning choice.
        sheet.renderRow(row)
      }

      rowViews[row.rowId] = holder

      // Space every row after the first with a fixed gap.
      if (index > 0) {
        // Reuses the inflated LinearLayout params when present; otherwise it falls back to full
        // width and wrap-content height before setting the gap.
        val lp = itemView.layoutParams as? LinearLayout.LayoutParams
          ?: LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
          )
        lp.topMargin = dp(8)
        itemView.layoutParams = lp
      }

      binding.figEditSpeakersRows.addView(itemView)
      renderRow(row)
    }
  }

  /**
   * Swaps the row to its editor, focuses the input and puts the cursor at the end. The soft
   * keyboard request is posted so it runs after the focus change has been processed, and it
   * quietly does nothing if the fragment has lost its context.
   */
  private fun expandEditor(row: BatchSpeakerRow, holder: RowHolder) {
    holder.editRow.isVisible = true
    holder.displayRow.isVisible = false
    holder.input.requestFocus()
    holder.input.setSelection(holder.input.text?.length ?: 0)
    focusedInput = holder.input

    val sheet = this
    holder.input.post {
      val imm = sheet.context?.getSystemService(Context.INPUT_METHOD_SERVICE)
        as? android.view.inputmethod.InputMethodManager
      imm?.showSoftInput(holder.input, InputMethodManager.SHOW_IMPLICIT)
    }
  }

  /**
   * Editing state is read from the editor row's visibility, so expandEditor must run before this
   * for the editor controls to appear.
   */
  private fun renderRow(row: BatchSpeakerRow) {
    val holder = rowViews[row.rowId] ?: return
    val editing = holder.editRow.isVisible
    holder.displayRow.isVisible = !editing

    SpeakerBadgeChip.bind(holder.aiBadge, row.badge)
    holder.confirm.isVisible = machine.showConfirm(row.rowId)

    // Learning control appears only while editing and when the machine allows it for this row.
    val showLearning = editing && machine.showLearningIntent(row.rowId)
    holder.learningIntent.isVisible = showLearning
    if (showLearning) {
      holder.learningIntent.bind(machine.selectedContact(row.rowId)?.name, machine.learningChoice(row.rowId))
    }

    holder.learningResult.text = row.learningResult
    holder.learningResult.isVisible = !row.learningResult.isNullOrBlank()

    // The error marker shows only on rows being edited, but after a failed save every input gets
    // the error background.
    holder.error.isVisible = editing && lastSaveFailed
    holder.input.setBackgroundResource(
      if (lastSaveFailed) R.drawable.bg_fig_speaker_row_input_error
      else R.drawable.bg_fig_speaker_row_input,
    )
  }

  private fun renderAllRows() {
    rows.forEach { renderRow(it) }
  }

  /**
   * Built once in onViewCreated. Example: 3 rows with 2 AI-pending gives the format string filled
   * with the 3-speaker and 2-pending plurals. With none pending but at least one row having a
   * suggestion, the all-reviewed text is used; otherwise only the count appears.
   */
  private fun renderSummary() {
    val locale = AppLocaleResolver
    val ctx = requireContext()
    val countPart = locale.quantityString(
      ctx,
      R.plurals.fig_edit_speakers_speaker_count,
      rows.size,
      rows.size,
    )
    val aiPending = machine.aiPendingCount
    val allReviewed = rows.any { it.hasSuggestion }

    val summary = when {
      aiPending > 0 -> {
        val pendingPart = locale.quantityString(
          ctx,
          R.plurals.fig_edit_speakers_pending_count,
          aiPending,
          aiPending,
        )
        getString(R.string.fig_edit_speakers_summary_fmt, countPart, pendingPart)
      }
      allReviewed -> {
        getString(R.string.fig_edit_speakers_summary_fmt, countPart, getString(R.string.fig_edit_speakers_all_reviewed))
      }
      else -> countPart
    }
    binding.figEditSpeakersSummary.text = summary
  }

  /**
   * Saving has priority over failure. In both other states the button is enabled and fully opaque
   * only when the machine holds drafts.
   */
  private fun renderSaveButton() {
    val button = binding.figEditSpeakersSave
    when {
      isSaving -> {
        button.setText(R.string.fig_edit_speakers_saving)
        button.isEnabled = false
        button.alpha = DISABLED_ALPHA
      }
      lastSaveFailed -> {
        button.setText(R.string.fig_edit_speakers_try_again)
        button.isEnabled = machine.hasDrafts
        button.alpha = if (machine.hasDrafts) 1f else DISABLED_ALPHA
      }
      else -> {
        button.setText(R.string.fig_speaker_save_changes)
        button.isEnabled = machine.hasDrafts
        button.alpha = if (machine.hasDrafts) 1f else DISABLED_ALPHA
      }
    }
  }

  private fun onSaveClicked() {
    // An owner change since opening, or no owner captured, closes the sheet without saving.
    if (openingOwner == null || openingOwner != FrequentSpeakersStore.owner(requireContext())) {
      dismiss()
      return
    }
    if (isSaving || !machine.hasDrafts) return
    val plan = machine.submitPlan()
    // Drafts that yield an empty plan are not submitted.
    if (plan.isEmpty) return

    val persist = onSaveChanges
    if (persist == null) {
      dismiss()
      return
    }
    setSaving(true)
    val sheet = this
    // The result may arrive after the view is gone and is then ignored. On success the sheet
    // closes; on failure it stays open and unlocks for a retry.
    persist(plan) done@{ applied ->
      if (sheet._binding == null) return@done
      if (applied) {
        sheet.dismiss()
      } else {
        sheet.lastSaveFailed = true
        sheet.setSaving(false)
      }
    }
  }

  /**
   * Toggles close, confirm, edit, input and learning controls together, then re-renders every row
   * and the button so the error and saving states show.
   */
  private fun setSaving(saving: Boolean) {
    isSaving = saving
    binding.figEditSpeakersClose.isEnabled = !saving
    rowViews.values.forEach { holder ->
      holder.confirm.isEnabled = !saving
      holder.edit.isEnabled = !saving
      holder.input.isEnabled = !saving
      holder.learningIntent.isEnabled = !saving
    }
    renderAllRows()
    renderSaveButton()
  }

  private fun showInfoPopup() {
    // Dismisses any open popup first so repeated taps never stack popups.
    infoPopup?.dismiss()
    val popup = SpeakerInfoPopup(requireContext())
    popup.showSections()
    popup.showBelow(binding.figEditSpeakersInfo)
    infoPopup = popup
  }

  private var infoPopup: SpeakerInfoPopup? = null

  /**
   * Disposes the suggestions subscription and drops view references so no callback or holder
   * outlives the view.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    infoPopup?.dismiss()
    infoPopup = null
    suggestionsRequest?.dispose()
    suggestionsRequest = null
    focusedInput = null
    rowViews.clear()
    _binding = null
  }

  /**
   * Converts dp to pixels by truncation; for example, 8 at density 2.75 gives 22.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
