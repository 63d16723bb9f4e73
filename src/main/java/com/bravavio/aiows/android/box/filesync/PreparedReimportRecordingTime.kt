/*
 * Works out a confirmed recording time for a long-recording review entry only when the entry, its
 * stored session request and the prepared members all agree, and returns null otherwise. Any
 * exception thrown along the way also becomes null through runCatching. The checks run in order:
 * entry state, the parsed request, each segment's file name and key, the uploaded keys against the
 * entry's keys, and then one matching member per uploaded segment. The time comes from the
 * request's rtc only after every member shares one prepared hash.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.Gson
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionSegment
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewEntry

object PreparedReimportRecordingTime {
    data class Member(
        val owner: String,
        val key: String,
        val logicalRequest: String,
        val manifest: String?,
        val preparedHash: String?,
        val expectedHash: String?,
        val active: Boolean
    )

    fun resolve(
        entry: LongRecordingReviewEntry,
        current: LongRecordingReviewEntry?,
        members: List<Member>
    ): Long? = runCatching {
        /**
         * The entry must equal the current one, still be open, have reimport preparation tracked
         * and not yet have a card.
         */
        if (entry != current ||
            entry.discarded ||
            entry.retired ||
            entry.completed ||
            entry.reimportPreparationTracked != true ||
            entry.cardId != null
        ) return@runCatching null
        val gson = Gson()
        val request = gson.fromJson(entry.sessionRequestJson ?: return@runCatching null,
            RecordingSessionRequest::class.java)
        if (request.reimportRequestId.isNullOrBlank() ||
            request.sourceCardId.isNullOrBlank() ||
            request.recordingSource != 3 ||
            request.segments.isEmpty() ||
            request.segments.map { it.deviceFileKey }.distinct().size != request.segments.size
        ) return@runCatching null
        request.segments.forEach { segment ->
            val sourceName = Mr20SessionFile.parse(segment.fileName) ?: return@runCatching null
            // A valid key has three slash-separated parts: the device MAC, compared ignoring case,
            // a middle part, and the file name without ".mp3" (for example "mac/x/rec1" for
            // "rec1.mp3").
            val keyParts = segment.deviceFileKey.split('/')
            if (sourceName.sessionKey != request.sessionKey ||
                sourceName.rtc != request.rtc.startRaw ||
                keyParts.size != 3 ||
                !keyParts[0].equals(request.deviceMac, ignoreCase = true) ||
                keyParts[2] != segment.fileName.removeSuffix(".mp3") ||
                segment.state !in setOf("uploaded", "missing")
            ) return@runCatching null
        }
        val uploaded = request.segments.filter { it.state == "uploaded" }
        /**
         * Missing segments are allowed, but at least one must be uploaded. As sets, the uploaded
         * keys must equal the entry's keys, so order and repeats in the entry's list are ignored.
         */
        if (uploaded.isEmpty() ||
            uploaded.map { it.deviceFileKey }.toSet() != entry.deviceFileKeys.toSet()
        ) return@runCatching null
        // The manifest is the request with its sixth property cleared.
        val manifest = gson.toJson(
            request.copy(
                request.component1(),
                request.component2(),
                request.component3(),
                request.component4(),
                request.component5(),
                null
            )
        )
        val selected = uploaded.map { segment ->
            val owned = members.filter {
                it.owner == entry.owner &&
                    it.key == segment.deviceFileKey &&
                    it.logicalRequest == request.reimportRequestId
            }.singleOrNull() ?: return@runCatching null
            // A member that is inactive, built from another manifest, or has no valid 64-hex hash
            // matching the expected one is dropped here and caught by the size check below.
            if (owned.active &&
                owned.manifest == manifest &&
                owned.preparedHash?.matches(Regex("[0-9a-fA-F]{64}")) == true &&
                owned.preparedHash == owned.expectedHash
            ) owned else null
        }.mapNotNull { it }
        /**
         * For example, three uploaded segments need three kept members that all carry the same
         * prepared hash.
         */
        if (selected.size != uploaded.size ||
            selected.map { it.preparedHash }.distinct().size != 1
        ) return@runCatching null
        Mr20SessionFile.confirmedRecordingTime(request.rtc)
    }.getOrNull()
}
