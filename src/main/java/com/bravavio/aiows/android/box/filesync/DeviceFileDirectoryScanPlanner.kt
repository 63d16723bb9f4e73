/*
 * Decides which date-named device directories to scan and how far the saved cursor may move.
 * plan() keeps names shaped as eight digits or as dashed dates and sorts them by their compact
 * key. With no usable previous cursor it selects every one of them; otherwise it selects only
 * those at or after the cursor. resolveCursorAdvance() returns the last directory of the unbroken
 * run of fully completed directories, in date order.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * 目录扫描策略：
 * - 首次扫描：全量扫描
 * - 后续扫描：只扫上次记录的最新日期目录及之后目录
 */
object DeviceFileDirectoryScanPlanner {

    data class Plan(
        val dirsToScan: List<String>,
        val latestDateDir: String?,
        val incremental: Boolean,
    )

    fun plan(
        dirs: List<String>,
        previousLatestDir: String?,
    ): Plan {
        /**
         * A dashed name and a compact name for the same day are both kept here because their raw
         * names differ. Sorting the compact digit strings follows calendar order.
         */
        val parsed = dirs.mapNotNull { raw ->
            normalizeDateDir(raw)?.let { key -> DateDir(raw = raw, key = key) }
        }.distinctBy { it.raw }.sortedBy { it.key }

        /**
         * When no name looks like a date, every listed name is scanned once and no cursor is
         * reported.
         */
        if (parsed.isEmpty()) {
            return Plan(
                dirsToScan = dirs.distinct(),
                latestDateDir = null,
                incremental = false,
            )
        }

        val currentMax = parsed.last()
        val previous = normalizeDateDir(previousLatestDir)
        val selected = if (previous == null) {
            parsed.map { it.raw }
        } else {
            // The comparison includes the cursor's own directory, so that directory is scanned
            // again.
            val due = parsed.filter { it.key >= previous }
            // 异常场景兜底：至少保留最新目录
            (if (due.isEmpty()) listOf(currentMax) else due).map { it.raw }
        }

        /**
         * The incremental flag is true whenever a valid previous cursor exists, even when the
         * fallback picked only the newest directory.
         */
        return Plan(
            dirsToScan = selected,
            latestDateDir = currentMax.raw,
            incremental = previous != null,
        )
    }

    /**
     * 推进目录游标到“连续完成扫描”的最大日期目录。
     * - 枚举未完整：不推进，避免跳过部分结果。
     * - 枚举完整：按日期排序 scannedDirs，推进到 completeDirs 连续覆盖的前缀尾部。
     */
    fun resolveCursorAdvance(
        enumerationComplete: Boolean,
        completeDirs: Set<String>,
        scannedDirs: List<String>,
    ): String? {
        // An incomplete enumeration returns null, which means the cursor does not move.
        if (!enumerationComplete) return null

        val ordered = scannedDirs
            .mapNotNull { raw ->
                normalizeDateDir(raw)?.let { key -> DateDir(raw = raw, key = key) }
            }
            .distinctBy { it.raw }
            .sortedBy { it.key }

        var advanced: String? = null
        // For directories A, B and C in date order with A and C complete, the walk stops at B and
        // returns A. If the first directory is incomplete, the result is null.
        ordered.forEach { dir ->
            if (completeDirs.contains(dir.raw)) {
                advanced = dir.raw
            } else {
                return advanced
            }
        }
        return advanced
    }

    fun normalizeDateDir(dir: String?): String? {
        val raw = dir?.trim().orEmpty()
        return when {
            // The input is trimmed first. The patterns check only digit counts, not whether the
            // month or day is valid.
            raw.matches(dashedDateRegex) -> raw.replace("-", "")
            raw.matches(compactDateRegex) -> raw
            else -> null
        }
    }

    private data class DateDir(
        val raw: String,
        val key: String,
    )

    private val dashedDateRegex = Regex("\\d{4}-\\d{2}-\\d{2}")
    private val compactDateRegex = Regex("\\d{8}")
}
