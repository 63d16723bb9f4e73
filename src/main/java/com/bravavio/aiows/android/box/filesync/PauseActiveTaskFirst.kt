/*
 * Pauses the active task by passing its identity straight to the supplied marker.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun pauseActiveTaskFirst(
    markPaused: suspend (ImportTaskIdentity) -> Boolean,
    activeIdentity: ImportTaskIdentity,
): Boolean = markPaused(activeIdentity)
