/*
 * Completes at once with no side effects, so this discard step does no work.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun finishLocalOriginalDiscard() {
    // Intentionally empty.
}
