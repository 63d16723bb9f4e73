package com.bravavio.aiows.android.trans.view

import android.graphics.Rect
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment
import com.bravavio.aiows.android.databinding.ActivityFigEditRecordingBinding
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.TransDatabaseCache
import kotlinx.coroutines.launch

class EditRecordingActivity : BaseActivity() {
    private val segments = ArrayList<EditableSpeakerSegment>()
    private var adapter: EditRecordingAdapter? = null
    private lateinit var mBinding: ActivityFigEditRecordingBinding
    internal var mCard: CardVo? = null
    internal var mCardId = ""
    internal lateinit var transCache: TransDatabaseCache
    internal var currentTitle: String = ""
    private var originalTitle: String = ""
    private var currentMetaDate: String = "\u2014"
    internal var editMetadataChecked = false

    private fun setupRecyclerView() {
        adapter = EditRecordingAdapter()
        mBinding.editRecordingList.layoutManager = LinearLayoutManager(this)
        mBinding.editRecordingList.adapter = adapter
        mBinding.editRecordingList.setItemViewCacheSize(20)
        mBinding.editRecordingList.addItemDecoration(SpeakerSpacingDecoration(dp(12)))
    }

    private class SpeakerSpacingDecoration(
        private val spacingPx: Int,
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Position 0, and NO_POSITION (-1) for a detached view, get no top gap, so spacing
            // only falls between rows.
            outRect.top = if (position >= 1) spacingPx else 0
        }
    }

    internal fun renderInitialFromCard() {
        val localTitle = mCard?.title?.takeIf { it.isNotBlank() }
        val fallbackTitle = mCard?.payload?.info?.title?.takeIf { it.isNotBlank() }
        currentTitle = localTitle
            ?: fallbackTitle
            ?: getString(R.string.fig_recording_title)
        // Baseline for detecting title edits before a late cache result is applied.
        originalTitle = currentTitle
        currentMetaDate = formatCardCreatedAt(mCard?.created_at)
    }

    private fun loadCardFromCache() {
        if (mCardId.isBlank()) return
        // Skip the cache read when the card already has both a title and a creation date.
        if (mCard?.title?.isNotBlank() == true && !mCard?.created_at.isNullOrBlank()) return

        lifecycleScope.launch {
            val localCard = try {
                CardDetailCache.load(applicationContext, mCardId)
            } catch (e: Exception) {
                null
            } ?: return@launch
            // The load finishes asynchronously, so drop its result if the editor owner changed or
            // segments are already loaded, since re-rendering would overwrite the editor's state.
            if (!isEditorOwnerCurrent() || segments.isNotEmpty()) return@launch
            // A title edited since the last render means the user changed it, and
            // renderInitialFromCard would replace it.
            if (currentTitle.trim() != originalTitle.trim()) return@launch
            val current = mCard
            // Fill a missing title or creation date on the current card from the cached copy
            val merged = if (editMetadataChecked && current != null) {
                if (current.title.isNullOrBlank()) {
                    current.title = localCard.title
                }
                if (current.created_at.isBlank()) {
                    current.copy(created_at = localCard.created_at)
                } else {
                    current
                }
            } else {
                // Without checked metadata, or with no current card, the cached card replaces the
                // current one whole.
                localCard
            }
            mCard = merged
            renderInitialFromCard()
            refreshSpeakerLabels()
            adapter?.notifyItemChanged(0)
            syncAudioSource()
        }
    }

    internal fun cacheSessionId(): String {
        // Only an empty id falls back here, so every card without an id shares one cache key; a
        // blank id is used as-is.
        return mCardId.ifEmpty { "default_session" }
    }

    private fun loadTranscriptFromCache() {
        val recordingId = mCardId.ifBlank {
            mCard?.card_id ?: "default_recording"
        }
        val sessionId = cacheSessionId()
        lifecycleScope.launch {
            val cached = try {
                transCache.getCardList(recordingId, sessionId)
            } catch (e: Exception) {
                Log.e("EditRecordingV3", "loadTranscriptFromCache error", e)
                // A cache failure counts as empty, so the network load still runs.
                emptyList()
            }

            if (cached.isEmpty()) {
                loadEditorSourceFromNetwork()
                return@launch
            }

            // Order by stored index; a speakerName that is blank or equal to the speaker id
            // becomes null.
            val segments = cached
                .sortedBy { it.index }
                .map { card ->
                    RawTranscriptSegment(
                        id = card.index,
                        isFinal = card.isFinal,
                        beginTime = card.beginTime,
                        text = card.content,
                        originalTime = card.time,
                        speaker = card.speaker,
                        speakerName = card.speakerName?.takeIf { it.isNotBlank() && it != card.speaker },
                    )
                }
            if (isEditorOwnerCurrent() && this@EditRecordingActivity.segments.isEmpty()) {
                applyTranscriptSegments(segments)
                // Cached segments show first, and the network source is still fetched while
                // metadata is unchecked.
                if (!editMetadataChecked) {
                    loadEditorSourceFromNetwork()
                }
            }
        }
    }

}
