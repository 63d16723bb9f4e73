/*
 * Wraps the controller as a plain callback that shows its picker.
 */
package com.bravavio.aiows.android.ainote

internal class AiNoteControllerMoreMenuEntry(
    private val controller: AiNoteController,
) : () -> Unit {
    override fun invoke() {
        controller.showPicker()
    }
}
