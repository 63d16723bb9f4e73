/*
 * Gives each MR20 recording file whose name parses a part number and, when derivable, a start
 * time, keyed by directory and name without .mp3. Files are grouped by session key and grammar,
 * then walked in sequence order with a running sum of earlier durations.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.utils.DateFormatter

data class Mr20SegmentDisplay(
    val partNumber: Int,
    val epochMs: Long?,
    val showsPartNumber: Boolean = true
) {
    companion object {
        fun resolve(files: List<DeviceFileSyncManager.DeviceFile>):
                Map<String, Mr20SegmentDisplay> {
            val result = linkedMapOf<String, Mr20SegmentDisplay>()
            files.mapNotNull { file -> Mr20SessionFile.parse(file.fileName)?.let { file to it } }
                .groupBy { Pair(it.second.sessionKey, it.second.grammar) }
                .forEach { (_, members) ->
                    var trusted = members.map { it.second.sequence }.distinct().size == members.size
                    var cumulativeMs = 0L
                    // A segment's time is its file time shifted by the durations of the earlier segments,
                    // as long as sequences run without gaps and every earlier duration is known.
                    members.sortedBy { it.second.sequence }.forEachIndexed { index, (file, parsed) ->
                        val sequential = trusted && parsed.sequence == index
                        val parsedMs = DateFormatter.parseFileNameToEpochMs(file.fileName)
                        val fileBase = if (sequential && parsedMs != null) {
                            runCatching { Math.addExact(parsedMs, cumulativeMs) }.getOrNull()
                        } else {
                            null
                        }
                        val key = "${file.dir}/${file.fileName.removeSuffix(".mp3")}"
                        result[key] = Mr20SegmentDisplay(
                            parsed.sequence + 1,
                            fileBase,
                            members.size > 1 || parsed.sequence > 0
                        )
                        // A non-positive duration or a failed sum nulls all later times; durations
                        // 60 and 30 put the third segment at its name time plus 90000 ms.
                        trusted = sequential && file.duration > 0
                        runCatching {
                            Math.addExact(
                                cumulativeMs,
                                Math.multiplyExact(file.duration.toLong(), 1_000L)
                            )
                        }
                            .onSuccess { cumulativeMs = it }
                            .onFailure { trusted = false }
                    }
                }
            return result
        }
    }
}
