/*
 * Decides whether to keep the realtime transcript or fall back to offline transcription by
 * collecting failure reasons. A risk score from recording length, restart dialogs and network or
 * background switches halves both gap limits when it reaches 2. Any collected reason yields
 * GO_OFFLINE with reasons in check order. No reasons yields USE_REALTIME with one summary reason
 * carrying the risk score.
 */
package com.bravavio.aiows.android.common.transcript

/**
 * Pure decision logic for whether the realtime transcript can be trusted.
 */
object TranscriptCompletenessJudge {

    internal const val LOCAL_VS_PUSHED_MAX_GAP_MS = 15_000L
    internal const val PUSHED_VS_PROCESSED_MAX_GAP_MS = 30_000L
    internal const val MP3_MIN_BYTES = 32 * 1024L
    internal const val RISK_TIGHTEN_THRESHOLD = 2

    fun judge(
        localAudioDurationMs: Long,
        pushedAudioDurationMs: Long,
        lastTongyiProcessedTimeMs: Long,
        finalIndexes: List<Int>,
        mp3Exists: Boolean,
        mp3FileClosed: Boolean,
        mp3SizeBytes: Long,
        processRecovered: Boolean,
        stopRealtimeFailed: Boolean,
        realtimeTaskRebuilt: Boolean,
        restartDialogCount: Int,
        recordingDurationMinutes: Long,
        networkOrBackgroundSwitches: Int,
    ): CompletenessResult {
        val reasons = mutableListOf<String>()
        val riskLevel = computeRiskLevel(
            restartDialogCount = restartDialogCount,
            recordingDurationMinutes = recordingDurationMinutes,
            networkOrBackgroundSwitches = networkOrBackgroundSwitches,
        )
        // Example: a 65-minute recording with no restarts or switches scores 2, so the limits
        // become 7,500 ms and 15,000 ms.
        val tightenedThresholds = riskLevel >= RISK_TIGHTEN_THRESHOLD
        val localGapLimitMs =
            if (tightenedThresholds) LOCAL_VS_PUSHED_MAX_GAP_MS / 2
            else LOCAL_VS_PUSHED_MAX_GAP_MS
        val processedGapLimitMs =
            if (tightenedThresholds) PUSHED_VS_PROCESSED_MAX_GAP_MS / 2
            else PUSHED_VS_PROCESSED_MAX_GAP_MS

        if (processRecovered) reasons += "process_recovered"
        if (stopRealtimeFailed) reasons += "stop_realtime_failed"
        if (realtimeTaskRebuilt) reasons += "realtime_task_rebuilt"

        // Only a strictly larger gap counts, and a negative gap never trips it. Example: local
        // 120,000 and pushed 100,000 give 20,000 > 15,000, which adds
        // "local_vs_pushed_gap=20000ms>15000ms".
        val localGapMs = localAudioDurationMs - pushedAudioDurationMs
        if (localGapMs > localGapLimitMs) {
            reasons += "local_vs_pushed_gap=${localGapMs}ms>${localGapLimitMs}ms"
        }

        val processedGapMs = pushedAudioDurationMs - lastTongyiProcessedTimeMs
        if (processedGapMs > processedGapLimitMs) {
            reasons += "pushed_vs_processed_gap=${processedGapMs}ms>${processedGapLimitMs}ms"
        }

        if (hasIndexGap(finalIndexes)) reasons += "final_index_gap"
        if (!mp3Exists) reasons += "mp3_missing"
        if (!mp3FileClosed) reasons += "mp3_not_closed"
        // The threshold is 32,768 bytes and is checked regardless of `mp3Exists`, so a missing
        // file reported with size 0 adds both reasons.
        if (mp3SizeBytes < MP3_MIN_BYTES) reasons += "mp3_size=${mp3SizeBytes}<$MP3_MIN_BYTES"

        return if (reasons.isEmpty()) {
            CompletenessResult(
                verdict = Verdict.USE_REALTIME,
                reasons = listOf("all_checks_passed_risk=$riskLevel"),
            )
        } else {
            CompletenessResult(verdict = Verdict.GO_OFFLINE, reasons = reasons.toList())
        }
    }

    /**
     * Order and duplicates are ignored. Example: [3,0,1] sorts to [0,1,3]; the span 3-0+1=4 ≠ 3,
     * so there is a gap. [2,2] and empty lists give false.
     */
    internal fun hasIndexGap(indexes: List<Int>): Boolean {
        if (indexes.size <= 1) return false
        val sorted = indexes.distinct().sorted()
        if (sorted.size <= 1) return false
        return sorted.last() - sorted.first() + 1 != sorted.size
    }

    /**
     * Each factor adds one point, for a range of 0 to 4; a recording of 60 minutes or more earns
     * two points, one at each duration threshold.
     */
    internal fun computeRiskLevel(
        restartDialogCount: Int,
        recordingDurationMinutes: Long,
        networkOrBackgroundSwitches: Int,
    ): Int {
        var risk = 0
        if (recordingDurationMinutes >= 30) risk++
        if (recordingDurationMinutes >= 60) risk++
        if (restartDialogCount > 0) risk++
        if (networkOrBackgroundSwitches > 0) risk++
        return risk
    }
}
