/*
 * Switches the editor onto a newly fetched card and transcript. The segments are sorted by time
 * and written to the card and transcript caches under the write lock. The in-memory editing state
 * is reset only if that write succeeded while the session stayed current.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RawTranscriptData
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.view.detail.segmentsToPersistCards

/** Stores the latest card and transcript in the caches, then resets the editor onto them. */
internal suspend fun EditRecordingActivity.reloadLatestSource(raw: RawTranscriptData, card: CardVo) {
    // Without an audio owner token, nothing is cached or reset.
    val token = audioOwner ?: return
    // A missing beginTime falls back to startMs, then to 0.
    val normalized = raw.segments.orEmpty().sortedWith(compareBy { it.beginTime ?: it.startMs ?: 0L })
    val cacheChanged = transCache.withWriteLock {
        if (!isEditorSessionCurrent()) return@withWriteLock false
        // Any failed session or cache check returns false, which skips the reset below.
        if (!CardDetailCache.saveIfCurrent(applicationContext, card, token) { isEditorSessionCurrent() }) return@withWriteLock false
        transCache.replaceCardListIfCurrent(mCardId, cacheSessionId(), segmentsToPersistCards(normalized), token) { isEditorSessionCurrent() }
    }
    if (!cacheChanged) return
    // Checked again after the lock, because the activity may have finished in the meantime.
    if (!isEditorSessionCurrent()) return
    acknowledgedSpeakers.clear()
    sourceWasReloaded = true
    mCard = card
    renderInitialFromCard()
    // Indexes are renumbered from 0 in sorted order.
    applyTranscriptSegments(normalized.mapIndexed { index, segment -> segment.copy(index = index) })
    editBaseVersion = raw.editVersion
    needsEditVersionRefresh = false
    editorSourceComplete = true
    editMetadataChecked = true
    contentReplaced = false
    unconfirmedSave = null
    lastTextIntent = null
    textWasSaved = false
    firstSavedStartMs = null
    firstSavedSegmentIndex = null
    speakersWereSaved = false
    initialFindStartMs = -1L
    initialFindLocated = true
    findReturnSelection = null
    replacementSession.clearUndo()
    editorSearchBar.transcriptSearchInput.setText("")
    updateSaveAvailability()
    refreshEditorSearch()
}

private fun EditRecordingActivity.isEditorSessionCurrent() =
    isEditorOwnerCurrent() && !isFinishing && !isDestroyed
