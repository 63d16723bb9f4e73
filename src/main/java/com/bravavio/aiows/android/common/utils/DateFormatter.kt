package com.bravavio.aiows.android.common.utils

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Date formatting utilities. SimpleDateFormat instances are cached per thread.
 */
object DateFormatter {

    private const val DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm"
    private const val DATE_ONLY_PATTERN = "yyyy-MM-dd"
    private const val DEFAULT_DATE_TIME_GLUE = "%1\$s %2\$s"
    private const val DEFAULT_LABEL_GLUE = "%1\$s, %2\$s"
    private val ISO_FALLBACK_PATTERNS = arrayOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss"
    )
    // ThreadLocal because SimpleDateFormat instances are mutable and not safe for concurrent use.
    private val sdfCache = ThreadLocal.withInitial {
        LinkedHashMap<String, SimpleDateFormat>()
    }

    private fun sharedSdf(pattern: String, locale: Locale, tz: TimeZone): SimpleDateFormat {
        val map = sdfCache.get()!!
        // The cache key leaves out the time zone because every caller sets it on the next line, so
        // one instance serves all zones on this thread.
        val sdf = map.getOrPut("$pattern|${locale.toLanguageTag()}") { SimpleDateFormat(pattern, locale) }
        // The zone is set again on every call so that a zone left by an earlier caller cannot leak
        // into this one.
        sdf.timeZone = tz
        return sdf
    }

    /**
     * Convert ISO 8601 date string to custom format.
     * Today: "Today, <date> HH:mm", within the past week: "<weekday, month-day> HH:mm",
     * this year: "<month-day> HH:mm", other years: "<year-month-day> HH:mm".
     * Unparseable input is returned unchanged.
     */
    fun formatIsoToCustom(isoDateString: String): String {
        val date = parseIsoDate(isoDateString) ?: return isoDateString
        return formatCustomDate(date, Locale.US, todayLabel = "Today")
    }

    fun formatIsoToCustom(context: Context, isoDateString: String): String {
        val date = parseIsoDate(isoDateString) ?: return isoDateString
        return formatCustomDate(date, currentLocale(context), context.getString(R.string.today_label), labelGlue = labelGlue(context))
    }

    /**
     * Nullable ISO-8601 → custom format. Null or blank input returns null. An
     * input that is not a valid ISO string also returns null (unlike
     * [formatFileNameTimestampToCustom], which passes malformed input through).
     */
    fun formatIsoToCustomOrNull(context: Context, isoDateString: String?): String? {
        if (isoDateString.isNullOrBlank()) return null
        val date = parseIsoDate(isoDateString) ?: return null
        return formatCustomDate(date, currentLocale(context), context.getString(R.string.today_label), labelGlue = labelGlue(context))
    }

    /**
     * Convert file name timestamp to custom format.
     * Handles: "yyyyMMddHHmmss", "yyyy-MM-dd HH-mm-ss" and "PHyyMMddHHmmss".
     */
    fun formatFileNameTimestampToCustom(timestampString: String?): String {
        val date = parseFileNameTimestamp(timestampString) ?: return timestampString.orEmpty()
        return formatCustomDate(date, Locale.US, todayLabel = "Today")
    }

    fun formatFileNameTimestampToCustom(context: Context, timestampString: String?): String {
        val date = parseFileNameTimestamp(timestampString) ?: return timestampString.orEmpty()
        return formatCustomDate(date, currentLocale(context), context.getString(R.string.today_label), labelGlue = labelGlue(context))
    }

    fun formatDeviceFileNameToCardDisplayTime(context: Context, fileName: String?): String {
        val epochMs = parseFileNameToEpochMs(fileName)
        return formatEpochToCustom(context, epochMs) ?: (fileName ?: "")
    }

    /**
     * Convert epoch (millis or seconds) to custom format.
     * Returns null if epoch is null or <= 0.
     */
    fun formatEpochToCustom(context: Context, epoch: Long?): String? {
        val ms = epochToMs(epoch) ?: return null
        return formatCustomDate(Date(ms), currentLocale(context), context.getString(R.string.today_label), labelGlue = labelGlue(context))
    }

    /**
     * Convert epoch (millis or seconds) to short date string.
     * @return "yyyy-MM-dd" or null
     */
    fun formatEpochToDateOnly(epoch: Long?): String? {
        val ms = epochToMs(epoch) ?: return null
        return sharedSdf(DATE_ONLY_PATTERN, Locale.US, TimeZone.getDefault()).format(Date(ms))
    }

    fun formatIsoToDateOnly(isoDateString: String?): String? {
        if (isoDateString.isNullOrBlank()) return null
        val date = parseIsoDate(isoDateString) ?: return null
        return sharedSdf(DATE_ONLY_PATTERN, Locale.US, TimeZone.getDefault()).format(date)
    }

    /**
     * Convert epoch (millis or seconds) to date-time string.
     * @return "yyyy-MM-dd HH:mm" or null
     */
    fun formatEpochToDateTime(epoch: Long?): String? {
        val ms = epochToMs(epoch) ?: return null
        return sharedSdf(DATE_TIME_PATTERN, Locale.US, TimeZone.getDefault()).format(Date(ms))
    }

    /**
     * Convert ISO 8601 date string to date-time string.
     * @return "yyyy-MM-dd HH:mm" or null
     */
    fun formatIsoToDateTime(isoDateString: String?): String? {
        if (isoDateString.isNullOrBlank()) return null
        val date = parseIsoDate(isoDateString) ?: return null
        return sharedSdf(DATE_TIME_PATTERN, Locale.US, TimeZone.getDefault()).format(date)
    }

    /**
     * Normalize epoch value to milliseconds.
     * Values >= 1e11 are treated as millis, smaller values as seconds.
     */
    private fun epochToMs(epoch: Long?): Long? {
        // Zero and negative values count as unknown, so nothing before 1970 can be shown.
        if (epoch == null || epoch <= 0L) return null
        // 1e11 ms is early March 1973, while 1e11 s lies far in the future, so one threshold
        // splits both units. For example, 1_700_000_000 becomes 1_700_000_000_000 ms, and
        // 1_700_000_000_000 is kept as it is.
        return if (epoch >= 100_000_000_000L) epoch else epoch * 1000L
    }

    fun parseFileNameToEpochMs(fileName: String?): Long? =
        parseFileNameTimestamp(fileName)?.time

    /**
     * First calendar-day boundary that is outside the local "today or earlier" recording window.
     */
    fun recordingTimeBefore(now: Instant, zone: ZoneId): Long =
        now
            .atZone(zone)
            .toLocalDate()
            .plusDays(1)
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()

    /**
     * The boundary is inclusive, so anything from local midnight tomorrow onward counts as future.
     */
    fun isFutureRecordingDate(
        epochMs: Long?,
        now: Instant,
        zone: ZoneId
    ): Boolean = epochMs != null && epochMs >= recordingTimeBefore(now, zone)

    fun normalizeEpochToMs(epoch: Long?): Long? = epochToMs(epoch)

    fun parseIsoToEpochMs(isoDateString: String?): Long? {
        if (isoDateString.isNullOrBlank()) return null
        return parseIsoDate(isoDateString)?.time
    }

    private fun parseIsoDate(isoDateString: String): Date? {
        if (isoDateString.isBlank()) return null
        return try {
            // OffsetDateTime needs an explicit offset or 'Z'. Strings without one fall through to
            // the patterns below, which read them as UTC.
            Date.from(OffsetDateTime.parse(isoDateString).toInstant())
        } catch (_: Exception) {
            val timeZone = TimeZone.getTimeZone("UTC")
            for (pattern in ISO_FALLBACK_PATTERNS) {
                try {
                    val position = ParsePosition(0)
                    val parsed = sharedSdf(pattern, Locale.US, timeZone)
                        .apply { isLenient = false }
                        .parse(isoDateString, position)
                    // Strict parsing plus the full-length check rejects trailing text. For
                    // example, "2024-01-02T03:04:05junk" fails the "yyyy-MM-dd'T'HH:mm:ss" pattern
                    // here, even though SimpleDateFormat would accept its prefix.
                    if (parsed != null && position.index == isoDateString.length) return parsed
                } catch (_: Exception) {
                }
            }
            try {
                // This is wrapped in a catch because android.util.Log may throw in local JVM
                // tests, and that must not turn a parse miss into a crash.
                Log.d("DateFormatter", "parseIsoDate failed: $isoDateString")
            } catch (_: Throwable) {
            }
            null
        }
    }

    fun parseFileNameLocalTime(fileName: String?): LocalDateTime? {
        val normalized = normalizeBoxFileNameToTimestamp(fileName) ?: return null
        return try {
            val year = normalized.substring(0, 4).toInt()
            // An all-zero date prefix means no real timestamp, and it yields null instead of year
            // 0.
            if (year == 0) return null // Year 0 is treated as unknown
            val month = normalized.substring(4, 6).toInt()
            val day = normalized.substring(6, 8).toInt()
            val hour = normalized.substring(8, 10).toInt()
            val minute = normalized.substring(10, 12).toInt()
            val second = normalized.substring(12, 14).toInt()
            // An out-of-range field such as month 13 makes this throw and return null, so
            // malformed names never produce a date.
            LocalDateTime.of(year, month, day, hour, minute, second)
        } catch (_: Exception) {
            null
        }
    }

    private fun parseFileNameTimestamp(timestampString: String?): Date? {
        return parseFileNameLocalTime(timestampString)?.let {
            try {
                val zone = ZoneId.systemDefault()
                val validOffsets = zone.rules.getValidOffsets(it)
                // In a DST gap the list is empty and ofLocal shifts forward. In an overlap the
                // earlier offset is taken, which picks the earlier of the two instants.
                Date.from(ZonedDateTime.ofLocal(it, zone, validOffsets.firstOrNull()).toInstant())
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun normalizeBoxFileNameToTimestamp(fileName: String?): String? {
        if (fileName == null) return null

        if (fileName.startsWith("PH")) {
            val payload = fileName.substring(2)
            if (payload.length < 12 || !payload.take(12).all { it.isDigit() }) return null
            // "PH" names carry a two-digit year, which is assumed to fall in the 2000s. For
            // example, "PH240102030405" becomes "20240102030405".
            return "20${payload.take(12)}"
        }

        if (
            fileName.length >= 19 &&
            fileName[4] == '-' &&
            fileName[7] == '-' &&
            fileName[10] == ' ' &&
            fileName[13] == '-' &&
            fileName[16] == '-'
        ) {
            // The dashed form must still yield exactly 14 digits, so "2024-01-02 03-04-05" becomes
            // "20240102030405", while a non-digit inside is rejected.
            return fileName.take(19).filter { it.isDigit() }.takeIf { it.length == 14 }
        }

        // Only the first 14 characters are checked, so suffixes such as extensions are allowed.
        return if (fileName.length >= 14 && fileName.take(14).all { it.isDigit() }) {
            fileName.take(14)
        } else {
            null
        }
    }

    fun formatIsoToSessionTime(context: Context, isoDateString: String?): String? {
        if (isoDateString.isNullOrBlank()) return null
        val date = parseIsoDate(isoDateString) ?: return null
        return formatSessionTime(
            date, currentLocale(context),
            context.getString(R.string.today_label),
            glue = context.getString(R.string.date_time_glue)
        )
    }

    /** Pure, injectable core of [formatIsoToSessionTime] (device timezone). */
    internal fun formatSessionTime(
        date: Date,
        locale: Locale,
        todayLabel: String,
        now: Date = Date(),
        glue: String = DEFAULT_DATE_TIME_GLUE
    ): String {
        val time = localizedShortTime(date, locale)
        // daysBetween compares calendar days, not elapsed hours. A time at 23:59 yesterday is
        // therefore not "today" at 00:01.
        val day = if (daysBetween(date, now) == 0) todayLabel else formatMonthDay(date, locale)
        return String.format(locale, glue, day, time)
    }

    private fun localizedShortTime(date: Date, locale: Locale): String =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(locale)
            .format(date.toInstant().atZone(ZoneId.systemDefault()))

    /**
     * Relative-day label for a list group header: "Today" / "Yesterday" /
     * locale month-day (epoch overload returns null when epoch is null/<=0).
     */
    fun formatRelativeDay(context: Context, epoch: Long?): String? {
        val ms = epochToMs(epoch) ?: return null
        return formatRelativeDay(context, Date(ms))
    }

    /** Nullable ISO-8601 → relative-day label; null/blank/unparseable returns null. */
    fun formatIsoToRelativeDay(context: Context, isoDateString: String?): String? {
        if (isoDateString.isNullOrBlank()) return null
        val date = parseIsoDate(isoDateString) ?: return null
        return formatRelativeDay(context, date)
    }

    private fun formatRelativeDay(context: Context, date: Date): String =
        formatRelativeDay(
            date, currentLocale(context),
            context.getString(R.string.today_label),
            context.getString(R.string.yesterday_label)
        )

    /**
     * Pure, injectable core: "Today" (today or later) / "Yesterday" (calendar-day
     * difference in the device timezone) / locale month-day ("May 8" / "8 mai").
     */
    internal fun formatRelativeDay(
        date: Date,
        locale: Locale,
        todayLabel: String,
        yesterdayLabel: String,
        now: Date = Date()
    ): String = when (daysBetween(date, now)) {
        in Int.MIN_VALUE..0 -> todayLabel
        1 -> yesterdayLabel
        else -> formatMonthDay(date, locale)
    }

    private fun labelGlue(context: Context): String = context.getString(R.string.date_label_glue)

    // Locale-specific month-day form via LocalizedDateTemplates.
    private fun formatMonthDay(date: Date, locale: Locale): String = LocalizedDateTemplates.format(date, "MMMd", locale)

    private fun currentLocale(context: Context): Locale {
        val locales = context.resources.configuration.locales
        // An empty configuration locale list passes an empty preference, so the resolver falls
        // back to the system locales.
        return AppLocaleResolver.resolve(
            listOfNotNull(if (locales.isEmpty) null else locales[0]),
            AppLocaleResolver.systemLocales()
        )
    }

    /**
     * Pure, injectable core of [formatIsoToCustom]/[formatFileNameTimestampToCustom].
     * Day bucketing via calendar-day difference, device local time-of-day
     * (SimpleDateFormat default timezone).
     */
    internal fun formatCustomDate(
        date: Date,
        locale: Locale,
        todayLabel: String,
        now: Date = Date(),
        labelGlue: String = DEFAULT_LABEL_GLUE
    ): String {
        val dateCal = Calendar.getInstance().apply { time = date }
        val nowCal = Calendar.getInstance().apply { time = now }
        // The year check comes before the day buckets, so on 2 January a date from 30 December
        // shows its full date rather than a weekday.
        val isDifferentYear = dateCal.get(Calendar.YEAR) != nowCal.get(Calendar.YEAR)
        val datePart = if (isDifferentYear) {
            LocalizedDateTemplates.format(date, "yMMMd", locale)
        } else {
            formatMonthDay(date, locale)
        }
        // Time is always 24-hour here regardless of locale, unlike localizedShortTime in the
        // session format.
        val datePartWithTime = "$datePart ${sharedSdf("HH:mm", locale, TimeZone.getDefault()).format(date)}"
        val dayDiff = daysBetween(date, now)
        return when {
            isDifferentYear -> datePartWithTime
            dayDiff == 0 -> String.format(locale, labelGlue, todayLabel, datePartWithTime)
            // Values 1 to 6 mean the past six days. A future date gives a negative difference and
            // falls to the plain month-day form.
            dayDiff in 1..6 -> {
                // Within the past week: weekday, month-day and time
                LocalizedDateTemplates.format(date, "MMMEd", locale) + " " +
                        sharedSdf("HH:mm", locale, TimeZone.getDefault()).format(date)
            }
            else -> datePartWithTime
        }
    }

    /**
     * Calendar-day difference between [target] and [now] in the DEVICE timezone.
     */
    internal fun daysBetween(target: Date, now: Date): Int {
        val zone = ZoneId.systemDefault()
        val dateDay = target.toInstant().atZone(zone).toLocalDate()
        val nowDay = now.toInstant().atZone(zone).toLocalDate()
        // The difference is positive when target is before now. For example, target Mon and now
        // Wed gives 2.
        return ChronoUnit.DAYS.between(dateDay, nowDay).toInt()
    }
}
