/*
 * Plans and checks per-day recording sync batches for one device. plan filters session-store
 * candidates down to closed sessions with a confirmed clock, a matching stopped file and uploads
 * that the selection covers. It groups them by device, MAC, date and time zone, then splits each
 * group into records of at most 2000 sessions, each with a new UUID batch id. matches checks a
 * server batch against a record's create request. noAudioCandidates, finishIntent and mayCreate
 * read a record's accepted, discarded, legacy-fallback and finish state to decide what to send
 * next.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatch
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchCreateRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchFinishRequest
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

object Mr20SyncBatchRules {
    /**
     * matches rejects any server member whose state is not in this set.
     */
    val memberStates = setOf(
        "awaiting_upload",
        "processing",
        "ready",
        "no_content",
        "failed",
        "upload_failed",
        "removed",
        "no_audio",
    )
    val batchStates = setOf(
        "open",
        "awaiting_uploads",
        "processing",
        "ready",
        "completed_with_failures",
        "cancelled",
        "expired",
    )

    fun plan(
        scope: Mr20SyncBatchScope,
        selectionId: String,
        deviceId: Int,
        deviceMac: String,
        candidates: List<Mr20SyncBatchCandidate>,
        nowMs: Long,
        nextId: () -> String = { UUID.randomUUID().toString() },
    ): List<Mr20SyncBatchRecord> {
        // Invalid arguments throw IllegalArgumentException, unlike bad candidates, which are
        // dropped silently.
        require(scope.owner.isNotBlank() && scope.target.isNotBlank() && selectionId.isNotBlank() && nowMs > 0L)
        // The MAC must be six colon-separated hex pairs in any letter case, since later MAC
        // comparisons ignore case.
        require(deviceId > 0 && deviceMac.matches(Regex("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")))
        // key: device id, upper-case MAC, local date, time zone id
        data class Eligible(
            val entry: Mr20SessionStore.Entry,
            val request: RecordingSessionRequest,
            val key: List<String>,
        )
        val eligible = candidates.mapNotNull { candidate ->
            val entry = candidate.entry
            val origin = entry.origin ?: return@mapNotNull null
            val request = entry.request ?: return@mapNotNull null
            val uploadedKeys = request.segments
                .filter { it.state == "uploaded" }
                .mapTo(linkedSetOf()) { it.deviceFileKey }
            // At least one selected key must be uploaded, and every uploaded key must be selected
            // or proven. For example, selected {a}, proven {b} and uploaded {a, b} passes, while
            // uploaded {b} alone fails the intersect check.
            val selectedAndProven = candidate.selectedFileKeys + candidate.provenUploadedFileKeys
            if (entry.owner != scope.owner ||
                origin.environment != scope.target ||
                origin.deviceId != deviceId ||
                !entry.mac.equals(deviceMac, ignoreCase = true) ||
                entry.legacy ||
                entry.result != null ||
                entry.errorCode != null ||
                entry.stoppedFile == null ||
                entry.stoppedAt == null ||
                request.rtc.timeQuality != "confirmed" ||
                request.rtc.timeZone.isNullOrBlank() ||
                request.sessionKey != entry.sessionKey ||
                !request.deviceMac.equals(entry.mac, ignoreCase = true) ||
                request.segments.isEmpty() ||
                candidate.selectedFileKeys.intersect(uploadedKeys).isEmpty() ||
                !selectedAndProven.containsAll(uploadedKeys)
            ) return@mapNotNull null
            // ZoneId.of throws on an unknown zone id, and runCatching turns that into a skipped
            // candidate.
            val zone = runCatching { ZoneId.of(request.rtc.timeZone!!) }.getOrNull() ?: return@mapNotNull null
            val stopped = Mr20SessionFile.parse(entry.stoppedFile) ?: return@mapNotNull null
            if (stopped.sessionKey != request.sessionKey ||
                stopped.rtc != request.rtc.startRaw
            ) return@mapNotNull null
            // The stopped file's rtc must equal the request's startRaw, and its first ten
            // characters must parse as an ISO local date.
            val date = runCatching { LocalDate.parse(stopped.rtc.take(10)) }.getOrNull() ?: return@mapNotNull null
            Eligible(
                entry,
                request,
                listOf(origin.deviceId.toString(), entry.mac.uppercase(Locale.ROOT), date.toString(), zone.id),
            )
        }
        val keys = eligible.map { it.entry.mac.uppercase(Locale.ROOT) to it.request.sessionKey }
        // The same MAC and session key appearing twice among eligible entries throws, so a session
        // can land in only one batch.
        require(keys.distinct().size == keys.size)
        // Groups are sorted by their joined key, and sessions by session key, so record order and
        // the order of nextId calls are deterministic. chunked(2000) splits 4500 sessions into
        // 2000, 2000 and 500.
        return eligible.groupBy { it.key }
            .toSortedMap(compareBy<List<String>> { it.joinToString("|") })
            .flatMap { (key, group) -> group.sortedBy { it.request.sessionKey }.chunked(2000).map { chunk ->
                val manifests = chunk.associate { it.request.sessionKey to it.request }
                val batchId = nextId()
                // nextId must return a UUID in canonical lower-case form. An upper-case id fails
                // here because UUID.toString prints lower case.
                require(UUID.fromString(batchId).toString() == batchId)
                Mr20SyncBatchRecord(
                    Mr20SyncBatchSource(
                        scope = scope,
                        deviceId = key[0].toInt(),
                        selectionId = selectionId,
                        request = RecordingSyncBatchCreateRequest(
                            batchId = batchId,
                            deviceMac = key[1],
                            date = key[2],
                            timeZone = key[3],
                            sessionKeys = manifests.keys.toList(),
                        ),
                        manifests = manifests,
                    ),
                    createdAtMs = nowMs,
                )
            } }
            .also { records -> require(records.map { it.source.request.batchId }.distinct().size == records.size) }
    }

    /**
     * Any exception thrown while comparing yields false. Equal size, equal sets and distinct
     * remote keys together require exactly one member per requested session. A rejected creation
     * passes only when the batch is cancelled and unsealed.
     */
    fun matches(source: Mr20SyncBatchSource, remote: RecordingSyncBatch): Boolean {
        val request = source.request
        return runCatching {
            remote.batchId == request.batchId &&
                remote.deviceMac.equals(request.deviceMac, ignoreCase = true) &&
                remote.date == request.date &&
                remote.timeZone == request.timeZone &&
                remote.coverage == "declared_members_only" &&
                remote.members.size == request.sessionKeys.size &&
                remote.members.map { it.sessionKey }.toSet() == request.sessionKeys.toSet() &&
                remote.members.map { it.sessionKey }.distinct().size == remote.members.size &&
                remote.members.all { member ->
                    (member.state in memberStates && (member.state != "no_audio" || member.cardId == null))
                } &&
                remote.state in batchStates && remote.sealed != null &&
                remote.noAudioSessionKeys?.let { keys -> keys.distinct().size == keys.size && keys.all(request.sessionKeys::contains) } != false &&
                remote.counts.values.all { it >= 0 } &&
                (remote.creationRejected != true || (remote.state == "cancelled" && remote.sealed == false))
        }.getOrDefault(false)
    }

    /**
     * awaiting_upload and upload_failed are the member states not treated as accepted.
     */
    fun acceptedMember(state: String) =
        state in setOf("processing", "ready", "failed", "no_content", "removed", "no_audio")

    /**
     * Returns no keys when the task is for another device type, selection or MAC. A file key
     * matched by more than one task file gives null from singleOrNull, so that session is not a
     * candidate.
     */
    fun noAudioCandidates(record: Mr20SyncBatchRecord, task: ImportTask): Set<String> {
        if (task.deviceType != DeviceType.MR20 ||
            task.taskId != record.source.selectionId ||
            !task.deviceMac.equals(record.source.request.deviceMac, ignoreCase = true)
        ) return emptySet()
        return record.source.manifests.filter { (sessionKey, request) ->
            val uploaded = request.segments.filter { it.state == "uploaded" }
            sessionKey !in record.accepted &&
                sessionKey !in record.discarded &&
                sessionKey !in record.legacyFallback &&
                uploaded.isNotEmpty() &&
                uploaded.size == request.segments.size &&
                uploaded.all { segment ->
                    val fileResult = task.files.singleOrNull { it.key(task.deviceMac) == segment.deviceFileKey }
                    fileResult?.state == ImportFileState.DONE &&
                        fileResult.acceptedLoss?.let { loss ->
                            loss.valid && loss.isEndMarkerCompletion && loss.receivedBytes == 0L
                        } == true
                }
        }.keys
    }

    fun finishIntent(record: Mr20SyncBatchRecord): RecordingSyncBatchFinishRequest? {
        // A stored finish request is returned unchanged, so repeated calls give the same intent.
        record.finish?.let { return it }
        val keys = record.source.request.sessionKeys.toSet()
        // Any legacy fallback cancels the whole batch. An empty key set also cancels, because
        // containsAll is then true.
        if (record.legacyFallback.isNotEmpty() || record.discarded.containsAll(keys)) {
            return RecordingSyncBatchFinishRequest(cancel = true)
        } else {
            val server = record.server?.members.orEmpty()
                .filter { acceptedMember(it.state) }.mapTo(linkedSetOf()) { it.sessionKey }
            val noAudio = (record.noAudioSessionKeys.orEmpty() - record.discarded)
            val owned = server + record.accepted.keys + record.discarded
            // Null means some session is not yet owned or marked no-audio, so finishing must wait.
            // For example, with keys {a, b, c}, server-accepted {a}, discarded {b} and no-audio
            // {c}, the result is failed [b] and no-audio [c].
            if (!(owned + noAudio).containsAll(keys)) return null
            return RecordingSyncBatchFinishRequest(
                failedSessionKeys = (record.discarded - server - record.accepted.keys).sorted().takeIf { it.isNotEmpty() },
                noAudioSessionKeys = noAudio.sorted().takeIf { it.isNotEmpty() },
            )
        }
    }

    /**
     * Once the create request has been sent, creation stays allowed unless the record was
     * partitioned before creating. Before that, it is allowed only when no cancel is planned,
     * there is no legacy fallback and not every session is discarded.
     */
    fun mayCreate(record: Mr20SyncBatchRecord) = record.partitionedBeforeCreate != true && (
        record.createSent || (
            record.finish?.cancel != true &&
                record.legacyFallback.isEmpty() &&
                !record.discarded.containsAll(record.source.request.sessionKeys)
            )
        )
}
