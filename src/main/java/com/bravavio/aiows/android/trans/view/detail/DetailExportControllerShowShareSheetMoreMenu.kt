/*
 * Callback, usable as a () -> Unit, that opens the controller's more menu when invoked.
 */
package com.bravavio.aiows.android.trans.view.detail

internal class DetailExportControllerShowShareSheetMoreMenu(
    private val controller: DetailExportController
) : () -> Unit {
    override
    fun invoke() {
        controller.showMoreMenu()
    }
}
