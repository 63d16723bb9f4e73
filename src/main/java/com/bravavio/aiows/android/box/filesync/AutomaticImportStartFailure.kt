/*
 * Lists the six reasons a rejected automatic import start can report.
 */
package com.bravavio.aiows.android.box.filesync

enum class AutomaticImportStartFailure {
    BUSY,
    RECORDING,
    RECONNECT,
    NEEDS_REVIEW,
    UNAVAILABLE,
    LOW_BATTERY,
}
