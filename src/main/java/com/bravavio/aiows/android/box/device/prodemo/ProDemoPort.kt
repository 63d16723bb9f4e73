/*
 * Defines the command and reply boundary that ProDemoSession uses to reach the card; the terminal
 * predicate decides which reply line ends a request.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlinx.coroutines.delay

/**
 * ProDemoPort is the narrow command/response boundary to the device.
 */
internal interface ProDemoPort {
    suspend fun request(command: String, terminal: (String) -> Boolean): List<String>

    /**
     * By default onSubmitted runs before the request is sent.
     */
    suspend fun requestWithSubmission(
        command: String,
        onSubmitted: () -> Unit,
        terminal: (String) -> Boolean,
    ): List<String> {
        onSubmitted()
        return request(command, terminal)
    }

    /**
     * The default pause waits 500 ms.
     */
    suspend fun pause() = delay(500)

    fun captureIdentity(): ProCaptureIdentity = ProCaptureIdentity()
}
