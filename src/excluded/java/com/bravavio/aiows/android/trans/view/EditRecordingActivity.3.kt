package com.bravavio.aiows.android.trans.view

import android.app.Dialog
import android.content.Intent
import androidx.core.view.doOnNextLayout
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityFigEditRecordingBinding
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.edit.MeetingEditorSavePlan
import com.bravavio.aiows.android.trans.edit.TranscriptReplacement
import com.bravavio.aiows.android.trans.view.detail.TranscriptSearchHit
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.launch

class EditRecordingActivity : BaseActivity() {

    private var activeSave: MeetingEditorSavePlan? = null
    private var contentReplaced: Boolean = false
    private var editBaseVersion: String? = null
    private var editMetadataChecked: Boolean = false
    private var editorSourceComplete: Boolean = false
    private var firstSavedSegmentIndex: Int? = null
    private var firstSavedStartMs: Long? = null
    private var isCheckingEditVersion: Boolean = false
    private var replacingMode: Boolean = false
    private var sourceWasReloaded: Boolean = false
    private var speakersWereSaved: Boolean = false
    private var textWasSaved: Boolean = false
    private var unconfirmedSave: MeetingEditorSavePlan? = null
    private lateinit var mBinding: ActivityFigEditRecordingBinding
    private var mCardId: String = ""
    private var mCard: CardVo? = null
    private val disposables = CompositeDisposable()
    private var editorSearchHits: List<TranscriptSearchHit> = emptyList()
    private var editorSearchIndex: Int = -1
    private val replacementSession = TranscriptReplacement()
    private var audioOwner: AccountEpochToken? = null
    private var audioSourceVersion: Long = 0
    private var lastAudioPath: String? = null
    private var hasAppliedStartPosition: Boolean = false
    private var lastSeekedSegmentStartMs: Long = -1L
    private val pageDialogs: MutableList<Dialog> = ArrayList()

