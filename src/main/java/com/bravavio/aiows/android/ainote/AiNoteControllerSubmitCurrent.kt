/*
 * Wraps the controller's current() check as a no-argument Boolean callback.
 */
package com.bravavio.aiows.android.ainote

internal class AiNoteControllerSubmitCurrent(
    private val controller: AiNoteController,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return controller.current()
    }
}
