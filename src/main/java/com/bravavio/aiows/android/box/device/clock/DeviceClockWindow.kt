/*
 * Polls, every 500 ms by default, until the caller is idle or no longer current.
 */
package com.bravavio.aiows.android.box.device.clock

import kotlinx.coroutines.delay

internal suspend fun awaitDeviceClockWindow(
    isCurrent: () -> Boolean,
    isIdle: () -> Boolean,
    awaitNextCheck: suspend () -> Unit = { delay(500L) }
): Boolean {
    while (isCurrent()) {
        if (isIdle()) {
            // Checked again so that losing currency while isIdle ran still gives false.
            return isCurrent()
        }
        awaitNextCheck()
    }
    return false
}
