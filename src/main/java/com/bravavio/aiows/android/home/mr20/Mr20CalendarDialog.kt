/*
 * Shows a modal month calendar for picking a day no later than today, bounded below by an optional
 * earliest date. The starting month is clamped into that range. show() sizes the window and calls
 * loadMonth, which clears event marks, renders, and asks the caller for that month's events
 * through onMonthChanged. The caller answers with showEvents or showLoadFailure, and both are
 * ignored unless the dialog is still showing that same month. earliestDate is a function read
 * again on every check, so refreshBoundary can re-clamp when its value changes.
 */
package com.bravavio.aiows.android.home.mr20

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.GridLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.utils.LocalizedDateTemplates
import com.bravavio.aiows.android.databinding.DialogMr20CalendarBinding
import com.bravavio.aiows.android.databinding.ItemMr20CalendarDayBinding
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

class Mr20CalendarDialog(
    context: Context,
    private val selectedDate: LocalDate,
    private val today: LocalDate,
    private val earliestDate: () -> LocalDate? = { null },
    private val onMonthChanged: (YearMonth, Mr20CalendarDialog) -> Unit,
    private val onDateSelected: (LocalDate) -> Unit,
) : Dialog(context, R.style.Mr20CalendarDialog) {
    private val binding = DialogMr20CalendarBinding.inflate(LayoutInflater.from(context))
    // Passes the first configured locale, or an empty list when there is none, to
    // AppLocaleResolver together with the system locales. The result localizes the weekday
    // headers, the month title and each day's spoken date.
    private val locale: Locale = context.resources.configuration.locales.let { locales ->
        AppLocaleResolver.resolve(
            listOfNotNull(if (locales.isEmpty) null else locales[0]),
            AppLocaleResolver.systemLocales(),
        )
    }
    private val dateFormat =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale)
    // Clamps the selected date's month into range, so a selected date in a future month opens on
    // today's month instead.
    private var month = Mr20CalendarMonth.boundedMonth(
        YearMonth.from(selectedDate),
        today,
        earliestDate(),
    )
    // Holds the days that get an event dot. loadMonth clears it on every load so dots from another
    // month never linger.
    private var eventDates: Set<LocalDate> = emptySet()

    init {
        setContentView(binding.root)
        setCanceledOnTouchOutside(true)
        binding.previousMonth.setOnClickListener { changeMonth(month.minusMonths(1)) }
        binding.nextMonth.setOnClickListener { changeMonth(month.plusMonths(1)) }
        binding.today.setOnClickListener { select(today) }

        // DayOfWeek.values() runs Monday to Sunday, which matches the Monday-first columns
        // produced by Mr20CalendarMonth.cells.
        for (day in DayOfWeek.values()) {
            ItemMr20CalendarDayBinding.inflate(layoutInflater, binding.weekdays, false).apply {
                number.text = weekdayHeader(day, locale)
                number.setTextColor(
                    ContextCompat.getColor(context, R.color.mr20_calendar_muted)
                )
                number.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(R.dimen.mr20_calendar_weekday_size).toFloat(),
                )
                binding.weekdays.addView(root, cellLayout())
            }
        }
    }

    private fun weekdayHeader(weekday: DayOfWeek, locale: Locale): String {
        val short = weekday.getDisplayName(TextStyle.SHORT_STANDALONE, locale)
        // Counts code points rather than chars, so a surrogate pair counts once. Short names of up
        // to two code points are kept. Longer ones such as "Mon" fall back to the narrow form "M".
        return if (short.codePointCount(0, short.length) <= 2) {
            short
        } else {
            weekday.getDisplayName(TextStyle.NARROW_STANDALONE, locale)
        }
    }

    override fun show() {
        super.show()
        // The dialog width is the screen width minus the page margin on both sides, capped at the
        // calendar's own width dimension.
        val screenWidth = context.resources.displayMetrics.widthPixels -
            context.resources.getDimensionPixelSize(R.dimen.mr20_day_page_margin) * 2
        window?.setLayout(
            minOf(
                screenWidth,
                context.resources.getDimensionPixelSize(R.dimen.mr20_calendar_width),
            ),
            WindowManager.LayoutParams.WRAP_CONTENT,
        )
        window?.setGravity(Gravity.CENTER)
        // The first load happens here rather than in init because showEvents and showLoadFailure
        // drop any answer that arrives while the dialog is not showing.
        loadMonth()
    }

    fun showEvents(requestedMonth: YearMonth, dates: Set<LocalDate>) {
        // Discards results for a month the user has already navigated away from, or that arrive
        // after the dialog is dismissed.
        if (!isShowing || requestedMonth != month) return
        eventDates = dates
        binding.eventStatus.setText(R.string.mr20_calendar_events)
        // Removes the retry listener that showLoadFailure may have left on the status view.
        binding.eventStatus.setOnClickListener(null)
        binding.eventStatus.isClickable = false
        render()
    }

    fun showLoadFailure(requestedMonth: YearMonth) {
        if (!isShowing || requestedMonth != month) return
        binding.eventStatus.setText(R.string.mr20_calendar_failed)
        // Turns the status text into a retry that reloads the same month. Event dots were already
        // cleared when that load started.
        binding.eventStatus.setOnClickListener { loadMonth() }
    }

    fun refreshBoundary() {
        if (!isShowing) return
        // If a changed earliest date puts the current month out of range, this jumps to the
        // nearest allowed month and reloads it. Otherwise it re-renders so day enablement reflects
        // the new boundary.
        val bounded = Mr20CalendarMonth.boundedMonth(month, today, earliestDate())
        if (bounded != month) {
            month = bounded
            loadMonth()
        } else {
            render()
        }
    }

    private fun changeMonth(value: YearMonth) {
        // Months after today's month or before the earliest date's month are ignored, not clamped,
        // so the view stays where it is.
        if (value > YearMonth.from(today)) return
        if (
            earliestDate()?.let { value < YearMonth.from(it) } == true
        ) return
        month = value
        loadMonth()
    }

    private fun loadMonth() {
        eventDates = emptySet()
        binding.eventStatus.setText(R.string.mr20_calendar_loading)
        binding.eventStatus.setOnClickListener(null)
        binding.eventStatus.isClickable = false
        render()
        // Called last, after month is set and rendered, so a caller that answers synchronously
        // through showEvents passes the month guard.
        onMonthChanged(month, this)
    }

    private fun render() {
        binding.monthTitle.text = LocalizedDateTemplates.format(
            month.atDay(1),
            "yMMMM",
            locale,
        )
        val earliest = earliestDate()
        // The arrows are dimmed to 0.3 alpha whenever they are disabled at the range edges.
        binding.previousMonth.isEnabled =
            earliest == null || month > YearMonth.from(earliest)
        binding.previousMonth.alpha = if (binding.previousMonth.isEnabled) 1f else 0.3f
        binding.nextMonth.isEnabled = month < YearMonth.from(today)
        binding.nextMonth.alpha = if (binding.nextMonth.isEnabled) 1f else 0.3f
        // The day grid is rebuilt from scratch on every render.
        binding.days.removeAllViews()

        for (date in Mr20CalendarMonth.cells(month)) {
            val cell = ItemMr20CalendarDayBinding.inflate(layoutInflater, binding.days, false)
            binding.days.addView(cell.root, cellLayout())
            // Padding cells are still added to keep the seven columns aligned, but they stay empty
            // and are hidden from accessibility.
            if (date == null) {
                cell.root.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                continue
            }

            val selected = date == selectedDate
            val enabled =
                Mr20EarliestDate.permits(date, today, earliestDate())
            // Event dots and accent color only appear on enabled days.
            val hasEvents = enabled && eventDates.contains(date)
            cell.number.text = date.dayOfMonth.toString()
            cell.number.setTextColor(
                ContextCompat.getColor(
                    context,
                    when {
                        // A disabled color takes priority over selected or event highlighting.
                        !enabled -> R.color.mr20_calendar_disabled
                        selected || hasEvents -> R.color.mr20_day_accent
                        else -> R.color.mr20_calendar_title
                    },
                )
            )
            cell.number.setTypeface(null, if (selected || date == today) Typeface.BOLD else Typeface.NORMAL)
            if (selected) {
                cell.number.setBackgroundResource(R.drawable.bg_fig_calendar_day_selected)
            }
            cell.eventDot.isVisible = hasEvents
            cell.root.isSelected = selected
            cell.root.isEnabled = enabled
            cell.root.isFocusable = enabled
            // Non-null parts are joined with a full-width comma. The future flag is added for any
            // date after today.
            cell.root.contentDescription = listOfNotNull(
                date.format(dateFormat),
                if (date == today) context.getString(R.string.mr20_calendar_today) else null,
                if (hasEvents) context.getString(R.string.mr20_calendar_has_events) else null,
                if (date > today) context.getString(R.string.mr20_calendar_future) else null,
            ).joinToString("，")
            // Disabled cells get no click listener and, as set above, are not focusable.
            if (enabled) cell.root.setOnClickListener { select(date) }
        }
    }

    private fun select(date: LocalDate) {
        // Re-checks the boundary because the today button reaches this method without going
        // through cell enablement. The dialog is dismissed before the callback runs.
        if (!Mr20EarliestDate.permits(date, today, earliestDate())) return
        dismiss()
        onDateSelected(date)
    }

    // A width of 0 combined with a column weight of 1 makes the seven columns share the grid width
    // equally.
    private fun cellLayout(): GridLayout.LayoutParams = GridLayout.LayoutParams().apply {
        width = 0
        height = context.resources.getDimensionPixelSize(R.dimen.mr20_calendar_cell)
        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
    }
}
