package com.bravavio.aiows.android.trans.view

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.TransDatabaseCache
import com.bravavio.aiows.android.trans.edit.TranscriptReplacement
import com.bravavio.aiows.android.trans.view.detail.segmentsToPersistCards
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import java.util.concurrent.TimeUnit

class EditRecordingActivity : BaseActivity() {
    private var mCard: CardVo? = null
    private var mCardId: String = ""
    private var currentTitle = ""
    private var originalTitle = ""
    private val segments = ArrayList<EditableSpeakerSegment>()
    private lateinit var transCache: TransDatabaseCache
    private var audioOwner: AccountEpochToken? = null
    private var contentReplaced = false
    private var sourceReadGeneration = 0
    private var editorSourceComplete = false
    private var editMetadataChecked = false
    private var editBaseVersion: String? = null
    private val replacementSession = TranscriptReplacement()
    private fun loadEditorSourceFromNetwork() {
        val owner = audioOwner ?: return
        // Each call bumps the generation, so a slower earlier load sees a mismatch after any await
        // and drops its result.
        val generation = ++sourceReadGeneration
        lifecycleScope.launch {
            try {
                val cardResponse = ApiClient.apiService.getCard(mCardId, owner)
                    .subscribeOn(Schedulers.io())
                    .timeout(15, TimeUnit.SECONDS)
                    .await()
                val card = cardResponse.data ?: return@launch
                if (!cardResponse.success || !isEditorOwnerCurrent() || generation != sourceReadGeneration) return@launch
                // Only accept the card if it is the requested one and its user's fingerprint
                // matches the token the request was made with.
                if (card.card_id != mCardId || AccountEpochGates.fingerprintFor(card.user_id.orEmpty()) != owner.ownerFingerprint) return@launch
                val rawTranscriptId = card.payload?.links?.rawTranscriptId ?: return@launch
                val rawResponse = ApiClient.apiService.getRawTranscripts(rawTranscriptId, owner)
                    .subscribeOn(Schedulers.io())
                    .timeout(15, TimeUnit.SECONDS)
                    .await()
                val raw = rawResponse.data ?: return@launch
                // The raw transcript must point back to this card and the same user, or it is
                // treated as belonging to another source.
                if (rawResponse.success != true || !isEditorOwnerCurrent() || generation != sourceReadGeneration ||
                    raw.rawTranscriptId != rawTranscriptId || raw.userId != card.user_id || raw.resultingCardId != mCardId
                ) return@launch
                // Segments with neither beginTime nor startMs sort as 0 and come first.
                val rawSegments = raw.segments.orEmpty().sortedBy { it.beginTime ?: it.startMs ?: 0L }
                // Seed the empty editor cache under the cache write lock before publishing the loaded source.
                if (segments.isEmpty()) seedEmptyEditorCache(card, rawSegments, owner, generation)
                // Seeding suspends on the cache lock, so ownership and generation are checked
                // again before touching editor state.
                if (!isEditorOwnerCurrent() || generation != sourceReadGeneration) return@launch
                if (segments.isEmpty()) {
                    // Title controls are re-rendered only if the user has not changed the title
                    // (ignoring surrounding whitespace).
                    val initializeControls = currentTitle.trim() == originalTitle.trim()
                    mCard = card
                    if (initializeControls) renderInitialFromCard()
                    // Indexes are reassigned after sorting so each segment's index equals its
                    // position.
                    applyTranscriptSegments(rawSegments.mapIndexed { index, raw -> raw.copy(index = index) })
                } else if (rawSegments.size == segments.size) {
                    // The server source no longer matches the loaded segments: drop undo history.
                    if (!rawSegments.zip(segments).all {
                            (it.first.beginTime ?: it.first.startMs ?: 0L) == it.second.startMs &&
                                (it.first.content ?: "") == it.second.originalText
                        }) {
                        contentReplaced = true
                        replacementSession.clearUndo()
                    }
                } else {
                    // A different segment count always means the source changed under the loaded
                    // editor.
                    contentReplaced = true
                    replacementSession.clearUndo()
                }
                editBaseVersion = raw.editVersion
                editMetadataChecked = true
                editorSourceComplete = true
                renderEditorSearch(false)
                updateSaveAvailability()
            } catch (_: Exception) {
                if (isEditorOwnerCurrent() && generation == sourceReadGeneration) getEditorSearchBar().transcriptSearchScope.apply {
                    visibility = View.VISIBLE
                    setText(R.string.transcript_replace_loading_failed)
                }
            }
        }
    }
    /**
     * Writes the card and its segments only while the local cache holds no segments for this card,
     * so persisted edits are never overwritten.
     */
    private suspend fun seedEmptyEditorCache(card: CardVo, loaded: List<RawTranscriptSegment>, owner: AccountEpochToken, request: Int) {
        try {
            transCache.withWriteLock {
                if (!seedEmptyEditorCacheCurrent(this, request)) return@withWriteLock false
                val persisted = transCache.getCardList(mCardId, cacheSessionId())
                if (persisted.isNotEmpty()) return@withWriteLock false
                // If the card detail is not saved, the segment list is not written either.
                if (!CardDetailCache.saveIfCurrent(applicationContext, card, owner) {
                        seedEmptyEditorCacheCurrent(this@EditRecordingActivity, request)
                    }) return@withWriteLock false
                transCache.replaceCardListIfCurrent(mCardId, cacheSessionId(), loaded.segmentsToPersistCards(), owner) {
                    seedEmptyEditorCacheCurrent(this@EditRecordingActivity, request)
                }
            }
        } catch (error: Exception) {
            // Rethrows cancellation so it is not logged as a skipped seed; other errors are logged
            // and the load still proceeds.
            currentCoroutineContext().ensureActive()
            Log.w("EditRecordingV3", "Editor cache seed skipped", error)
        }
    }
}
