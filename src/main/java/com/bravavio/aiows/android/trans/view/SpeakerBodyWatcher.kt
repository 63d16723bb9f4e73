package com.bravavio.aiows.android.trans.view

import android.text.Editable

/** Per-row speaker body → segment body + availability + search refresh; ignored while a save is pending. */
internal class SpeakerBodyWatcher(
    private val activity: EditRecordingActivity,
    private val holder: EditRecordingActivity.SpeakerViewHolder,
) : EditRecordingActivity.SimpleTextWatcher() {
    override fun afterTextChanged(s: Editable?): Unit = with(activity) {
        // Edits arriving while a save is in flight or awaiting confirmation are dropped, so the
        // segment body stays as sent.
        if (activeSave != null || unconfirmedSave != null) return
        // Undo is cleared before the body changes, so a stale replacement undo cannot overwrite
        // typed text.
        replacementSession.clearUndo()
        holder.currentSegment?.apply { body = s?.toString() ?: "" }
        updateSaveAvailability()
        refreshEditorSearch()
    }
}
