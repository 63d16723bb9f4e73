/*
 * Passes a possibly null active identity straight to the supplied pause marker.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun pauseActiveTaskSecond(
    markPaused: suspend (ImportTaskIdentity?) -> Boolean,
    activeIdentity: ImportTaskIdentity?,
): Boolean = markPaused(activeIdentity)
