/*
 * A bottom sheet that lists meetings passed in through its arguments, one row per Citation.
 * newInstance packs the list and an optional title into a Bundle. onCreateView unpacks them and
 * inflates one item view per citation straight into a container, with no recycling. A tap on a row
 * passes that citation to the listener set through setOnItemClickListener, then closes the sheet.
 */
package com.bravavio.aiows.android.home.aichat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.BundleCompat
import com.bravavio.aiows.android.common.network.bean.Citation
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.databinding.ItemRelatedMeetingBinding
import com.bravavio.aiows.android.databinding.SheetRelatedMeetingsBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet listing meetings (citations of an AI reply, or meetings shared with a person);
 * tapping one hands it to the item click listener and closes the sheet.
 */
class RelatedMeetingsSheet : BottomSheetDialogFragment() {

    /**
     * Kept only in memory and not in the arguments, so it is null after the fragment is recreated.
     * In that case a tap just dismisses the sheet.
     */
    private var onItemClick: ((Citation) -> Unit)? = null

    fun setOnItemClickListener(listener: (Citation) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = SheetRelatedMeetingsBinding.inflate(inflater, container, false)
        val args = requireArguments()
        // A missing citations entry becomes an empty list, which leaves the sheet with a title and
        // no rows.
        val citations = BundleCompat.getParcelableArrayList(args, ARG_CITATIONS, Citation::class.java).orEmpty()
        // A null title leaves whatever text the layout already sets.
        args.getString(ARG_TITLE)?.let { binding.relatedMeetingsTitle.text = it }
        binding.relatedMeetingsBack.setOnClickListener { dismiss() }
        citations.forEach { citation ->
            val item = ItemRelatedMeetingBinding.inflate(inflater, binding.relatedMeetingsList, false)
            item.relatedMeetingTitle.text = citation.title.orEmpty()
            item.relatedMeetingBody.text = citation.digest.orEmpty()
            // A null or blank digest hides the body line rather than showing an empty gap.
            item.relatedMeetingBody.visibility = if (citation.digest.isNullOrBlank()) View.GONE else View.VISIBLE
            item.relatedMeetingDate.text = DateFormatter.formatEpochToCustom(requireContext(), citation.meetingTime).orEmpty()
            val duration = DurationFormatter.format(citation.meetingDuration)
            item.relatedMeetingDuration.text = duration.orEmpty()
            // The duration chip shows only when DurationFormatter.format gives a non-null string.
            // The text above falls back to empty for the hidden case.
            item.relatedMeetingDurationChip.visibility = if (duration == null) View.GONE else View.VISIBLE
            item.root.setOnClickListener {
                // The listener runs before dismiss, so the citation reaches the caller while the
                // sheet is still attached.
                onItemClick?.invoke(citation)
                dismiss()
            }
            binding.relatedMeetingsList.addView(item.root)
        }
        return binding.root
    }

    companion object {
        private const val ARG_CITATIONS = "citations"
        private const val ARG_TITLE = "title"

        fun newInstance(citations: List<Citation>, title: String? = null): RelatedMeetingsSheet =
            RelatedMeetingsSheet().apply {
                arguments = Bundle().apply {
                    // putParcelableArrayList needs an ArrayList, so the list is copied into one.
                    // Citation must be Parcelable to be stored here.
                    putParcelableArrayList(ARG_CITATIONS, ArrayList(citations))
                    putString(ARG_TITLE, title)
                }
            }
    }
}
