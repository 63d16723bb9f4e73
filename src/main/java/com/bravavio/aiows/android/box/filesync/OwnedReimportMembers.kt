/*
 * Keeps the segment lists of owned-device reimport requests consistent. Two requests match when
 * both are owned_device with the same non-blank locator, the same MAC (ignoring case), the same
 * session key and the same scope. Segments from matching requests are pooled, deduplicated by file
 * key and ordered by sequence.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionSegment

object OwnedReimportMembers
{
    fun sameSource(
        first: RecordingSessionRequest,
        second: RecordingSessionRequest
    ): Boolean = first.sourceReference == "owned_device" &&
        second.sourceReference == "owned_device" &&
        !first.sourceLocator.isNullOrBlank() &&
        first.sourceLocator == second.sourceLocator &&
        first.deviceMac.equals(second.deviceMac, ignoreCase = true) &&
        first.sessionKey == second.sessionKey &&
        (first.reimportScope ?: "whole_session") ==
        (second.reimportScope ?: "whole_session")

    fun merge(
        source: RecordingSessionRequest,
        frames: List<RecordingSessionRequest>
    ): RecordingSessionRequest
    {
        if (source.sourceReference != "owned_device" ||
            source.reimportScope == "legacy_file"
        ) return source
        return source.copy(
            segments = (
                source.segments + frames.filter {
                    sameSource(source, it)
                }.flatMap { it.segments }
                ).associateBy { it.deviceFileKey }.values
                .sortedBy { it.sequence }.also {
                    // Throws IllegalStateException if two different keys end up with the same
                    // sequence number.
                    check(
                        it.map { seg ->
                            seg.sequence
                        }.distinct().size == it.size
                    )
                }
        )
    }

    fun adding(
        source: RecordingSessionRequest,
        key: String
    ): RecordingSessionRequest? {
        // The key is read as mac/filename, and the part after the last slash must parse as a
        // session file matching this session key.
        val parsed = Mr20SessionFile.parse(
            key.substringAfterLast('/')
        ) ?: return null
        if (!source.deviceMac.equals(key.substringBefore('/'), true) ||
            parsed.sessionKey != source.sessionKey
        ) return null
        // A key that is already present returns the source unchanged rather than null.
        if (source.segments.any {
                it.deviceFileKey == key
            }
        ) return source
        // Legacy-file scope, or a sequence already used by another key, gives null. Otherwise a
        // missing, not_received placeholder with zero counts is appended and the list is resorted.
        return if (source.reimportScope == "legacy_file") null
        else if (source.segments.any { it.sequence == parsed.sequence }) null
        else source.copy(
            segments = (
                source.segments + RecordingSessionSegment(
                    parsed.sequence,
                    key,
                    "${key.substringAfterLast('/')}.mp3",
                    0,
                    0L,
                    "missing",
                    "not_received"
                )
                ).sortedBy { it.sequence }
        )
    }
}
