/*
 * Holds the string values that name where a share came from.
 */
package com.bravavio.aiows.android.common.network.bean

/**
 * 分享来源类型常量
 */
object ShareSourceTypes {
    /**
     * Each value is lowercase snake_case.
     */
    const val MEETING = "meeting"
    const val AI_CONVERSATION = "ai_conversation"

    /**
     * 单条 AI 回答的分享来源类型
     */
    const val AI_REPLY = "ai_reply"
}
