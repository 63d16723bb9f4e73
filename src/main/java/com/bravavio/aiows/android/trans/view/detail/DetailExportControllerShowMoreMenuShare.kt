/*
 * Callback, usable as a () -> Unit, that opens the controller's share sheet.
 */
package com.bravavio.aiows.android.trans.view.detail

internal class DetailExportControllerShowMoreMenuShare(
    private val controller: DetailExportController
) : () -> Unit {
    override
    fun invoke() {
        controller.showShareSheet()
    }
}
