package com.bravavio.aiows.android.fignote.view

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.SheetFigNewTaskBinding
import com.bravavio.aiows.android.fignote.data.TodoSaveResult
import java.time.LocalDate

/**
 * New To Do bottom-sheet.
 *
 * · Expanded to top.
 * · Task content is the input.
 * · With "Set final time", a date picker appears.
 */
internal class FigNewTaskSheet : BottomSheetDialogFragment() {

    private var _binding: SheetFigNewTaskBinding? = null
    private val binding get() = _binding!!

    /** Shared calendar column. */
    private var calendarBinder: FigCalendarBinder? = null
    private var saveUi: TodoEditorSaveUi? = null

    /** Invoked when the save button is tapped, with the trimmed content, null, and the chosen date (if any). */
    var onSave: ((String, String?, LocalDate?) -> Unit)? = null

    override fun getTheme(): Int = R.style.Theme_AIOws_BottomSheet

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = SheetFigNewTaskBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no callback, a save could never be delivered, so the sheet closes at once; this
        // happens after recreation, since onSave is not restored from saved state.
        if (onSave == null) {
            dismissAllowingStateLoss(); return
        }
        // Expanded, without a collapsed state.
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }

        // Calendar: shared [FigCalendarBinder] drives the in-sheet calendar
        // column.
        val binder = FigCalendarBinder(
            binding.calendarMonthTitle, binding.calendarGrid, binding.calendarPrev,
            binding.calendarNext, binding.calendarMonthPicker
        ).also { calendarBinder = it }

        binding.sheetTimeSwitch.setOnCheckedChangeListener { _, on ->
            binding.sheetCalendar.visibility = if (on) View.VISIBLE else View.GONE
            if (on) {
                // Show calendar on switch-on + hide keyboard. Clears the two
                // editors' focus so the IME drops.
                val ime = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
                ime.hideSoftInputFromWindow(binding.sheetContent.windowToken, 0)
                binding.sheetContent.clearFocus()
                binding.sheetAgent.clearFocus()
            }
            // Reopening the calendar returns to the previously chosen date, or today when none was
            // chosen.
            if (on) binder.show(binder.selectedDate ?: LocalDate.now())
        }

        val dialogContent = binding.root
        saveUi = TodoEditorSaveUi(dialogContent, binding.sheetSave, binding.sheetSaveError)

        binding.sheetCancel.setOnClickListener { dismiss() }
        binding.sheetContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun afterTextChanged(s: Editable?) = updateSaveState()
        })
        updateSaveState()
        binding.sheetSave.setOnClickListener { handleSave() }

        binding.sheetContent.requestFocus()
        // Posting defers the keyboard request until the view is attached and focused, so the
        // request is not dropped.
        binding.sheetContent.post {
            // The posted block may run after the view is destroyed; without this check binding
            // would throw on the null _binding.
            if (!isAdded || _binding == null) return@post
            val ime = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
            ime.showSoftInput(binding.sheetContent, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /** The save button is only active when not blocked and the content is non-blank. */
    private fun updateSaveState() {
        // A pending save (blocked) disables the button even with text, so a second tap cannot
        // start a second write.
        val hasContent = saveUi?.blocked != true && !binding.sheetContent.text.isNullOrBlank()
        binding.sheetSave.isEnabled = hasContent
        binding.sheetSave.alpha = if (hasContent) 1f else 0.4f
    }

    /**
     * Save button: passes the trimmed content and the selected date (when the
     * time switch is on) to [onSave].
     *
     * Once the write result is known, [onSaveResult] either releases the guard
     * for a retry or dismisses the editor.
     */
    private fun handleSave() {
        val title = binding.sheetContent.text?.toString()?.trim().orEmpty()
        if (title.isEmpty()) return
        // The date is only passed while the switch is on; a date picked and then switched off is
        // dropped.
        val missedEntry = if (binding.sheetTimeSwitch.isChecked) calendarBinder?.selectedDate else null
        // begin() returning false means a save is already in flight, so the tap is ignored and
        // onSave is not invoked twice.
        if (saveUi?.begin() == true) {
            // Back press and outside taps are refused while the write is pending; onSaveResult
            // restores cancelability.
            isCancelable = false
            onSave?.invoke(title, null, missedEntry)
        }
    }

    /** Called once the save has completed (or was refused). */
    fun onSaveResult(result: TodoSaveResult) {
        // A result can arrive after the sheet is gone, so it is ignored rather than touching a
        // null binding.
        if (!isAdded || _binding == null) return
        isCancelable = true
        saveUi?.finish(result)
        if (result == TodoSaveResult.SAVED) {
            dismissAllowingStateLoss()
        } else {
            // On failure the button is re-evaluated, so a retry is possible once finish() has
            // released the guard.
            updateSaveState()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binder and save UI hold views, so they are released along with the binding.
        calendarBinder = null
        saveUi = null
        _binding = null
    }
}
