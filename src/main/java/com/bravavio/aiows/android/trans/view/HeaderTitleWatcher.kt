/*
 * Copies each header title edit into currentTitle, with a null Editable stored as an empty string,
 * then rechecks save availability.
 */
package com.bravavio.aiows.android.trans.view

import android.text.Editable

/** Header title input → currentTitle + availability. */
internal class HeaderTitleWatcher(private val activity: EditRecordingActivity) : EditRecordingActivity.SimpleTextWatcher() {
    override fun afterTextChanged(s: Editable?) = with(activity) {
        currentTitle = s?.toString() ?: ""
        updateSaveAvailability()
    }
}
