/*
 * Wraps the controller's delete-click handler as a no-argument callback.
 */
package com.bravavio.aiows.android.home.multiselect

class OnDeleteClick(
    private val controller: HomeMultiSelectController,
) : () -> Unit {
    override fun invoke() {
        controller.onDeleteClicked()
    }
}
