package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException

/**
 * Loads which days of the month have events, from the repository when live or from preview data
 * otherwise.
 */
private suspend fun showCalendarEvents(
  controller: Mr20DayPreviewController,
  month: YearMonth,
  zone: ZoneId,
  owner: AccountEpochGate.Snapshot,
  calendar: Mr20CalendarDialog,
) {
  try {
    val dates =
      if (controller.live) Mr20DayRepository.eventDates(month, zone)
      else Mr20CalendarMonth.cells(month).filterNotNull().filter {
        Mr20PreviewData.day(it, controller.today, controller.scenario).records.isNotEmpty()
      }.toSet()
    // If the account changed during loading, the dialog is closed instead of showing another
    // owner's dates.
    if (owner != AccountEpochGates.get(controller.context).snapshot()) {
      calendar.dismiss()
      return
    }
    calendar.showEvents(month, dates)
  } catch (error: CancellationException) {
    throw error
  } catch (_: Exception) {
    calendar.showLoadFailure(month)
  }
}
