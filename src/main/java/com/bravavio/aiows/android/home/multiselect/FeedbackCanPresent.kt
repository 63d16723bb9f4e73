/*
 * Returns canPresent() unchanged, as a private extension on the controller.
 */
package com.bravavio.aiows.android.home.multiselect

private fun HomeMultiSelectController.feedbackCanPresent(): Boolean = canPresent()
