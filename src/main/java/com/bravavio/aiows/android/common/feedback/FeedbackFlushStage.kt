/*
 * Names the feedback log upload stages, each with its wire string.
 */
package com.bravavio.aiows.android.common.feedback

/**
 * 反馈日志上传阶段。
 */
enum class FeedbackFlushStage(val wireName: String) {
    FIRST("first"),
    SECOND("second"),
}
