/*
 * Keeps the latest headset feedback for the whole process, starting at null, and replaces it
 * whenever publish is called.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ProHeadsetFeedbackEvents {
    private val latest = MutableStateFlow<ProHeadsetFeedback?>(null)
    val state: StateFlow<ProHeadsetFeedback?> = latest.asStateFlow()

    /**
     * Collectors see only the newest value, and publishing a value equal to the current one emits
     * nothing.
     */
    fun publish(feedback: ProHeadsetFeedback) { latest.value = feedback }
}
