/*
 * Preview content for the MR20 screens, switched off through enabled. records always returns an
 * empty list, and day always returns an EMPTY day with no summary.
 */
package com.bravavio.aiows.android.home.mr20

import java.time.LocalDate

object Mr20PreviewData {

    val enabled: Boolean = false

    fun records(today: LocalDate): List<Mr20RecordUi> {
        return emptyList()
    }

    fun day(
        date: LocalDate,
        today: LocalDate,
        scenario: Int,
    ): Mr20DayUi {
        return Mr20DayUi(
            date = date,
            records = emptyList(),
            status = Mr20DayStatus.EMPTY,
            summaryTitle = null,
            summaryBody = null,
        )
    }
}
