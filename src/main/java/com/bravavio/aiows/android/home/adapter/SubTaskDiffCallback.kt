package com.bravavio.aiows.android.home.adapter

import androidx.recyclerview.widget.DiffUtil
import com.bravavio.aiows.android.common.network.bean.TodoItem

/** Sub-task rows are the same item when their todo id matches, and unchanged when equal. */
class SubTaskDiffCallback : DiffUtil.ItemCallback<TodoItem>() {
    override fun areItemsTheSame(oldItem: TodoItem, newItem: TodoItem): Boolean =
        oldItem.todoId == newItem.todoId

    override fun areContentsTheSame(oldItem: TodoItem, newItem: TodoItem): Boolean =
        oldItem == newItem
}
