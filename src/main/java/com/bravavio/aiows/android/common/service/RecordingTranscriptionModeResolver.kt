package com.bravavio.aiows.android.common.service

/**
 * 按构建变体组装转写模式，不做运行时检测。当前所有 flavor（含 play）均返回 [RecordingTranscriptionMode.OFFLINE_ONLY]，
 * play 固定不使用实时转写。
 */
object RecordingTranscriptionModeResolver {

    const val FLAVOR_PLAY = "play"

    /**
     * @param flavor 构建变体名
     */
    fun resolve(flavor: String): RecordingTranscriptionMode = when (flavor) {
        // The play branch is kept separate on purpose, so play stays offline-only even if the else
        // branch changes.
        FLAVOR_PLAY -> RecordingTranscriptionMode.OFFLINE_ONLY
        else -> RecordingTranscriptionMode.OFFLINE_ONLY
    }

    /**
     * 当前进程的组装模式（按 [FLAVOR_PLAY] 解析）。
     */
    fun current(): RecordingTranscriptionMode = resolve(FLAVOR_PLAY)
}
