package com.bravavio.aiows.android.fignote.view

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.fignote.data.TodoSaveResult

class TodoEditorSaveUi(
    private val root: View,
    private val save: TextView,
    private val error: TextView,
) {
    private val enabledBeforeSave = mutableMapOf<View, Boolean>()
    var blocked = false
        private set

    /**
     * Returns false without touching any view while blocked, so a repeated tap cannot freeze again
     * and overwrite the recorded flags.
     */
    fun begin(): Boolean {
        if (blocked) return false
        blocked = true
        error.visibility = View.GONE
        freeze(root)
        save.setText(R.string.fig_edit_speakers_saving)
        return true
    }

    private fun freeze(view: View) {
        enabledBeforeSave[view] = view.isEnabled
        view.isEnabled = false
        if (view is ViewGroup) {
            repeat(view.childCount) { index -> freeze(view.getChildAt(index)) }
        }
    }

    fun finish(result: TodoSaveResult) {
        enabledBeforeSave.forEach { (view, enabled) -> view.isEnabled = enabled }
        enabledBeforeSave.clear()
        // UNCONFIRMED or EXPIRED leaves blocked true, so begin keeps refusing until finish runs
        // again with another result.
        blocked = result == TodoSaveResult.UNCONFIRMED || result == TodoSaveResult.EXPIRED
        save.isEnabled = !blocked
        save.alpha = if (blocked) 0.4f else 1f
        save.setText(R.string.fig_new_task_save)
        error.visibility = if (result == TodoSaveResult.SAVED) View.GONE else View.VISIBLE
        error.setText(when (result) {
            TodoSaveResult.UNCONFIRMED -> R.string.todo_save_unconfirmed
            TodoSaveResult.EXPIRED -> R.string.todo_save_expired
            else -> R.string.fig_edit_speakers_save_failed_hint
        })
    }
}
