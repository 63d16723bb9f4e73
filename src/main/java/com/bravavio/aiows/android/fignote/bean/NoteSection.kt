package com.bravavio.aiows.android.fignote.bean

/** 便签分区：标题（文本或资源） + 任务列表。 */
data class NoteSection(
    val title: String,
    val tasks: List<NoteTask>,
    val titleRes: Int? = null,
)
