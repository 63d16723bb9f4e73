/*
 * Turns a millisecond duration into a compact string, marking hours with h, minutes with one
 * apostrophe and seconds with two.
 */
package com.bravavio.aiows.android.common.utils

/**
 * 时间格式化工具类
 */
object DateTimeUtils {
    /**
     * 毫秒 → 时分秒
     */
    fun formatMilliseconds(milliseconds: Long): String {
        val totalSeconds = milliseconds / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        val result = StringBuilder()
        // Zero hours or minutes are left out but seconds are always appended, so 3725000 ms gives
        // 1h2'5'' and 65000 ms gives 1'5''.
        if (hours > 0) {
            result.append("${hours}h")
        }
        if (minutes > 0) {
            result.append("${minutes}'")
        }
        result.append("${seconds}''")
        return result.toString()
    }
}
