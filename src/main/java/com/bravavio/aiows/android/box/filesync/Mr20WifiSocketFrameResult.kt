/*
 * Per-chunk framer outcome: the body slice and whether the footer completed, or a failure reason.
 */
package com.bravavio.aiows.android.box.filesync

internal sealed interface Mr20WifiSocketFrameResult {
    data class Accepted(
        val body: ByteArray,
        val markerCompleted: Boolean,
    ) : Mr20WifiSocketFrameResult

    data class Failed(val reason: String) : Mr20WifiSocketFrameResult
}
