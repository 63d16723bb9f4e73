/*
 * Two strategies a build can choose for how recordings get transcribed.
 */
package com.bravavio.aiows.android.common.service

/**
 * 转写实现的组装期策略。
 *
 * [REALTIME]：实时转写。
 *
 * [OFFLINE_ONLY]：不做实时转写，只走离线通路。当前运行时始终为此模式。
 */
enum class RecordingTranscriptionMode {
    REALTIME,
    OFFLINE_ONLY,
}
