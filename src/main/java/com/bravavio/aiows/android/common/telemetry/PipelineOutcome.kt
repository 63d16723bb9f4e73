/*
 * Pipeline end states, each with a wire string; result is what telemetry reports.
 */
package com.bravavio.aiows.android.common.telemetry

/**
 * 管道结束语义。[result] 投影到遥测 `result` 字段；本地用类型化阶段。
 */
enum class PipelineOutcome(val wire: String) {
    SUCCESS("success"),
    FAILED("failed"),
    CANCELLED("cancelled"),
    /** 仅本地使用；[result] 投影为 "unknown"。 */
    INTERRUPTED("interrupted"),
    UNKNOWN("unknown");

    /**
     * INTERRUPTED reports as "unknown".
     */
    val result: String
        get() = if (this == INTERRUPTED) "unknown" else wire
}
