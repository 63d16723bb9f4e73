package com.bravavio.aiows.android.trans.view

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.databinding.ActivityFigEditRecordingBinding
import com.bravavio.aiows.android.trans.edit.MeetingEditorSavePlan
import com.bravavio.aiows.android.trans.edit.TranscriptReplacement
import com.bravavio.aiows.android.trans.edit.TranscriptReplacementPreview
import com.bravavio.aiows.android.trans.view.detail.TranscriptSearchHit

class EditRecordingActivity : BaseActivity() {

    internal var activeSave: MeetingEditorSavePlan? = null

    private lateinit var adapter: EditRecordingAdapter

    internal var contentReplaced = false

    internal var editBaseVersion: String? = null

    internal var unconfirmedSave: MeetingEditorSavePlan? = null

    private val segments = mutableListOf<EditableSpeakerSegment>()
    private lateinit var mBinding: ActivityFigEditRecordingBinding

    private var replacingMode = false

    private var editorSearchHits: List<TranscriptSearchHit> = emptyList()

    private var editorSearchIndex = -1

    internal val replacementSession = TranscriptReplacement()

    internal var initialFindStartMs = -1L

    private var initialFindSegmentIndex = -1

    internal var initialFindLocated = false

    internal var findReturnSelection: Triple<Int, Int, Int>? = null

    private var initialFindOrdinal = 0
    private fun closeEditorFind() {
        // Undo for replacements does not stay available after find is closed.
        replacementSession.clearUndo()
        replacingMode = false
        getEditorSearchBar().transcriptSearchInput.setText("")
        getEditorSearchBar().transcriptSearchInput.clearFocus()

        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(getEditorSearchBar().root.windowToken, 0)
        getEditorSearchBar().root.visibility = View.GONE
        syncEditorFindLayout()

        val previous = findReturnSelection
        findReturnSelection = null
        if (previous != null) {
            val (pos, start, end) = previous
            // Restore focus and selection in the body once the list has laid out the row again
            mBinding.editRecordingList.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Unregister first so the focus and selection are restored only once, on
                        // the first layout after closing.
                        mBinding.editRecordingList.removeOnLayoutChangeListener(this)
                        // The row may not be bound even after layout; then focus and selection are
                        // left unchanged.
                        val body = mBinding.editRecordingList.findViewHolderForAdapterPosition(pos)
                            ?.itemView
                            ?.findViewById<EditText>(R.id.editSpeakerBody)
                        body?.requestFocus()
                        // The body may have changed while find was open, so the saved offsets are
                        // clamped to its current length.
                        body?.setSelection(
                            start.coerceIn(0, body.text.length),
                            end.coerceIn(0, body.text.length)
                        )
                    }
                }
            )
            (mBinding.editRecordingList.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(pos, 0)
        }

        // Visible rows are redrawn so highlights from the closed search go away.
        for (i in 0 until mBinding.editRecordingList.childCount) {
            val holder =
                mBinding.editRecordingList.getChildViewHolder(mBinding.editRecordingList.getChildAt(i))
            if (holder is SpeakerViewHolder) holder.highlightSearch()
        }
    }

    private fun syncEditorFindLayout() {
        val open = getEditorSearchBar().root.visibility == View.VISIBLE
        (mBinding.editRecordingList.findViewHolderForAdapterPosition(0) as? HeaderViewHolder)
            ?.syncFindVisibility()
        getEditorSearchBar().transcriptReplaceRow.visibility =
            if (open && replacingMode) View.VISIBLE else View.GONE
        getEditorSearchBar().transcriptReplaceAll.visibility =
            if (open && replacingMode) View.VISIBLE else View.GONE
        mBinding.editRecordingPlayer.visibility = if (open) View.GONE else View.VISIBLE
        (mBinding.editRecordingList.layoutParams as ConstraintLayout.LayoutParams).bottomToTop =
            if (open) R.id.editRecordingSearchBar else R.id.editRecordingPlayer
        // Assigning the params back makes the constraint change take effect.
        mBinding.editRecordingList.layoutParams = (mBinding.editRecordingList.layoutParams as ConstraintLayout.LayoutParams)
    }

    private fun replacementCandidate(): TranscriptReplacementPreview =
        replacementSession.preview(
            segments.map { it.body },
            getEditorSearchBar().transcriptSearchInput.text.toString(),
            getEditorSearchBar().transcriptReplaceInput.text.toString()
        )

    private fun applyReplacement(preview: TranscriptReplacementPreview, selected: Set<Int>) {
        // Replacing is refused without a base version, while another owner holds the editor, after
        // the content was replaced, or while a save is running or unconfirmed.
        if (editBaseVersion == null || !isEditorOwnerCurrent() || contentReplaced || activeSave != null ||
            unconfirmedSave != null
        ) return
        val currentHit = editorSearchHits.getOrNull(editorSearchIndex)
        val bodies = replacementSession.apply(
            segments.map { it.body },
            preview,
            selected
        ) ?: return
        applyDraftBodies(bodies)
        // After replacing one hit, move to the first hit after the inserted text. For example, a
        // hit in segment 2 at start 5 replaced by "abc" selects the first later hit in segment 2
        // starting at 8 or more, or any hit in a later segment. If there is none, go back to the
        // first hit.
        editorSearchIndex = if (selected.size == 1 && currentHit != null) {
            editorSearchHits.indexOfFirst { h ->
                h.segmentIndex > currentHit.segmentIndex ||
                        h.segmentIndex == currentHit.segmentIndex && h.start >= currentHit.start + preview.replacement.length
            }.takeIf { it >= 0 } ?: 0
        } else {
            0
        }
        renderEditorSearch(true)
    }

    private fun applyDraftBodies(bodies: List<String>) {
        // Bodies line up with segments by index.
        bodies.forEachIndexed { i, body ->
            if (segments[i].body == body) return@forEachIndexed
            segments[i].body = body
            // Adapter position 0 is the header row
            adapter.notifyItemChanged(i + 1)
        }
        updateSaveAvailability()
        refreshEditorSearch()
    }

    private fun stepEditorSearch(delta: Int) {
        val next = editorSearchIndex + delta
        // There is no wrap-around; a step past either end is ignored.
        if (next !in editorSearchHits.indices) return
        editorSearchIndex = next
        renderEditorSearch(true)
    }

    private fun refreshEditorSearch(scroll: Boolean = false) {
        if (getEditorSearchBar().root.visibility != View.VISIBLE) return
        val current = editorSearchHits.getOrNull(editorSearchIndex)
        editorSearchHits = TranscriptReplacement.hits(
            segments.map { it.body },
            getEditorSearchBar().transcriptSearchInput.text.toString()
        ).toList().map { TranscriptSearchHit(it.segment, it.start, it.end) }
        editorSearchIndex =
            if (editorSearchHits.isEmpty()) -1 else editorSearchHits.indexOf(current).coerceAtLeast(
                0
            )
        // This runs once. It picks the initialFindOrdinal-th hit among the segments with the
        // requested start time, and the requested index if one is set. If none matches, the
        // current index is kept.
        if (!initialFindLocated && initialFindStartMs >= 0 && segments.isNotEmpty()) {
            editorSearchIndex = editorSearchHits.withIndex()
                .filter {
                    segments[it.value.segmentIndex].startMs == initialFindStartMs &&
                            (initialFindSegmentIndex < 0 ||
                                    segments[it.value.segmentIndex].index == initialFindSegmentIndex)
                }
                .getOrNull(initialFindOrdinal)?.index ?: editorSearchIndex
            initialFindLocated = true
        }
        renderEditorSearch(scroll)
    }

}
