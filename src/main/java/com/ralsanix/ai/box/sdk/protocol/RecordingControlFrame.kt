/*
 * Reports whether a raw payload is a recording-control reply by parsing it as an MCU message and
 * matching the recording result kinds.
 */
package com.ralsanix.ai.box.sdk.protocol

internal fun isRecordingControlFrame(payload: ByteArray): Boolean {
    val text = String(payload, Charsets.UTF_8).substringBefore('\u0000')
    // A "YJJ_DEV&" lead is swapped for "MCU&" so the parser accepts it.
    val normalized = if (text.startsWith("YJJ_DEV&")) "MCU&" + text.removePrefix("YJJ_DEV&") else text
    return when (McuMessageParser.parse(normalized)) {
        is McuMessage.Status,
        is McuMessage.StartFile,
        is McuMessage.RecordingRuntime,
        McuMessage.RecordingRuntimeIdle,
        McuMessage.StopOk,
        McuMessage.PauseOk,
        McuMessage.ResumeOk -> true
        else -> false
    }
}
