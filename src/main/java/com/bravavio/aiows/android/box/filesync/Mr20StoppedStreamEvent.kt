/*
 * Declares three fixed outcome values: ACTIVITY, IGNORED and FAILED.
 */
package com.bravavio.aiows.android.box.filesync

internal enum class Mr20StoppedStreamEvent {
    ACTIVITY,
    IGNORED,
    FAILED,
}
