/*
 * Turns an ISO-8601 timestamp into a short past-relative label, or into a month-day date when the
 * time is in the future or at least seven days old. format parses the string through
 * MeetingTimeCodec, subtracts the result from nowMillis, and uses bucketOf to pick the wording.
 * The counts are then recomputed with the same integer division for the plural lookup. Blank or
 * unparseable input yields an empty string, so callers can show the result directly.
 */
package com.bravavio.aiows.android.memory.view

import android.content.Context
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.utils.LocalizedDateTemplates
import com.bravavio.aiows.android.common.utils.MeetingTimeCodec
import java.util.Date

/**
 * 把"过去"时间渲染成相对语气（"刚才 / N 分钟前 / N 小时前 / N 天前"），超过 7 天改月-日。
 *
 * 数字文案走 strings.xml `<plurals>`。
 *
 * 解析：
 *   - 入参是 ISO 8601 字符串（如 `2026-06-13T17:30:00Z`）；解析失败返空串。
 *   - 7 天以外或未来时间直接走 [LocalizedDateTemplates.format]（模板 `Md`）。
 */
object RelativeTimeFormatter {

    /**
     * All units are milliseconds, and every bucket calculation divides the delta by these
     * constants, rounding down.
     */
    private const val MIN_MILLIS = 60L * 1000L
    private const val HOUR_MILLIS = 60L * MIN_MILLIS
    private const val DAY_MILLIS = 24L * HOUR_MILLIS

    /** 把 ISO 8601 时间转成 epoch 毫秒；解析失败返回 null。 */
    fun parseIsoToMillis(iso: String?): Long? = MeetingTimeCodec.isoToMillis(iso)

    /**
     * 把 ISO 8601 时间转成相对语气文案。
     *
     * @param nowMillis 可注入用于测试，默认取 System.currentTimeMillis()。
     * @return 文案；入参为空白或解析失败时返空串；nowMillis-ts 为负数（未来）时返绝对日期。
     */
    fun format(
        context: Context,
        iso: String?,
        nowMillis: Long = System.currentTimeMillis(),
    ): String {
        if (iso.isNullOrBlank()) return ""
        val target = parse(iso) ?: return ""
        // A positive delta means the time is in the past. For example, 90 minutes before now gives
        // 5,400,000 ms, which falls in Hours and shows 1 hour.
        val deltaMillis = nowMillis - target.time
        // Only the bucket's type is used; its count field is ignored, and n is recomputed below
        // with the same division.
        return when (bucketOf(deltaMillis)) {
            Bucket.JustNow -> context.getString(R.string.relative_time_just_now)
            is Bucket.Minutes -> {
                // Integer division rounds down, so 119 seconds gives 1 minute, not 2.
                val n = (deltaMillis / MIN_MILLIS).toInt()
                AppLocaleResolver.quantityString(
                    context,
                    R.plurals.relative_time_minutes_ago,
                    n,
                    n,
                )
            }
            is Bucket.Hours -> {
                val n = (deltaMillis / HOUR_MILLIS).toInt()
                AppLocaleResolver.quantityString(
                    context,
                    R.plurals.relative_time_hours_ago,
                    n,
                    n,
                )
            }
            is Bucket.Days -> {
                // The largest value here is 6, since 7 days or more goes to Absolute.
                val n = (deltaMillis / DAY_MILLIS).toInt()
                AppLocaleResolver.quantityString(
                    context,
                    R.plurals.relative_time_days_ago,
                    n,
                    n,
                )
            }
            Bucket.Absolute -> {
                // The Md template is formatted with the app's effective locale rather than the
                // system default.
                LocalizedDateTemplates.format(
                    target,
                    "Md",
                    AppLocaleResolver.effectiveLocale(),
                )
            }
        }
    }

    /**
     * 把 deltaMillis 落到相对语气桶。负数（未来）返 Absolute，纯函数便于单测。
     *
     * 桶边界设计：
     *   [0, 60s) → JustNow
     *   [60s, 60min) → Minutes(N)
     *   [60min, 24h) → Hours(N)
     *   [24h, 7d) → Days(N)
     *   [7d, +inf) → Absolute（走绝对日期）
     */
    internal fun bucketOf(deltaMillis: Long): Bucket = when {
        // A future timestamp gets an absolute date instead of a negative count.
        deltaMillis < 0L -> Bucket.Absolute
        deltaMillis < MIN_MILLIS -> Bucket.JustNow
        deltaMillis < HOUR_MILLIS -> Bucket.Minutes((deltaMillis / MIN_MILLIS).toInt())
        deltaMillis < DAY_MILLIS -> Bucket.Hours((deltaMillis / HOUR_MILLIS).toInt())
        // Exactly 7 days (604,800,000 ms) is not below this bound, so it falls through to
        // Absolute.
        deltaMillis < 7L * DAY_MILLIS -> Bucket.Days((deltaMillis / DAY_MILLIS).toInt())
        else -> Bucket.Absolute
    }

    /** 经 [MeetingTimeCodec] 解析 ISO-8601 时间；解析失败返回 null。 */
    private fun parse(iso8601: String): Date? {
        val millis = MeetingTimeCodec.isoToMillis(iso8601)
        return millis?.let { Date(it) }
    }

    /**
     * The data classes give value equality, so Minutes(5) equals any other Minutes(5) when results
     * are compared.
     */
    internal sealed interface Bucket {
        data object JustNow : Bucket
        data class Minutes(val count: Int) : Bucket
        data class Hours(val count: Int) : Bucket
        data class Days(val count: Int) : Bucket
        data object Absolute : Bucket
    }
}