    private fun renderEditorSearch(scrollToCurrent: Boolean) {
        val query = editorSearchBar.transcriptSearchInput.text.toString().trim()
        val noResult = editorSearchHits.isEmpty()
        // After a replacement leaves no hits, the count is hidden and the replaced-count status
        // takes its place.
        editorSearchBar.transcriptSearchCount.isVisible =
            query.isNotEmpty() && (!noResult || replacementSession.replacedCount == null)
        editorSearchBar.transcriptSearchClear.isVisible = query.isNotEmpty()
        editorSearchBar.transcriptSearchCount.text = if (noResult) {
            getString(com.bravavio.aiows.android.R.string.transcript_search_no_result)
        } else {
            getString(
                com.bravavio.aiows.android.R.string.transcript_search_count_fmt,
                editorSearchIndex + 1,
                editorSearchHits.size
            )
        }
        editorSearchBar.transcriptSearchPrev.isVisible = !noResult
        editorSearchBar.transcriptSearchNext.isVisible = !noResult
        // With 3 hits, index 0 disables prev and index 2 disables next; index -1 disables both.
        editorSearchBar.transcriptSearchPrev.isEnabled = editorSearchIndex > 0
        editorSearchBar.transcriptSearchNext.isEnabled =
            editorSearchIndex in 0 until editorSearchHits.lastIndex
        // Replacing is blocked while another owner is active, content was already replaced, or a
        // save or version check is pending or unconfirmed.
        val editorCanReplace = isEditorOwnerCurrent() && !contentReplaced &&
            activeSave == null && !isCheckingEditVersion && unconfirmedSave == null
        val candidate = replacementCandidate()
        // Outside replacing mode the button stays enabled to enter it; inside it needs a candidate
        // and a known base version.
        editorSearchBar.transcriptReplaceOne.isEnabled = editorCanReplace && (
            !replacingMode || (candidate != null && editBaseVersion != null)
            )
        // Replace all also requires the complete source, not just a loaded portion.
        editorSearchBar.transcriptReplaceAll.isEnabled = editorCanReplace &&
            editorSourceComplete && editBaseVersion != null && candidate != null
        editorSearchBar.transcriptReplaceUndoRow.isVisible =
            editorCanReplace && replacementSession.canUndo
        editorSearchBar.transcriptReplaceOne.alpha =
            if (editorSearchBar.transcriptReplaceOne.isEnabled) 1f else .4f
        editorSearchBar.transcriptReplaceAll.alpha =
            if (editorSearchBar.transcriptReplaceAll.isEnabled) 1f else .4f
        replacementSession.replacedCount?.let { count ->
            editorSearchBar.transcriptReplaceStatus.text =
                AppLocaleResolver.quantityString(
                    this,
                    com.bravavio.aiows.android.R.plurals.transcript_replace_replaced,
                    count,
                    count
                )
        }
        // Shown while replacing without a base version; the text says loading until metadata was
        // checked, then unavailable.
        editorSearchBar.transcriptSearchScope.isVisible =
            replacingMode && editBaseVersion == null
        editorSearchBar.transcriptSearchScope.setText(
            if (editMetadataChecked) {
                com.bravavio.aiows.android.R.string.transcript_replace_unavailable
            } else {
                com.bravavio.aiows.android.R.string.transcript_replace_loading
            }
        )
        mBinding.editRecordingList.let { list ->
            repeat(list.childCount) { index ->
                ((list.getChildViewHolder(list.getChildAt(index)) as? SpeakerViewHolder)
                    ?: return@repeat).highlightSearch()
            }
            editorSearchHits.getOrNull(editorSearchIndex)?.let { hit ->
                if (scrollToCurrent) {
                    // The target holder may not exist until the scroll lays it out, so it is
                    // highlighted after the next layout.
                    list.doOnNextLayout {
                        (list.findViewHolderForAdapterPosition(hit.segmentIndex + 1) as? SpeakerViewHolder)
                            ?.highlightSearch()
                    }
                    // Position 0 of the list is a header, so segments start at 1.
                    (list.layoutManager as? LinearLayoutManager)
                        ?.scrollToPositionWithOffset(hit.segmentIndex + 1, 0)
                }
            }
        }
    }

    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        // When the editor owner is no longer current, undo history is cleared so it cannot be
        // applied on behalf of another owner.
        if (::mBinding.isInitialized && !isEditorOwnerCurrent()) {
            replacementSession.clearUndo()
            renderEditorSearch(false)
        }
        ActivityInjector.onActivityPostResumed(this)
    }

    override fun onPause() {
        ActivityInjector.onActivityPrePaused(this)
        // runCatching also covers a binding that was never initialized, since lateinit access
        // throws.
        runCatching { mBinding.editRecordingPlayer.pause() }
        super.onPause()
        ActivityInjector.onActivityPostPaused(this)
    }

    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        disposables.clear()
        // Iterates over a copy because each dismiss listener removes its dialog from pageDialogs
        // during the loop.
        pageDialogs.toList().forEach { dialog -> runCatching { dialog.dismiss() } }
        pageDialogs.clear()
        runCatching { mBinding.editRecordingPlayer.release() }
        super.onDestroy()
        ActivityInjector.onActivityPostDestroyed(this)
    }

    // Tracks the dialog so onDestroy can dismiss it if it is still showing.
    private fun <T : Dialog> T.ownedByPage(onDismissed: () -> Unit = {}): T {
        pageDialogs.add(this)
        // This replaces any dismiss listener set earlier on the dialog, so callers pass their
        // handler as onDismissed instead.
        setOnDismissListener {
            pageDialogs.remove(this)
            onDismissed()
        }
        return this
    }

    override fun finish() {
        val position = runCatching { mBinding.editRecordingPlayer.currentPositionMs() }
            .getOrDefault(0)
        val result = Intent()
            .putExtra("extra_result_position_ms", position)
            .putExtra("extra_result_content_replaced", contentReplaced || sourceWasReloaded)
            .putExtra("extra_result_speakers_changed", speakersWereSaved && isEditorOwnerCurrent())
            .putExtra("extra_result_text_saved", textWasSaved && isEditorOwnerCurrent())
            .putExtra("extra_result_first_text_ms", firstSavedStartMs ?: -1L)
            .putExtra("extra_result_first_text_index", firstSavedSegmentIndex ?: -1)
            .putExtra(
                "extra_result_text_raw_id",
                mCard?.payload?.links?.rawTranscriptId
            )
            .putExtra("extra_result_save_unconfirmed", unconfirmedSave != null)
        setResult(RESULT_OK, result)
        super.finish()
    }

    private fun setupAudioPlayer() {
        mBinding.editRecordingPlayer.setCompactMode(true)
        syncAudioSource()
    }

    private fun seekToSegment(seg: EditableSpeakerSegment, forceSeek: Boolean) {
        // Repeated taps on the same segment do not restart playback unless forced; the initial -1
        // lets the first seek through.
        if (!forceSeek && seg.startMs == lastSeekedSegmentStartMs) return
        if (lastAudioPath.isNullOrBlank()) {
            ToastHelper.showMessage(
                this,
                com.bravavio.aiows.android.R.string.fig_recording_edit_no_audio
            )
            return
        }
        // Recorded only after the audio check passes, so a tap made without audio does not
        // suppress a later seek to the same segment.
        lastSeekedSegmentStartMs = seg.startMs
        mBinding.editRecordingPlayer.seekToAndPlay(seg.startMs.toInt())
    }

    private fun syncAudioSource() {
        val owner = audioOwner ?: return
        val cardId = mCard?.card_id ?: mCardId
        // Captured at launch so the check after resolving can tell whether the card's audio
        // reference changed while resolution was running.
        val audioRef = mCard?.payload?.info?.audioRef?.copy()
        // Each call bumps the counter, so a coroutine that finishes after a newer sync has started
        // sees a stale version and drops its result.
        val version = ++audioSourceVersion
        lifecycleScope.launch {
            val resolved = RecordingAudioSource.resolveForCard(
                this@EditRecordingActivity,
                cardId,
                audioRef,
                owner,
                mCard?.updated_at
            )
            // Ignore the result if a newer sync, another account or another card took over meanwhile.
            if (version != audioSourceVersion ||
                !RecordingAudioSource.isCurrent(this@EditRecordingActivity, owner) ||
                (mCard?.card_id ?: mCardId) != cardId ||
                !RecordingAudioSource.sameSource(mCard?.payload?.info?.audioRef, audioRef)
            ) return@launch
            val player = mBinding.editRecordingPlayer
            // lastAudioPath stays as it was, so seekToSegment keeps refusing while it is blank.
            if (resolved.isNullOrBlank()) {
                player.setNoAudioSource {
                    ToastHelper.showMessage(
                        this@EditRecordingActivity,
                        com.bravavio.aiows.android.R.string.fig_recording_edit_no_audio
                    )
                }
                return@launch
            }
            // Skips calling setLocalAudioPath again for a path the player already has.
            if (resolved == lastAudioPath) return@launch
            lastAudioPath = resolved
            player.clearNoAudioSource()
            player.setLocalAudioPath(resolved)
            // The start position from the intent is applied only once, on the first path that
            // loads, so later re-syncs do not jump back to it; zero or negative values never seek.
            if (!hasAppliedStartPosition) {
                hasAppliedStartPosition = true
                val startMs = intent.getIntExtra("extra_start_position_ms", 0)
                if (startMs > 0) player.seekTo(startMs)
            }
        }
    }
}
