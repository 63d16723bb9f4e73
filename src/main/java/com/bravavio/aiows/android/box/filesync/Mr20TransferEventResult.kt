/*
 * Outcome of handling a transfer event: accepted, ignored, or failed.
 */
package com.bravavio.aiows.android.box.filesync

internal enum class Mr20TransferEventResult {
    ACCEPTED,
    IGNORED_STALE,
    IGNORED_UNRELATED_CONTROL,
    FAILED
}
