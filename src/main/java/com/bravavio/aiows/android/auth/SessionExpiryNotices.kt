/*
 * Keeps one pending notice for the whole process. publish replaces it unless the stored generation
 * is higher, and consume clears it.
 */
package com.bravavio.aiows.android.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Process-wide current notice. */
object SessionExpiryNotices {

    private val state = MutableStateFlow<SessionExpiryNotice?>(null)

    val pending: StateFlow<SessionExpiryNotice?> = state.asStateFlow()

    fun publish(notice: SessionExpiryNotice) {
        state.update { current ->
            if (current == null || notice.generation >= current.generation) notice else current
        }
    }

    fun consume(notice: SessionExpiryNotice) {
        // Clears the notice only if this exact notice is still stored, so a newer one published
        // meanwhile survives.
        state.compareAndSet(notice, null)
    }
}
