package com.bravavio.aiows.android.trans.view

/**
 * 实时转写聊天流的更新类型。
 *
 * 终句替换尾部的实时草稿为 FINAL_REPLACE；片段命中尾部草稿为 PARTIAL_UPDATE；其余为新插入。
 */
internal enum class TranscriptUpdateKind { FINAL_REPLACE, FINAL_INSERT, PARTIAL_UPDATE, PARTIAL_INSERT }
