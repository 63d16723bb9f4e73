/*
 * Broadcasts mode feedback to collectors of events. publish never suspends and ignores the result
 * of tryEmit, so an item is lost when nobody is collecting or when one buffered item is still
 * waiting for a slow collector.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object Mr20ModeFeedbackEvents {
    private val pending = MutableSharedFlow<Mr20ModeFeedback>(
        replay = 0,
        extraBufferCapacity = 1,
    )

    val events: SharedFlow<Mr20ModeFeedback> = pending.asSharedFlow()

    fun publish(feedback: Mr20ModeFeedback) {
        pending.tryEmit(feedback)
    }
}
