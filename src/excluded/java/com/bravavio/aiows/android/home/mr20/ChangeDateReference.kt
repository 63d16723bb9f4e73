package com.bravavio.aiows.android.home.mr20

import java.time.LocalDate

/**
 * Named function object forwarding a picked date to the controller's changeDate.
 */
private class ChangeDateReference(private val controller: Mr20DayPreviewController) :
  (LocalDate) -> Unit {
  override fun invoke(value: LocalDate) = controller.changeDate(value)
}
