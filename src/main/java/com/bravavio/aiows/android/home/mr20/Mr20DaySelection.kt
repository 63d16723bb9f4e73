/*
 * Tracks a selected day against today: select clamps future dates to today, refresh moves a
 * selection that follows today onto the new day, and restore rebuilds it from saved values.
 */
package com.bravavio.aiows.android.home.mr20

import java.time.LocalDate

data class Mr20DaySelection(
  val today: LocalDate,
  val date: LocalDate,
  val followsToday: Boolean,
) {

  fun refresh(now: LocalDate): Mr20DaySelection {
    val follow = followsToday
    return copy(today = now, date = if (follow) now else date)
  }

  fun select(value: LocalDate): Mr20DaySelection {
    val clamped = if (value > today) today else value
    return copy(date = clamped, followsToday = clamped == today)
  }

  companion object {
    fun restore(
      now: LocalDate,
      savedToday: LocalDate?,
      savedDate: LocalDate?,
      followsToday: Boolean?,
    ): Mr20DaySelection {
      // With no saved flag, a missing saved date or one equal to the saved today counts as
      // following today.
      val follow = followsToday ?: (savedDate == null || savedDate == savedToday)
      return Mr20DaySelection(
        today = now,
        date = if (follow || savedDate == null) now else savedDate,
        followsToday = follow,
      )
    }
  }
}
