/*
 * Styles an action item's assignee TextView from ActionItemAssigneeResolver's results. An
 * editable, matched speaker makes the view a blue, focusable tap target at least 44dp square whose
 * click reports the speaker id. A pending speaker adds a trailing question icon and a spoken
 * pending note. The id stored as a tag under R.id.recordingActionAssignee is what isSpeakerTarget
 * checks later. bind reads the view's current text into the content description, so the text
 * should be set first.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.ActionItem
import com.bravavio.aiows.android.common.network.bean.PersonData
import com.bravavio.aiows.android.common.utils.dpToPx

import kotlin.math.ceil

/** 行动项归属控件的绑定入口：名字由 [ActionItemAssigneeResolver] 解析，点击回调由调用方注入。 */
internal object ActionItemAssigneeViewBinder {

  /** 视图 tag 中存有说话人 id 时，视为可编辑的归属目标。 */
  fun isSpeakerTarget(view: TextView): Boolean =
    view.getTag(R.id.recordingActionAssignee) is String

  /** 渲染归属控件：可编辑时把说话人 id 存入 tag (R.id.recordingActionAssignee) 并设置点击回调；
   * 待确认时附加问号图标与无障碍说明。 */
  fun bind(
    view: TextView,
    item: ActionItem,
    people: List<PersonData>?,
    editable: Boolean,
    onSpeaker: (speakerId: String) -> Unit,
  ) {
    val speakerId = ActionItemAssigneeResolver.speakerId(item, people)?.takeIf { editable }
    // Storing null clears an id left by an earlier bind, so isSpeakerTarget then returns false.
    view.setTag(R.id.recordingActionAssignee, speakerId)
    val pending = ActionItemAssigneeResolver.isPending(item, people)
    val contentDescription = view.context.getString(R.string.speaker_name_confirm_or_edit)
    // For example, at density 2.625 the minimum is ceil(115.5), which is 116px.
    val minTouchTargetPx = ceil(44 * view.resources.displayMetrics.density).toInt()
    view.gravity = Gravity.CENTER_VERTICAL or Gravity.START
    view.minimumHeight = if (speakerId == null) 0 else minTouchTargetPx
    view.minimumWidth = if (speakerId == null) 0 else minTouchTargetPx
    view.isClickable = speakerId != null
    view.isFocusable = speakerId != null
    view.setTextColor(
      ContextCompat.getColor(
        view.context,
        if (speakerId == null) R.color.color_text1 else R.color.color_blue,
      ),
    )
    view.setOnClickListener(speakerId?.let { id -> View.OnClickListener { onSpeaker(id) } })
    // setOnClickListener marks a view clickable even when given null, so clickability is set again
    // after it.
    view.isClickable = speakerId != null
    view.contentDescription =
      listOfNotNull(
        view.text.toString(),
        if (pending) view.context.getString(R.string.speaker_pending_confirmation) else null,
        if (speakerId == null) null else contentDescription,
      ).joinToString(", ")
    // 待确认时在文字末尾显示问号图标。
    view.setCompoundDrawablesRelative(
      null,
      null,
      if (!pending) {
        null
      } else {
        // mutate keeps the bounds and tint from changing other users of the same drawable
        // resource.
        ContextCompat.getDrawable(view.context, R.drawable.ic_fig_settings_question)?.mutate()
          ?.apply {
            setBounds(0, 0, 13.dpToPx(view.context), 13.dpToPx(view.context))
            setTint(ContextCompat.getColor(view.context, R.color.color_text1))
          }
      },
      null,
    )
    view.compoundDrawablePadding = 4.dpToPx(view.context)
  }
}
