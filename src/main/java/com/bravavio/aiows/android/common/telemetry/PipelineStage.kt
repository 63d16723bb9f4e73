/*
 * Coarse stage labels, each with the string reported to telemetry.
 */
package com.bravavio.aiows.android.common.telemetry

/** 受控阶段标签，[wire] 为上报取值。 */
enum class PipelineStage(val wire: String) {
    CONNECTION("connection"),
    TRANSFER("transfer"),
    UPLOAD("upload"),
}
