/*
 * Repairs or assembles a recording-session request for upload. receivedSubmission applies per-file
 * receipts to an existing request: files that received zero bytes become missing, and the others
 * take the received size. build checks a fresh segment list against the RTC data and the device
 * MAC before wrapping it. Both return null rather than a partial request when any check fails.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRtc
import com.bravavio.aiows.android.common.network.bean.RecordingSessionSegment
import java.time.ZoneId

/**
 * Builds and validates the contiguous session manifest from synced segments; segments may be
 * either "uploaded" or "missing", and at least one must be uploaded.
 */
object Mr20SessionManifest {
    fun receivedSubmission(
        source: RecordingSessionRequest,
        receipts: Map<String, Mr20PlayableLossAcceptance>,
    ): RecordingSessionRequest? {
        // Each receipt must match a segment that is still uploaded, so a receipt for an unknown or
        // missing file rejects the whole submission.
        if (
            receipts.keys.any { key ->
                source.segments.none { it.deviceFileKey == key && it.state == "uploaded" }
            }
        ) {
            return null
        }
        val byKey = receipts
        val repaired = source.segments.map { segment ->
            val receipt = byKey[segment.deviceFileKey] ?: return@map segment
            // Because map is inline, this return leaves receivedSubmission itself, so one invalid
            // or non-end-marker receipt voids every segment.
            if (!receipt.valid || !receipt.isEndMarkerCompletion) return null
            if (receipt.receivedBytes == 0L) {
                segment.copy(state = "missing", missingReason = "no_received_audio")
            } else {
                segment.copy(fileSize = receipt.receivedBytes)
            }
        }
        return source.copy(segments = repaired)
    }

    fun build(
        mac: String,
        rtc: RecordingSessionRtc,
        segments: List<RecordingSessionSegment>,
    ): RecordingSessionRequest? {
        if (segments.isEmpty() || segments.size > 64 || segments.all { it.state != "uploaded" }) return null
        // Sorting first lets the loop require sequence == index. Sequences 2,0,1 pass as 0,1,2,
        // while 0,2 fail at index 1, and duplicates fail too.
        val ordered = segments.sortedBy { it.sequence }
        val first = Mr20SessionFile.parse(ordered.first().fileName) ?: return null
        if (rtc.startRaw != first.rtc) return null
        if (rtc.timeQuality !in setOf("unknown", "confirmed")) return null
        if (
            rtc.timeQuality == "confirmed" &&
            runCatching { ZoneId.of(rtc.timeZone) }.isFailure
        ) {
            return null
        }
        ordered.forEachIndexed { index, segment ->
            val meta = Mr20SessionFile.parse(segment.fileName) ?: return null
            val keyParts = segment.deviceFileKey.split('/')
            // The device file key must split into exactly three parts, with the MAC first (in any
            // case) and the file name without .mp3 last.
            if (
                segment.sequence != index ||
                meta.sequence != index ||
                meta.sessionKey != first.sessionKey ||
                meta.grammar != first.grammar ||
                keyParts.size != 3 ||
                !keyParts[0].equals(mac, ignoreCase = true) ||
                keyParts[2] != segment.fileName.removeSuffix(".mp3") ||
                segment.durationSec < 0 ||
                segment.fileSize < 0 ||
                segment.state !in setOf("uploaded", "missing")
            ) return null
        }
        return RecordingSessionRequest(mac, first.sessionKey, rtc, ordered)
    }
}
