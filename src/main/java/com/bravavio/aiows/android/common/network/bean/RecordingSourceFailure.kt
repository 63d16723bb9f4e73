/*
 * Recognises the server's terminal recording-source error codes, either as a bare code or at the
 * end of a reason message.
 */
package com.bravavio.aiows.android.common.network.bean

/**
 * 服务端录音来源相关的终止性错误码。
 */
object RecordingSourceFailure {
    private val terminalCodes = setOf(
        "recording_source_conflict",
        "invalid_recording_source",
        "recording_source_requires_device_file",
    )

    fun isTerminal(code: String?): Boolean = code in terminalCodes

    fun isTerminalReason(reason: String?): Boolean {
        if (reason == null) return false
        return terminalCodes.any {
            // For example, "upload failed (invalid_recording_source)" matches.
            reason == it || reason.endsWith("($it)") || reason.endsWith(" $it")
        }
    }
}
