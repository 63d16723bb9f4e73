package com.bravavio.aiows.android.common.utils

import android.content.Context
import android.text.format.DateUtils
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Time utility class
 * Provides time formatting and calculation functions
 */
object TimeUtils {

    /**
     * Locale.ROOT keeps the digits ASCII whatever the device locale is, so the result stays
     * filesystem-safe.
     */
    private val preciseFormatter = DateTimeFormatter
        .ofPattern("yyyy-MM-dd-HH-mm-ss-SSS", Locale.ROOT)

    /**
     * Formats time to mm:ss format
     * @param milliseconds Time in milliseconds
     * @return Formatted time string (mm:ss)
     */
    fun formatTime(milliseconds: Long): String {
        // Integer division truncates, and minutes are not capped at 60. For example, 61_500 ms
        // gives "01:01" and 3_600_000 ms gives "60:00".
        val seconds = milliseconds / 1000
        val minutes = seconds / 60
        val secs = seconds % 60
        return String.format(Locale.US, "%02d:%02d", minutes, secs)
    }

    /**
     * Format recording start time for display in record list items.
     * For recordings from today, the today label is combined with the localized date and time
     * through the glue string.
     * @param context Context for accessing string resources
     * @param time Recording start timestamp in milliseconds
     * @return Formatted time string for display
     */
    fun formatRecordingTime(context: Context, time: Long): String {
        // Takes the first configured locale, or an empty list if none is set, and resolves it
        // against the system locales.
        val locale = context.resources.configuration.locales
            .let { AppLocaleResolver.resolve(listOfNotNull(if (it.isEmpty) null else it.get(0)), AppLocaleResolver.systemLocales()) }
        val date = Date(time)
        val datePart = LocalizedDateTemplates.format(date, "MMMEd", locale)
        val timePart = SimpleDateFormat("HH:mm", locale).format(date)
        if (!DateUtils.isToday(time)) return "$datePart $timePart"
        // The glue string takes two arguments: the today label, then the combined date and time.
        return String.format(
            locale,
            context.getString(R.string.date_label_glue),
            context.getString(R.string.today_label),
            "$datePart $timePart"
        )
    }

    fun getCurrentDateTimeString(): String = formatDateTimeString(System.currentTimeMillis())

    fun formatDateTimeString(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(timestamp))

    fun getCurrentTimeLong(): Long = Date().time

    /**
     * Filesystem-safe timestamp of [LocalDateTime.now] with a 6-digit nano uniqueness suffix.
     * Shape: `yyyy-MM-dd-HH-mm-ss-SSS-nnnnnn`
     *
     * Uses hyphens only as separators. The 6-digit suffix keeps timestamps generated
     * within the same millisecond distinct.
     */
    fun generatePreciseTimestamp(): String {
        val datePart = preciseFormatter.format(LocalDateTime.now())
        // The remainder keeps the sub-millisecond part of a monotonic counter, padded to six
        // digits. It is unrelated to the wall-clock milliseconds above.
        val nanoPart = String.format(Locale.US, "%06d", System.nanoTime() % 1_000_000)
        return "$datePart-$nanoPart"
    }
}
