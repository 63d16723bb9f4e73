package com.bravavio.aiows.android.common.utils

import com.google.gson.JsonElement
import java.time.DateTimeException
import java.time.OffsetDateTime

/**
 * 会议时间解码：把 epoch 数字或 ISO 日期时间串统一归一成 epoch ms。
 * 解析失败返回 null（不抛），由调用方决定降级。
 */
object MeetingTimeCodec {

    /** ISO 日期时间串（带 offset，如 `2026-06-13T02:00:00+08:00`）→ epoch ms；失败返回 null。 */
    fun isoToMillis(iso: String?): Long? {
        val s = iso?.trim()
        if (s.isNullOrEmpty()) return null
        return try {
            // Only ISO strings with an offset are accepted. A local time such as
            // "2026-06-13T02:00:00" throws and returns null.
            OffsetDateTime.parse(s).toInstant().toEpochMilli()
        } catch (_: DateTimeException) {
            // 格式不合法
            null
        } catch (_: ArithmeticException) {
            // 毫秒值溢出
            null
        }
    }

    /**
     * 把 JSON 原始值归一成 epoch ms：十进制整数串直接视为 epoch 毫秒，否则按 ISO 日期时间串解析。
     */
    fun toEpochMillis(raw: String?): Long? {
        val s = raw?.trim() ?: return null
        if (s.isEmpty()) return null
        // 数字 epoch：十进制整数（含负号）视为 epoch 毫秒原值。
        s.toLongOrNull()?.let { return it }
        // ISO 日期时间串（带 offset）。
        return isoToMillis(s)
    }

    fun toEpochMillis(element: JsonElement?): Long? {
        // Objects and arrays are rejected here, because asString would throw on them.
        if (element == null || element.isJsonNull || !element.isJsonPrimitive) return null
        val p = element.asJsonPrimitive ?: return null
        return toEpochMillis(p.asString)
    }
}
