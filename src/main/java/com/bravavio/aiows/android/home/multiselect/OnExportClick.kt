/*
 * Wraps the controller's export-click handler as a no-argument callback.
 */
package com.bravavio.aiows.android.home.multiselect

class OnExportClick(
    private val controller: HomeMultiSelectController,
) : () -> Unit {
    override fun invoke() {
        controller.onExportClicked()
    }
}
