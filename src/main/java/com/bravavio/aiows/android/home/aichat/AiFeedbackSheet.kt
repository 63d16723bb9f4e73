/*
 * Bottom sheet dialog that collects a feedback reason and optional detail text, then hands both to
 * onSubmit and dismisses itself. onViewCreated wires the listeners. A pick in the reason popup
 * goes through selectReason, which stores selectedReason and refreshes the label, hint, error and
 * submit alpha. Each text change refreshes the character counter and the submit alpha.
 * handleSubmit re-checks the same rules as isFormValid and shows an error instead of submitting.
 * The view binding and the popup exist only between onCreateView and onDestroyView.
 */
package com.bravavio.aiows.android.home.aichat

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.PopupAiFeedbackIssueBinding
import com.bravavio.aiows.android.databinding.SheetAiFeedbackBinding
import kotlin.math.roundToInt

/**
 * "What went wrong?" bottom sheet. Issue picker → optional detail text → [onSubmit].
 *
 * The reason list is shown in a [PopupWindow] anchored under the issue row.
 */
class AiFeedbackSheet : BottomSheetDialogFragment() {

    /**
     * Non-null only from onCreateView until onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: SheetAiFeedbackBinding? = null
    private val binding get() = _binding!!

    /**
     * Kept so that reopening the picker or destroying the view can dismiss the popup currently
     * shown.
     */
    private var issuePopup: PopupWindow? = null

    /** Receives the chosen reason and the trimmed detail (null if empty); the sheet dismisses right after. */
    var onSubmit: ((reason: AiFeedbackReason, issue: String?) -> Unit)? = null

    private var selectedReason: AiFeedbackReason? = null

