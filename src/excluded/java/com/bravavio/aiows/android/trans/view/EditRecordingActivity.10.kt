package com.bravavio.aiows.android.trans.view

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.trans.edit.MeetingEditorSavePlan
import com.bravavio.aiows.android.trans.speaker.SpeakerBadge
import com.bravavio.aiows.android.trans.speaker.SpeakerLabelSource

class EditRecordingActivity : BaseActivity() {

    internal data class EditableSpeakerSegment(
        val draftKey: Int,
        var name: String,
        val originalDisplayName: String,
        var rawSpeakerName: String?,
        var time: String,
        var body: String,
        var originalText: String,
        val startMs: Long,
        val index: Int?,
        var speakerId: String,
        val nameColorInt: Int,
        var badge: SpeakerBadge = SpeakerBadge.NONE,
        var labelSource: SpeakerLabelSource = SpeakerLabelSource.PLACEHOLDER
    )

    private var activeSave: MeetingEditorSavePlan? = null
    private var isCheckingEditVersion = false
    private var unconfirmedSave: MeetingEditorSavePlan? = null
    private var currentTitle = ""

    private var currentMetaDate = "—"
    private var currentMetaDuration = "—"
    private var currentSpeakersText = "—"
    private val segments: MutableList<EditableSpeakerSegment> = ArrayList()

    // Adapter
    private inner class EditRecordingAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Position 0 is always the header, so an empty segment list still yields one row.
        override fun getItemCount(): Int = 1 + segments.size

        override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) {
                HeaderViewHolder(
                    inflater.inflate(
                        R.layout.item_fig_edit_recording_header,
                        parent,
                        false
                    )
                )
            } else {
                SpeakerViewHolder(
                    inflater.inflate(
                        R.layout.item_fig_recording_edit_speaker,
                        parent,
                        false
                    )
                )
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.bind()
            } else if (holder is SpeakerViewHolder) {
                // Speaker rows are offset by the header, so position 1 maps to segments[0].
                holder.bind(segments[position - 1])
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            (holder as? SpeakerViewHolder)?.unbind()
        }
    }

    // HeaderViewHolder
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleEdit: EditText =
            view.findViewById(R.id.editRecordingTitle)
        private val titleIcon: View = view.findViewById(R.id.editRecordingTitleIcon)
        private val metaDate: TextView = view.findViewById(R.id.editRecordingMetaDate)
        private val metaDuration: TextView = view.findViewById(R.id.editRecordingMetaDuration)
        private val speakersList: TextView =
            view.findViewById(R.id.editRecordingSpeakersList)
        private val speakersEntry: View = view.findViewById(R.id.editRecordingSpeakersEntry)

        private val titleWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                if (currentTitle != text) {
                    currentTitle = text
                    refreshCanSubmitState()
                }
            }
        }

        /**
         * Hides this header (zero height, [View.GONE]) while the find/replace bar is visible.
         */
        fun syncFindVisibility() {
            val lp = itemView.layoutParams
            val bar = editorSearchBar.root
            // Both a zero height and GONE are applied, so the header row takes no space while the
            // find/replace bar is shown. Height goes back to WRAP_CONTENT when the bar is hidden.
            lp.height = if (bar.visibility == View.VISIBLE) {
                0
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
            itemView.layoutParams = lp
            itemView.visibility =
                if (editorSearchBar.root.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        fun bind() {
            syncFindVisibility()

            // The watcher is detached while the text is set from currentTitle, so a programmatic
            // update never runs refreshCanSubmitState. setText only runs when the text differs,
            // which keeps the cursor in place on a rebind.
            titleEdit.removeTextChangedListener(titleWatcher)
            if (titleEdit.text.toString() != currentTitle) {
                titleEdit.setText(currentTitle)
            }
            titleEdit.addTextChangedListener(titleWatcher)
            // The title stays editable only while no save is active, no edit-version check is
            // running and no save is awaiting confirmation.
            titleEdit.isEnabled =
                activeSave == null && !isCheckingEditVersion && unconfirmedSave == null

            metaDate.text = currentMetaDate
            metaDuration.text = currentMetaDuration
            speakersList.text = currentSpeakersText

            titleIcon.setOnClickListener {
                titleEdit.requestFocus()
                titleEdit.setSelection(titleEdit.text.length)
                // Posting defers showSoftInput until after requestFocus has taken effect on the
                // view.
                titleEdit.post {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
                        as? InputMethodManager
                    imm?.showSoftInput(titleEdit, InputMethodManager.SHOW_IMPLICIT)
                }
            }

            val hasSpeakers = segments.isNotEmpty()
            speakersEntry.isEnabled = hasSpeakers
            // With no segments the speaker entry is disabled and dimmed to 45% opacity. Its click
            // listener is still set.
            speakersEntry.alpha = if (hasSpeakers) 1f else 0.45f
            speakersEntry.setOnClickListener { showSpeakerChooser() }

            titleEdit.background = ContextCompat.getDrawable(
                this@EditRecordingActivity,
                R.drawable.bg_editor_transcript_field
            )
        }
    }

    /**
     * A distinct subclass lets search highlights be recognised by type among other
     * BackgroundColorSpan instances.
     */
    private class EditorSearchSpan(color: Int) : BackgroundColorSpan(color)

    /**
     * Only afterTextChanged is left for subclasses. The other two callbacks do nothing.
     */
    internal abstract class SimpleTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    private class SpeakerSpacingDecoration(
        private val spacingPx: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            // Only speaker rows (position 1 and up) get top spacing. The header gets none, and so
            // does NO_POSITION (-1) for a view not bound to the adapter.
            outRect.top = if (position >= 1) spacingPx else 0
        }
    }

}
