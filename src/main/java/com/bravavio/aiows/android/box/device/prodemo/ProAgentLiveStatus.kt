/*
 * Snapshot of a live session's phase, activity, headset use, timing and error code.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProAgentLiveStatus(
    val phase: ProAgentLivePhase,
    val busy: Boolean,
    val headsetInput: Boolean,
    val headsetOutput: Boolean,
    val elapsedMs: Long,
    val quarantined: Boolean,
    val transmissionCounters: String = "",
    val error: Int = 0,
) {
    /**
     * True only when headset input and output both are.
     */
    val usesHeadset: Boolean
        get() = headsetInput && headsetOutput
}
