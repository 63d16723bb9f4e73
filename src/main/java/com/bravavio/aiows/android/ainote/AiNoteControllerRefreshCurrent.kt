/*
 * Exposes the controller's current() check as a no-argument Boolean function.
 */
package com.bravavio.aiows.android.ainote

internal class AiNoteControllerRefreshCurrent(
    private val controller: AiNoteController,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return controller.current()
    }
}
