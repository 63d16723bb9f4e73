package com.bravavio.aiows.android.trans.view.detail

/**
 * Menu action that opens the audio export dialog.
 */
internal class DetailExportControllerShowMoreMenu1(
    private val controller: DetailExportController
) : () -> Unit {
    override
    fun invoke() {
        controller.showAudioExportDialog()
    }
}
