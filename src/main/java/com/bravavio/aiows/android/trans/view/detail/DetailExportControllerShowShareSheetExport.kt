/*
 * Callback, usable as a () -> Unit, that opens the controller's export menu when invoked.
 */
package com.bravavio.aiows.android.trans.view.detail

internal class DetailExportControllerShowShareSheetExport(
    private val controller: DetailExportController
) : () -> Unit {
    override
    fun invoke() {
        controller.showExportMenu()
    }
}
