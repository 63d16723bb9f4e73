/*
 * Shows a read-only bottom sheet of fact texts, each as a padded card, with an optional subtitle,
 * an optional time, and an optional link to a meeting's detail screen. All content comes from the
 * arguments bundle built by newInstance, and onViewCreated builds the views from it once. Empty
 * values hide their row instead of showing blank text.
 */
package com.bravavio.aiows.android.memory.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.SheetFigFactDetailBinding
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity

class FactDetailSheet : BottomSheetDialogFragment() {

    private var _binding: SheetFigFactDetailBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SheetFigFactDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the method returns early, so no cards are built and the back button
        // gets no listener.
        val args = arguments ?: return
        // 每条非空白的事实文本渲染成一张卡片。
        val texts = args.getStringArrayList(ARG_FACT_TEXTS).orEmpty().filter { it.isNotBlank() }
        // dp values are converted to pixels with the screen density. Example: at density 2.5 the
        // gap is 20px and the padding is 35px.
        val topGapPx = (8 * resources.displayMetrics.density).toInt()
        val paddingPx = (14 * resources.displayMetrics.density).toInt()
        // Clears any earlier cards so that building the view again does not add duplicates.
        binding.factSheetItems.removeAllViews()
        texts.forEachIndexed { index, text ->
            val item = TextView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    // Only cards after the first get a top gap, so the list starts flush with its
                    // container.
                    if (index > 0) topMargin = topGapPx
                }
                setBackgroundResource(R.drawable.bg_fig_fact_detail_item)
                setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.color_text_title2))
                textSize = 15f
                this.text = text
            }
            binding.factSheetItems.addView(item)
        }
        val subtitle = args.getString(ARG_FACT_SUBTITLE).orEmpty()
        val meetingCardId = args.getString(ARG_FACT_MEETING_CARD_ID).orEmpty()
        binding.factSheetSubtitle.text = subtitle
        binding.factSheetSubtitle.visibility = if (subtitle.isNotEmpty()) View.VISIBLE else View.GONE
        // meetingCardId 非空时展示跳转对应会议详情的入口
        binding.factSheetOpenMeeting.visibility = if (meetingCardId.isNotEmpty()) View.VISIBLE else View.GONE
        // With no meeting id a null listener is passed, and the entry is hidden anyway.
        binding.factSheetOpenMeeting.setOnClickListener(
            if (meetingCardId.isNotEmpty()) View.OnClickListener {
                // newInstance can return null, in which case no activity starts but the sheet
                // still dismisses.
                RecordingDetailV3Activity.newInstance(
                    requireContext(),
                    HeraApp.instance.userId,
                    null,
                    meetingCardId,
                    1,
                    "memory",
                )?.let { startActivity(it) }
                dismiss()
            } else null,
        )
        val time = args.getString(ARG_FACT_TIME).orEmpty()
        binding.factSheetTime.text = time
        binding.factSheetTime.visibility = if (time.isNotEmpty()) View.VISIBLE else View.GONE
        binding.factSheetBack.setOnClickListener { dismiss() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        private const val ARG_FACT_TEXTS = "arg_fact_texts"
        private const val ARG_FACT_SUBTITLE = "arg_fact_subtitle"
        private const val ARG_FACT_TIME = "arg_fact_time"
        private const val ARG_FACT_MEETING_CARD_ID = "arg_fact_meeting_card_id"

        fun newInstance(factTexts: List<String>, subtitle: String, timeText: String, sourceMeetingCardId: String? = null): FactDetailSheet {
            return FactDetailSheet().apply {
                arguments = Bundle().apply {
                    // Copied into an ArrayList because a Bundle stores string lists only as
                    // ArrayList.
                    putStringArrayList(ARG_FACT_TEXTS, ArrayList(factTexts))
                    putString(ARG_FACT_SUBTITLE, subtitle)
                    putString(ARG_FACT_TIME, timeText)
                    // A null or blank id is left out of the bundle, so onViewCreated reads an
                    // empty string and hides the meeting entry.
                    sourceMeetingCardId?.takeIf { it.isNotBlank() }?.let { putString(ARG_FACT_MEETING_CARD_ID, it) }
                }
            }
        }
    }
}