    override fun getTheme(): Int = R.style.Theme_AIOws_BottomSheet

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SheetAiFeedbackBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog window resizes when the keyboard opens, so the detail field and the submit
        // button can stay reachable.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        applySheetHeight()
        binding.aiFeedbackClose.setOnClickListener { dismiss() }
        binding.aiFeedbackIssueRow.setOnClickListener { showIssuePopup() }
        binding.aiFeedbackSubmit.setOnClickListener { handleSubmit() }
        // Caps input at MAX_LEN (2000) characters, the same limit the counter shows as its
        // maximum.
        binding.aiFeedbackDetail.filters = arrayOf(InputFilter.LengthFilter(MAX_LEN))
        binding.aiFeedbackDetail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                renderCounter()
                syncSubmitEnabled()
            }
        })
        // Initial render before any text change, so the counter starts at 0 of 2000 and submit
        // starts dimmed.
        renderCounter()
        syncSubmitEnabled()
    }

    /** Fixed 70% of screen height, expanded. */
    private fun applySheetHeight() {
        // If the dialog is not a BottomSheetDialog or the sheet container is missing, the default
        // height is kept.
        val d = dialog as? BottomSheetDialog ?: return
        val sheet = d.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            ?: return
        // Example: on a 2400px-tall screen, 2400 × 0.7 = 1680px.
        val height = (resources.displayMetrics.heightPixels * SHEET_HEIGHT_RATIO).roundToInt()
        sheet.layoutParams = sheet.layoutParams.apply { this.height = height }
        BottomSheetBehavior.from(sheet).apply {
            // A peek height equal to the full height, together with skipCollapsed, makes the sheet
            // open expanded and never rest in a shorter collapsed state.
            peekHeight = height
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /** Shows the reason list in an elevation-backed popup anchored under the picker row. */
    private fun showIssuePopup() {
        // Dismisses any earlier popup so that repeated taps on the row do not stack popups.
        issuePopup?.dismiss()

        val popupBinding = PopupAiFeedbackIssueBinding.inflate(layoutInflater)
        val inflater = LayoutInflater.from(requireContext())
        val reasons = AiFeedbackReason.entries
        // One TextView per reason, in enum declaration order, with a divider between items but
        // none after the last.
        reasons.forEachIndexed { index, reason ->
            val item = inflater.inflate(
                R.layout.item_ai_feedback_issue, popupBinding.aiFeedbackIssueList, false
            ) as TextView
            item.setText(reason.labelRes)
            item.setOnClickListener {
                selectReason(reason)
                issuePopup?.dismiss()
            }
            popupBinding.aiFeedbackIssueList.addView(item)
            if (index < reasons.lastIndex) {
                popupBinding.aiFeedbackIssueList.addView(buildDivider())
            }
        }

        // Fixed width and wrap-content height. The last argument makes the popup focusable, so it
        // takes input while open.
        val popup = PopupWindow(
            popupBinding.root,
            dp(ISSUE_POPUP_WIDTH_DP),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            setBackgroundDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.bg_ai_feedback_dropdown)
            )
            elevation = dp(ISSUE_POPUP_ELEVATION_DP).toFloat()
        }
        issuePopup = popup

        // Right-aligned with a 28dp end inset; clamped so it never starts left of the row.
        val insetPx = dp(ISSUE_POPUP_END_INSET_DP)
        val widthPx = dp(ISSUE_POPUP_WIDTH_DP)
        val rowWidth = binding.aiFeedbackIssueRow.width
        // Example at density 3 with a 1080px row: width 618px, inset 84px, offset 1080 − 618 − 84
        // = 378px. A row narrower than 234dp clamps the offset to 0, so the popup starts at the
        // row's left edge.
        val xOffset = (rowWidth - widthPx - insetPx).coerceAtLeast(0)

        // Drops the popup 6dp below the row's bottom edge.
        popup.showAsDropDown(binding.aiFeedbackIssueRow, xOffset, dp(ISSUE_POPUP_GAP_DP))
    }

    /** 1px full-width divider between popup items. */
    private fun buildDivider(): View {
        return View(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1
            )
            setBackgroundColor(ContextCompat.getColor(context, R.color.ai_feedback_divider))
        }
    }

    /**
     * Rounds to whole pixels. Example: 206dp at density 2.625 is 540.75, which rounds to 541px.
     */
    private fun dp(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

    private fun selectReason(reason: AiFeedbackReason) {
        selectedReason = reason
        binding.aiFeedbackIssueText.setText(reason.labelRes)
        // Switches the label from its placeholder styling to the title colour once a reason is
        // set.
        binding.aiFeedbackIssueText.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.color_text_title)
        )
        // Only OTHER gets the hint saying that detail is required, matching the extra check in
        // isFormValid and handleSubmit.
        binding.aiFeedbackDetail.setHint(
            if (reason == AiFeedbackReason.OTHER) R.string.ai_feedback_detail_hint_required
            else R.string.ai_feedback_detail_hint
        )
        // The missing-reason error no longer applies; a missing-detail error is shown again on the
        // next submit if it still applies.
        clearError()
        syncSubmitEnabled()
    }

    /**
     * Trimmed, so detail made only of whitespace counts as empty.
     */
    private fun currentDetail(): String = binding.aiFeedbackDetail.text?.toString()?.trim().orEmpty()

    /** A reason is required; OTHER also requires a non-empty detail. */
    private fun isFormValid(): Boolean {
        val reason = selectedReason ?: return false
        if (reason != AiFeedbackReason.OTHER) return true
        return currentDetail().isNotEmpty()
    }

    private fun syncSubmitEnabled() {
        // Only the alpha changes. The button stays clickable so that handleSubmit can explain what
        // is missing.
        binding.aiFeedbackSubmit.alpha = if (isFormValid()) 1.0f else 0.2f
    }

    private fun handleSubmit() {
        val reason = selectedReason
        if (reason == null) {
            showError(R.string.ai_feedback_error_pick_reason)
            return
        }
        val detail = currentDetail()
        // Same rule as isFormValid, enforced here because a dimmed button can still be tapped.
        if (reason == AiFeedbackReason.OTHER && detail.isEmpty()) {
            showError(R.string.ai_feedback_error_need_detail)
            return
        }
        // Passes null rather than an empty string when the trimmed detail is empty.
        onSubmit?.invoke(reason, detail.takeIf { it.isNotEmpty() })
        // Dismisses without throwing even if the fragment's state has already been saved.
        dismissAllowingStateLoss()
    }

    private fun showError(resId: Int) {
        binding.aiFeedbackError.setText(resId)
        binding.aiFeedbackError.visibility = View.VISIBLE
    }

    private fun clearError() {
        // INVISIBLE rather than GONE keeps the error's space reserved, so the layout does not
        // shift when it appears.
        binding.aiFeedbackError.visibility = View.INVISIBLE
    }

    private fun renderCounter() {
        binding.aiFeedbackCounter.text = getString(
            R.string.ai_feedback_counter_fmt, binding.aiFeedbackDetail.text?.length ?: 0, MAX_LEN
        )
    }

    override fun onDestroyView() {
        // The popup is dismissed before the view goes away, and the binding is cleared only after
        // super has run.
        issuePopup?.dismiss()
        issuePopup = null
        super.onDestroyView()
        _binding = null
    }

    companion object {
        const val TAG = "AiFeedbackSheet"
        private const val MAX_LEN = 2000
        private const val SHEET_HEIGHT_RATIO = 0.7f
        private const val ISSUE_POPUP_WIDTH_DP = 206
        private const val ISSUE_POPUP_GAP_DP = 6
        private const val ISSUE_POPUP_END_INSET_DP = 28
        private const val ISSUE_POPUP_ELEVATION_DP = 8

        fun newInstance(): AiFeedbackSheet = AiFeedbackSheet()
    }
}
