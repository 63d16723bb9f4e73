/*
 * Passes a save plan and its results unchanged to the activity's handleSaveResults, as a
 * suspending call.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.trans.edit.EditorSaveResult
import com.bravavio.aiows.android.trans.edit.MeetingEditorSavePlan

internal suspend fun EditRecordingActivity.dispatchSaveResults(
    plan: MeetingEditorSavePlan,
    results: List<EditorSaveResult>,
) = handleSaveResults(plan, results)
