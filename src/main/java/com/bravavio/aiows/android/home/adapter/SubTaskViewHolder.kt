package com.bravavio.aiows.android.home.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.TodoItem
import com.bravavio.aiows.android.common.utils.applyStrikethrough
import com.bravavio.aiows.android.common.utils.removeStrikethrough

class SubTaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  private val subTaskTitle: TextView = itemView.findViewById(R.id.sub_task_title)
  private val subTaskDetails: TextView = itemView.findViewById(R.id.sub_task_details)
  val checkbox: CheckBox = itemView.findViewById(R.id.sub_task_checkbox)

  fun bind(subTask: TodoItem) {
    subTaskTitle.text = subTask.text
    // Visibility and strikethrough are set both ways on every bind, because a recycled holder
    // would otherwise keep the previous item's state; the details line shows only when time is
    // non-null.
    subTaskDetails.visibility = View.GONE
    if (subTask.time != null) {
      subTaskDetails.visibility = View.VISIBLE
      subTaskDetails.text = subTask.time
    }
    checkbox.isChecked = subTask.done

    if (subTask.done) {
      subTaskTitle.applyStrikethrough()
    } else {
      subTaskTitle.removeStrikethrough()
    }
  }

  /**
   * Changes only the checkbox, leaving the title's strikethrough as the last bind set it.
   */
  fun setChecked(done: Boolean) {
    checkbox.isChecked = done
  }
}
