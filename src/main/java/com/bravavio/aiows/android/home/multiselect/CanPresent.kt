/*
 * Exposes the controller's presentation check as a no-argument Boolean function.
 */
package com.bravavio.aiows.android.home.multiselect

class CanPresent(
    private val controller: HomeMultiSelectController,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return controller.canPresent()
    }
}
