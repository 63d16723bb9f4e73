package com.bravavio.aiows.android.home.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.TodoItem

class SubTaskAdapter(val actionAdapter: ITaskAdapter?) :
  ListAdapter<TodoItem, SubTaskViewHolder>(SubTaskDiffCallback()) {

  var parentPosition: Int = -1

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): SubTaskViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.todo_sub_task_layout, parent, false)
    return SubTaskViewHolder(view)
  }

  override fun onBindViewHolder(
    holder: SubTaskViewHolder,
    position: Int
  ) {
    val subTask = getItem(position)
    holder.bind(subTask)
    // The checkbox is display-only: its listener is cleared and it takes no clicks, so a tap
    // anywhere on the row only calls onTodoCardClick, and does nothing when actionAdapter is null.
    holder.checkbox.setOnCheckedChangeListener(null)
    holder.checkbox.isClickable = false
    holder.checkbox.isFocusable = false
    holder.itemView.setOnClickListener {
      actionAdapter?.onTodoCardClick()
    }
  }
}
