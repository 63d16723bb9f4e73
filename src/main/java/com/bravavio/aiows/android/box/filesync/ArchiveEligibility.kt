/*
 * Checks archive upload frames whose fields are separated by '&'. Both checks require exactly 11
 * fields with an empty first field, so a valid frame starts with '&'.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.cellular.ArchiveFileModeReply

internal object ArchiveEligibility {
    // 帧须恰好 11 个字段，且除第 5 个字段外各槽位均按固定值或数字格式校验。
    fun active(frame: String): Boolean {
        val fields = frame.split('&')
        return fields.size == 11 &&
            fields.take(3) == listOf("", "UPLOAD", "STATE") &&
            fields[3] in setOf("whole", "legacy") &&
            fields[4] == "0" &&
            fields[6] == "0" &&
            fields[7] == "0" &&
            fields[8] == "1" &&
            fields[9] == "0" &&
            fields[10].toUIntOrNull() != null
    }

    // 返回帧中正在传输的文件名；offset 为 0 或已达到大小时返回 null。
    fun transferringFile(frame: String): String? {
        val fields = frame.split('&')
        if (fields.size != 11 ||
            fields.take(3) != listOf("", "UPLOAD", "FILE") ||
            !ArchiveFileModeReply.eligibleName(fields[3])
        ) {
            return null
        }
        val offset = fields[4].toUIntOrNull() ?: return null
        val size = fields[5].toUIntOrNull() ?: return null
        // For example, offset 0, or offset 500 with size 500, gives null, while offset 200 with
        // size 500 returns the name; fields 6 and 7 are never checked here.
        if (fields[8] != "0" || fields[9] != "0" || offset <= 0u || offset >= size) return null
        return fields[3]
    }
}
