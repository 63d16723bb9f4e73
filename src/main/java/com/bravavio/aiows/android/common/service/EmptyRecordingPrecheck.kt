package com.bravavio.aiows.android.common.service

/**
 * 空录音（误触）预检算法的**纯判定核心**（无 Android 依赖）。
 *
 * 双条件**同时满足**才判定拦截（短时长且 VAD 语音时长极少），保守口径避免误拦合法短录音。
 * 本类只做阈值比较出决策，不拦截、不弹框。
 */
object EmptyRecordingPrecheck {

    /** 「短录音」判定上限（ms）：捕获时长严格 < 此值才算可疑。 */
    const val DEFAULT_MIN_DURATION_MS: Long = 1_000L

    /** 「无真实语音」判定上限（ms）：VAD 检到的语音时长严格 < 此值才算无真实语音。 */
    const val DEFAULT_MIN_SPEECH_MS: Long = 200L

    /** 拦截开关，默认关闭。 */
    const val DEFAULT_INTERCEPT_ENABLED: Boolean = false

    /**
     * 预检判定结果。
     *
     * @property capturedDurationMs 总捕获时长（ms）。
     * @property vadSpeechMs VAD 检到的语音时长（ms）；未上报时为 `null`（视作未知，不参与判定）。
     * @property peakAmplitude 最大绝对采样值；仅诊断用、不参与判定。
     * @property hasAudio 是否确有音频（[capturedDurationMs] > 0）；两个判定都以此为前提。
     * @property durationTooShort 总时长低于时长阈值。
     * @property speechTooLittle VAD 已上报且语音时长低于语音阈值。
     */
    data class Result(
        val capturedDurationMs: Long,
        val vadSpeechMs: Long?,
        val peakAmplitude: Int,
        val hasAudio: Boolean,
        val durationTooShort: Boolean,
        val speechTooLittle: Boolean,
    ) {
        /** VAD 数值有效（未上报为 null，则无从判定语音量）。 */
        val vadAvailable: Boolean get() = vadSpeechMs != null

        /** 是否拦截：有音频 + 总时长短 + VAD 显示几乎无语音，三者同时满足。 */
        val shouldIntercept: Boolean get() = hasAudio && durationTooShort && speechTooLittle

        /** 仅按语音量命中（不看时长）：有音频且 VAD 判无真实语音。VAD 未上报则为 false。 */
        val speechOnlyHit: Boolean get() = hasAudio && speechTooLittle
    }

    /** 纯函数：无副作用，只判定，不拦截。 */
    fun evaluate(
        capturedDurationMs: Long,
        vadSpeechMs: Long?,
        peakAmplitude: Int = 0,
        minDurationMs: Long = DEFAULT_MIN_DURATION_MS,
        minSpeechMs: Long = DEFAULT_MIN_SPEECH_MS,
    ): Result {
        // Zero or negative durations never intercept, because both flags below require hasAudio.
        val hasAudio = capturedDurationMs > 0L
        // Example: 800 ms captured and 150 ms of speech gives durationTooShort and
        // speechTooLittle, so it intercepts; 800 ms with a null VAD value does not, because
        // speechTooLittle stays false.
        return Result(
            capturedDurationMs = capturedDurationMs,
            vadSpeechMs = vadSpeechMs,
            peakAmplitude = peakAmplitude,
            hasAudio = hasAudio,
            durationTooShort = hasAudio && capturedDurationMs < minDurationMs,
            speechTooLittle = hasAudio && vadSpeechMs != null && vadSpeechMs < minSpeechMs,
        )
    }
}
