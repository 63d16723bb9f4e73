/*
 * Polls pollState, checking coroutine cancellation before each poll, until a value other than 3
 * (which the transport's diagnostics label device_ap_opening) comes back, and returns that value.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun awaitMr20WifiHotspotReady(pollState: suspend () -> Int): Int {
    val deviceVocabularyReady = 3
    while (true) {
        currentCoroutineContext().ensureActive()
        val state = pollState()
        if (state != deviceVocabularyReady) return state
    }
}
