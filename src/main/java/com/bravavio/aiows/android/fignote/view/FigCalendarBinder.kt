package com.bravavio.aiows.android.fignote.view

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * The in-sheet calendar of the to-do editors: a Monday-first month grid in [grid], stepped by
 * [prev] and [next]; tapping a day selects it. [show] opens the month of a date and selects it.
 */
class FigCalendarBinder(
    private val monthTitle: TextView,
    private val grid: GridLayout,
    prev: View,
    next: View,
    monthPicker: View,
) {
    var selectedDate: LocalDate? = null
        private set

    private var month: YearMonth = YearMonth.now()

    init {
        grid.columnCount = 7
        prev.setOnClickListener { month = month.minusMonths(1); render() }
        next.setOnClickListener { month = month.plusMonths(1); render() }
        // The month title row returns to the month of the selected date, or to this month.
        monthPicker.setOnClickListener { month = YearMonth.from(selectedDate ?: LocalDate.now()); render() }
        render()
    }

    fun show(date: LocalDate) {
        selectedDate = date
        month = YearMonth.from(date)
        render()
    }

    private fun render() {
        monthTitle.text = month.format(TITLE_FORMAT)
        grid.removeAllViews()
        val leading = month.atDay(1).dayOfWeek.value - 1
        val count = ((leading + month.lengthOfMonth() + 6) / 7) * 7
        val today = LocalDate.now()
        for (index in 0 until count) {
            val day = index - leading + 1
            val date = if (day in 1..month.lengthOfMonth()) month.atDay(day) else null
            val cell = TextView(grid.context).apply {
                gravity = Gravity.CENTER
                text = date?.dayOfMonth?.toString().orEmpty()
                isSelected = date != null && date == selectedDate
                if (date == today) setTypeface(typeface, Typeface.BOLD)
                if (date != null) setOnClickListener { selectedDate = date; render() }
            }
            grid.addView(cell, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1f),
                GridLayout.spec(GridLayout.UNDEFINED, 1f),
            ))
        }
    }

    private companion object {
        val TITLE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM")
    }
}
