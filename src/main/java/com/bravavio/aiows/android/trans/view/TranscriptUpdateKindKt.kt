/*
 * Chooses the chat-stream update kind from whether the segment is final and whether the stream's
 * top message is a non-final draft. For example, a final segment on an empty stream gives
 * FINAL_INSERT.
 */
@file:JvmName("TranscriptUpdateKindKt")

package com.bravavio.aiows.android.trans.view

/** 根据分段是否终句及聊天流尾部状态判定更新类型。 */
internal fun classifyTranscriptUpdate(
  incomingIsFinal: Boolean,
  hasMessages: Boolean,
  topIsFinal: Boolean,
): TranscriptUpdateKind {
  val replacesPartial = hasMessages && !topIsFinal
  return when {
    incomingIsFinal && replacesPartial -> TranscriptUpdateKind.FINAL_REPLACE
    incomingIsFinal -> TranscriptUpdateKind.FINAL_INSERT
    replacesPartial -> TranscriptUpdateKind.PARTIAL_UPDATE
    else -> TranscriptUpdateKind.PARTIAL_INSERT
  }
}
