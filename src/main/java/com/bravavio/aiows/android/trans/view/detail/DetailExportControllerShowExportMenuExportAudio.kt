/*
 * Callback, usable as a () -> Unit, that opens the controller's audio export dialog.
 */
package com.bravavio.aiows.android.trans.view.detail

internal class DetailExportControllerShowExportMenuExportAudio(
    private val controller: DetailExportController
) : () -> Unit {
    override
    fun invoke() {
        controller.showAudioExportDialog()
    }
}
