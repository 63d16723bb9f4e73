package com.bravavio.aiows.android.fignote.bean

import com.bravavio.aiows.android.common.network.bean.TodoParent

/** 便签任务：标题、截止日期、稳定标识 + 完成态。 */
data class NoteTask(
    val title: String,
    /** 展示用的日期文本。 */
    val date: String? = null,
    /** 稳定标识。 */
    val todoId: String? = null,
    val completed: Boolean = false,
    val parent: TodoParent? = null,
    /** 截止日期 ISO 字符串。 */
    val dueDateIso: String? = null,
    /** 负责人短标签；null → 不显示。 */
    val assignee: String? = null,
    /** 原始优先级，与 [dueDateIso] 独立。 */
    val priority: String? = null,
    /** 是否来自会议。 */
    val isMeeting: Boolean = false,
    /** 是否可删除。 */
    val canDelete: Boolean = false,
)
