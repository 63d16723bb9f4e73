/*
 * Keeps the server's raw quota reset timestamp in shared preferences and renders it as a localized
 * month-day string for quota-exhausted messages. remember stores a new value and
 * clearForAccountSwitch removes it, and both reset the in-memory cache. formatted reads the stored
 * value through a one-entry cache keyed by language tag, and format does the parsing and
 * rendering. The four message helpers call formatted and use the dated string resource when a date
 * is present, otherwise the undated one.
 */
package com.bravavio.aiows.android.common.quota

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.utils.LocalizedDateTemplates
import java.time.OffsetDateTime
import java.util.Date

/**
 * 额度重置日期的本地缓存 + 本地化格式化。
 *
 * 缓存直接存服务端返回的原始 ISO `reset_at`（[KEY_RESET_AT]），读取时解析成绝对瞬时，
 * 再交给 [LocalizedDateTemplates] 按当前语言渲染（日期模板 `MMMd`）。
 *
 * 缺失 / 解析失败时返回 null，各文案助手退回对应的**无日期**资源，绝不抛错。
 */
object QuotaResetDate {

    private const val TAG = "QuotaResetDate"
    private const val PREFS = "quota_reset_date"
    private const val KEY_RESET_AT = "reset_at_iso_v1"

    /** 内存缓存（语言标签 → 格式化结果）：避免每次取用都读 SP；语言切换时语言标签变化自然失效。 */
    @Volatile private var cache: Pair<String, String?>? = null

    /**
     * 写入服务端返回的 `reset_at`（原始 ISO），读取点再现算渲染。
     * blank/null 直接忽略（保留先前日期）。
     */
    @Synchronized
    fun remember(context: Context, rawIso: String?) {
        if (rawIso.isNullOrBlank()) return
        // Dropping the cache means the next formatted call reads the new value. apply updates the
        // in-memory preferences at once, so that read sees it even before the disk write finishes.
        cache = null // 强制下次 formatted() 重读
        try {
            prefs(context).edit().putString(KEY_RESET_AT, rawIso).apply()
        } catch (t: Throwable) {
            Log.w(TAG, "重置日缓存写入失败", t)
        }
    }

    /**
     * 清空缓存的重置日（账户切换时调用）。
     *
     * 用 `commit()` 同步写盘，返回时清除已落盘。
     */
    @Synchronized
    fun clearForAccountSwitch(context: Context) {
        cache = null
        try {
            // remove followed by commit writes synchronously, so the old date cannot come back for
            // the next account.
            prefs(context).edit().remove(KEY_RESET_AT).commit()
        } catch (t: Throwable) {
            Log.w(TAG, "重置日缓存清除失败", t)
        }
    }

    /**
     * 当前应显示的格式化重置日，读取失败/缺失返回 null（调用方退回无日期资源）。
     * 已按语言标签缓存，仅语言切换时重算。
     */
    @Synchronized
    fun formatted(context: Context): String? {
        val lang = AppLocaleResolver.effectiveLocale().toLanguageTag()
        // A cached null also counts as a hit. A missing date is therefore not re-read until
        // remember, a clear, or a language change resets the cache.
        cache?.let { if (it.first == lang) return it.second }
        // Any failure while reading preferences becomes null, which leads to the undated message
        // instead of an exception.
        val raw = runCatching { prefs(context).getString(KEY_RESET_AT, null) }.getOrNull()
        val out = format(context, raw)
        // Only one language is cached at a time. Switching back and forth between languages
        // re-reads and re-formats on each switch.
        cache = lang to out
        return out
    }

    /**
     * 把服务端原始 ISO 解析成瞬时（[OffsetDateTime.parse] → `Instant`），再按
     * [AppLocaleResolver.effectiveLocale] 以模板 `MMMd` 交 [LocalizedDateTemplates] 渲染成本地化日期。
     * 解析失败/空返回 null。
     */
    fun format(context: Context, rawIso: String?): String? {
        if (rawIso.isNullOrBlank()) return null
        return runCatching {
            // The string must include an offset such as "Z" or "+08:00". A value without one makes
            // parse throw, and runCatching turns that into null.
            val instant = OffsetDateTime.parse(rawIso).toInstant()
            LocalizedDateTemplates.format(
                Date(instant.toEpochMilli()),
                "MMMd",
                AppLocaleResolver.effectiveLocale(),
            )
        }.getOrNull()
    }

    /** 转写额度耗尽文案：有重置日 → `R.string.quota_transcription_exhausted_desc_dated`，否则无日期版。 */
    fun transcriptionExhausted(context: Context): String {
        val date = formatted(context)
        // The formatted date fills the dated resource's format argument.
        return if (date != null) context.getString(R.string.quota_transcription_exhausted_desc_dated, date)
        else context.getString(R.string.quota_transcription_exhausted_desc)
    }

    /** 重试仍命中额度：有重置日 → `R.string.quota_retry_still_exhausted_dated`，否则无日期版。 */
    fun retryStillExhausted(context: Context): String {
        val date = formatted(context)
        return if (date != null) context.getString(R.string.quota_retry_still_exhausted_dated, date)
        else context.getString(R.string.quota_retry_still_exhausted)
    }

    /** AI 聊天额度耗尽：有重置日 → `R.string.quota_chat_exhausted_guide_dated`，否则无日期版。 */
    fun aiChatExhausted(context: Context): String {
        val date = formatted(context)
        return if (date != null) context.getString(R.string.quota_chat_exhausted_guide_dated, date)
        else context.getString(R.string.quota_chat_exhausted_guide)
    }

    /** AI 经营分析额度耗尽：有重置日 → `R.string.ai_analysis_quota_exhausted_message_dated`，否则无日期版。 */
    fun aiAnalysisExhausted(context: Context): String {
        val date = formatted(context)
        return if (date != null) context.getString(R.string.ai_analysis_quota_exhausted_message_dated, date)
        else context.getString(R.string.ai_analysis_quota_exhausted_message)
    }

    /**
     * Using applicationContext means any Context passed in reaches the same preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
