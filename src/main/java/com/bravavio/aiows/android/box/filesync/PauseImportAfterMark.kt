/*
 * Ignores the identity and returns whatever the supplied pause marker returns.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun pauseImportAfterMark(
    identity: ImportTaskIdentity,
    markPaused: suspend () -> Boolean,
): Boolean = markPaused()
