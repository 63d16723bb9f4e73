package com.bravavio.aiows.android.common.network

import com.bravavio.aiows.android.home.aichat.RecordTaskStatus

/**
 * SSE 错误归一结果。
 *
 * - [copyRes]：命中 SseErrorCopy 中的 code 时的文案资源，否则为 null。
 * - [fallbackText]：copyRes 为 null 时展示的兜底文案。
 * - [recordTaskStatus]：该错误对应的 record 任务状态，可为 null。
 */
data class SseErrorNotice(
    val copyRes: Int?,
    val fallbackText: String,
    val recordTaskStatus: RecordTaskStatus? = null,
)
