package com.bravavio.aiows.android.trans.view

import android.graphics.Rect
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.trans.edit.EditorSpeakerDraft
import com.bravavio.aiows.android.trans.edit.MeetingEditorSavePlan
import com.bravavio.aiows.android.trans.speaker.SpeakerBadgeChip
import com.bravavio.aiows.android.trans.view.detail.TranscriptSearchHit
import kotlin.math.abs

class EditRecordingActivity : BaseActivity() {

    private val segments = mutableListOf<EditableSpeakerSegment>()
    private var speakerDraft = EditorSpeakerDraft(emptyList())
    /** save in progress; body edits stay locked while it is set. */
    private var activeSave: MeetingEditorSavePlan? = null
    private var unconfirmedSave: MeetingEditorSavePlan? = null
    private var isCheckingEditVersion = false
    /**
     * adapter position of the speaker row whose body field has focus (-1 = none).
     */
    private var focusedAdapterPosition = -1
    private var editorSearchHits: List<TranscriptSearchHit> = emptyList()
    private var editorSearchIndex = -1

    /**
     * A private subclass lets highlightSearch strip only the spans it added, leaving any other
     * background spans in the body alone.
     */
    private class EditorSearchSpan(color: Int) : BackgroundColorSpan(color)

    private inner class SpeakerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var bodyTouchY = 0f
        private var bodyDragged = false
        var currentSegment: EditableSpeakerSegment? = null
        private val nameView: TextView = view.findViewById(R.id.editSpeakerName)
        private val nameIcon: View = view.findViewById(R.id.editSpeakerNameIcon)
        private val badge: TextView = view.findViewById(R.id.editSpeakerAiBadge)
        private val badgeTarget: View = view.findViewById(R.id.editSpeakerAiBadgeTarget)
        private val timeView: TextView = view.findViewById(R.id.editSpeakerTime)
        private val bodyView: EditText = view.findViewById(R.id.editSpeakerBody)
        private val textEditAction: View = view.findViewById(R.id.editSpeakerTextAction)
        private val defaultBg = ContextCompat.getDrawable(this@EditRecordingActivity, R.drawable.bg_fig_task_section)
        private val focusedBg = ContextCompat.getDrawable(this@EditRecordingActivity, R.drawable.bg_fig_edit_speaker_focused)
        private val bodyWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    val text = s?.toString().orEmpty()
                    currentSegment?.let { cur -> cur.body = text }
                    if (focusedAdapterPosition == bindingAdapterPosition) {
                        // carry the caret to the end so the growing text bottom stays in view.
                        val selectionEnd = bodyView.selectionEnd
                        // Only a caret already at the end follows the text; edits in the middle
                        // keep their caret.
                        if (selectionEnd == text.length) {
                            bodyView.post {
                                val pending = text
                                // Skipped if the text changed again or the row was rebound before
                                // the posted block ran.
                                if (bodyView.text.toString() == pending) {
                                    bodyView.setSelection(pending.length)
                                }
                            }
                        }
                    }
                }
            }
        }


        fun bind(seg: EditableSpeakerSegment) {
            currentSegment = seg
            nameView.text = seg.name
            nameView.setTextColor(seg.nameColorInt)
            timeView.text = seg.time

            // replace the recycled watcher
            bodyView.removeTextChangedListener(bodyWatcher)
            // Calling setText on an unchanged body would reset the caret and drop existing spans,
            // so a rebind with the same text leaves the field as it is.
            if (bodyView.text.toString() != seg.body) {
                bodyView.setText(seg.body)
            }
            bodyView.addTextChangedListener(bodyWatcher)
            // Bodies stay read-only while a save runs, an edit version is being checked, or a save
            // is unconfirmed.
            bodyView.isEnabled = activeSave == null && !isCheckingEditVersion && unconfirmedSave == null
            highlightSearch()

            // visual cue: field focus swaps the card background and records this row
            // (see [focusedAdapterPosition]).
            bodyView.setOnFocusChangeListener { _, hasFocus ->
                itemView.background = if (hasFocus) focusedBg else defaultBg
                if (hasFocus) {
                    focusedAdapterPosition = bindingAdapterPosition
                } else if (focusedAdapterPosition == bindingAdapterPosition) {
                    focusedAdapterPosition = -1
                }
            }

            timeView.setOnClickListener {
                val seg = currentSegment ?: return@setOnClickListener
                seekToSegment(seg,force = true)
            }
            textEditAction.setOnClickListener {
                bodyView.requestFocus()
                (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
                    bodyView, InputMethodManager.SHOW_IMPLICIT
                )
            }
            bodyView.setOnTouchListener { view, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    bodyTouchY = event.y
                    bodyDragged = false
                    // The gesture is taken from the list only when the field can scroll itself;
                    // otherwise a drag still scrolls the list.
                    if (view.canScrollVertically(-1) || view.canScrollVertically(1)) {
                        view.parent.requestDisallowInterceptTouchEvent(true)
                    }
                } else if (event.actionMasked == MotionEvent.ACTION_MOVE) {
                    // Movement beyond touch slop counts as a drag, so the following ACTION_UP does
                    // not seek.
                    if (abs(event.y - bodyTouchY) > ViewConfiguration.get(view.context).scaledTouchSlop) {
                        bodyDragged = true
                    }
                } else if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                }
                // A plain tap seeks without force; the time label forces the seek.
                if (event.actionMasked == MotionEvent.ACTION_UP && !bodyDragged) {
                    currentSegment?.let { seg -> seekToSegment(seg, force = false) }
                }
                // Returning false leaves caret placement and scrolling to the EditText.
                false
            }
            // Name, icon and badge taps open the rename sheet for this row's segment.
            // Segment indexes are the adapter position minus one.
            val holder = this@SpeakerViewHolder
            val onRename = View.OnClickListener {
                var pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    // Adapter position 0 gives -1, which getOrNull maps to null, so no sheet
                    // opens.
                    pos--
                    val seg = segments.getOrNull(pos) ?: return@OnClickListener
                    showSpeakerRenameSheet(pos, seg )
                }
            }
            nameView.setOnClickListener(onRename)
            nameIcon.setOnClickListener(onRename)
            SpeakerBadgeChip.bindPendingNameEntry(
                badgeTarget,
                badge,
                seg.badge,
                seg.name,
                true,
                speakerDraft.change(seg.draftKey) != null,
            ) {
                onRename.onClick(badgeTarget)
            }
        }

        /** Highlight every search hit in this segment's body, the active one in its own color. */
        fun highlightSearch() {
            val textEditable = bodyView.text
            textEditable.getSpans(0, textEditable.length, EditorSearchSpan::class.java).forEach(textEditable::removeSpan)
            // An unbound holder gets -1, which no list index in a hit can equal.
            val segIndex = currentSegment?.let(segments::indexOf) ?: -1
            val active = editorSearchHits.getOrNull(editorSearchIndex)
            editorSearchHits.filter { it.segmentIndex == segIndex }.forEach { hit ->
                if (hit.end <= textEditable.length) {
                    val color = ContextCompat.getColor(
                        this@EditRecordingActivity,
                        if (hit == active) R.color.fig_transcript_search_hit_current else R.color.fig_transcript_search_hit_other,
                    )
                    // Exclusive bounds keep text typed at either edge outside the highlight.
                    textEditable.setSpan(EditorSearchSpan(color), hit.start, hit.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        /** Keep the scroll container on the active match instead of leaving large bodies clipped near their top. */
        fun revealSearchHit(hit: TranscriptSearchHit) {
            // refresh the spans so the active hit gets the current-hit color.
            highlightSearch()
            // Before the first layout there is nothing to measure, so no scroll happens.
            val editLayout = bodyView.layout ?: return
            val offset = hit.start.coerceAtMost(bodyView.length())
            val line = editLayout.getLineForOffset(offset)
            // Kept at 1 or more so an unmeasured field still gives a usable range.
            val visibleHeight = (bodyView.height - bodyView.totalPaddingTop - bodyView.totalPaddingBottom).coerceAtLeast(1)
            // Centres the line: top 400, bottom 440, visible 200 gives (840 - 200) / 2 = 320.
            val targetY = ((editLayout.getLineTop(line) + editLayout.getLineBottom(line) - visibleHeight) / 2)
                .coerceIn(0, (editLayout.height - visibleHeight).coerceAtLeast(0))
            bodyView.scrollTo(bodyView.scrollX, targetY)
            // Uses view coordinates including padding so outer scroll containers also bring the
            // line on screen; false allows a smooth scroll.
            bodyView.requestRectangleOnScreen(
                Rect(
                    0,
                    bodyView.totalPaddingTop + editLayout.getLineTop(line),
                    bodyView.width,
                    bodyView.totalPaddingTop + editLayout.getLineBottom(line),
                ),
                false,
            )
        }

        fun unbind() {
            bodyView.removeTextChangedListener(bodyWatcher)
            bodyView.onFocusChangeListener = null
            nameView.setOnClickListener(null)
            nameIcon.setOnClickListener(null)
            timeView.setOnClickListener(null)
            bodyView.setOnTouchListener(null)
            textEditAction.setOnClickListener(null)
            // The focus marker is cleared only when this row held it.
            if (focusedAdapterPosition == bindingAdapterPosition) {
                focusedAdapterPosition = -1
            }
            currentSegment = null
        }

    }


}
