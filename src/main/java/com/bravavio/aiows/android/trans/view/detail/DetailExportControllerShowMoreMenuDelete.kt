/*
 * Callback, usable as a () -> Unit, that asks the controller to confirm deleting the card.
 */
package com.bravavio.aiows.android.trans.view.detail

internal class DetailExportControllerShowMoreMenuDelete(
    private val controller: DetailExportController
) : () -> Unit {
    override
    fun invoke() {
        controller.confirmDeleteCard()
    }
}
