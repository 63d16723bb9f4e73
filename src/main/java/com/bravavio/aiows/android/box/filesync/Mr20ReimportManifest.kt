/*
 * Rebuilds a session request's segments from the files actually received, marking each uploaded,
 * not_imported or missing, and returns null when the inputs can't be reconciled.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest

object Mr20ReimportManifest {
    data class Received(val size: Long, val durationSeconds: Int)

    fun fromReceived(
        source: RecordingSessionRequest,
        received: Map<String, Received>,
        selectedKeys: Set<String> = received.keys,
        excludedAsrKeys: Set<String> = emptySet(),
    ): RecordingSessionRequest? {
        /**
         * Null if nothing was received or any received key matches no segment, e.g. received {a/1}
         * against segments [a/2].
         */
        if (received.isEmpty() || received.keys.any { key -> source.segments.none { it.deviceFileKey == key } }) return null
        val segments = source.segments.map { segment ->
            if (segment.deviceFileKey in excludedAsrKeys)
                return@map segment.copy(state = "not_imported", missingReason = null)
            val fresh = received[segment.deviceFileKey]
            when {
                fresh != null -> {
                    // A non-positive size or negative duration aborts the whole manifest with
                    // null, not just this segment.
                    if (fresh.size <= 0L || fresh.durationSeconds < 0) return null
                    segment.copy(durationSec = fresh.durationSeconds, fileSize = fresh.size, state = "uploaded", missingReason = null)
                }
                // Unselected segments become not_imported unless already missing; selected but
                // unreceived ones and missing ones end up missing with reason import_incomplete.
                segment.deviceFileKey !in selectedKeys && segment.state != "missing" -> segment.copy(state = "not_imported", missingReason = null)
                else -> segment.copy(state = "missing", missingReason = "import_incomplete")
            }
        }
        /**
         * The request holds no instance locator: each reimport's comes from the server's receipt.
         */
        return source.copy(segments = segments)
    }
}
