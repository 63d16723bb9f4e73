package com.bravavio.aiows.android.common.network.bean

/**
 * 消息部分
 * text: 文本内容
 * function_call: 功能调用
 */
data class MessagePart(
    val text: String?,
    val function_call: CreateNoteRequest? = null
)
