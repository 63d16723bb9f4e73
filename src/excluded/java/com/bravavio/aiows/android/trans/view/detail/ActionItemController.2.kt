package com.bravavio.aiows.android.trans.view.detail

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.ActionItem
import com.bravavio.aiows.android.trans.translation.TranslationReadingBlocks
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity

/**
 * Adds the item, or patches the existing row with the same non-blank todo id in place.
 */
internal fun upsertActionItemByTodoId(items: MutableList<ActionItem>, item: ActionItem) {
    val existing = items.indexOfFirst { !it.todoId.isNullOrBlank() && it.todoId == item.todoId }
    if (existing < 0) {
        items.add(item)
        return
    }
    items[existing].apply {
        task = item.task
        completed = item.completed
        completedAt = item.completedAt
        dueDate = item.dueDate
        priority = item.priority
        // A null assignee keeps the current owner; a new one clears the speaker link so the two
        // cannot disagree.
        if (item.assignee != null) {
            assignee = item.assignee
            assigneeSpeakerId = null
        }
    }
}

internal fun applyChecked(
    activity: RecordingDetailV3Activity,
    checkbox: View,
    title: TextView,
    checked: Boolean,
) {
    checkbox.isSelected = checked
    // Only the strike-through bit is toggled, leaving other paint flags on the title untouched.
    title.paintFlags = if (checked) {
        title.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    } else {
        title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }
    title.setTextColor(
        ContextCompat.getColor(
            activity,
            if (checked) R.color.color_text1 else R.color.color_text_title,
        )
    )
    // Runs last so the sync sees the final flags and colour.
    TranslationReadingBlocks.syncStyle(title)
}
