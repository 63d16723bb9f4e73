/*
 * Decides whether a route proof for one member of a sync batch can be withdrawn, must wait, or
 * should be dropped. decide first checks the proof against the source batch request through
 * identityMatches. It then checks a freshly fetched batch and that member's state, and finally the
 * freshly read physical device-file state. Fingerprints are SHA-256 hex digests of the Gson JSON
 * of a request with a version prefix, so a proof matches only a source whose serialized request is
 * identical.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.Gson
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatch
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchCreateRequest
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

object Mr20SyncBatchRouteGuard {
    /**
     * WAIT means evidence is missing or not yet conclusive. The DROP outcomes mean the proof no
     * longer applies, either because identity or physical state disagrees or because the member is
     * already accepted.
     */
    enum class Decision {
        WAIT,
        DROP_STALE,
        DROP_ACCEPTED,
        WITHDRAW_THIS_DECLARATION,
    }

    private val gson = Gson()
    /**
     * Remote statuses that count as the device file being held by a card; any other status makes
     * decide wait.
     */
    private val occupiedStates = setOf(
        DeviceFileRemoteStatus.IMPORTED,
        DeviceFileRemoteStatus.PROCESSING,
        DeviceFileRemoteStatus.FAILED,
    )
    private val adoptionRoutes = setOf("preflight_already_imported", "session_existing_card")

    fun isProductionAdoptionRoute(route: String?): Boolean = route in adoptionRoutes

    fun fingerprint(request: RecordingSessionRequest): String = "gson-session-v1:" +
        sha256(gson.toJson(request))

    fun batchFingerprint(request: RecordingSyncBatchCreateRequest): String = "gson-batch-v1:" +
        sha256(gson.toJson(request))

    fun decide(
        source: Mr20SyncBatchSource,
        proof: Mr20SyncBatchRouteProof?,
        freshOriginalBatch: RecordingSyncBatch?,
        freshPhysicalState: Mr20SyncBatchRoutePhysicalState? = null,
    ): Decision {
        // Checks run in order. A missing proof waits before identity is validated, and an identity
        // mismatch drops the proof before any fresh batch is consulted.
        if (proof == null) return Decision.WAIT
        if (!identityMatches(source, proof)) return Decision.DROP_STALE
        if (freshOriginalBatch == null) return Decision.WAIT
        if (!Mr20SyncBatchRules.matches(source, freshOriginalBatch)) return Decision.WAIT
        // singleOrNull also returns null when the session key appears twice, so duplicate members
        // wait rather than one being picked.
        val member = freshOriginalBatch.members.singleOrNull { it.sessionKey == proof.sessionKey }
            ?: return Decision.WAIT
        if (Mr20SyncBatchRules.acceptedMember(member.state)) return Decision.DROP_ACCEPTED
        if (member.state != "awaiting_upload") return Decision.WAIT
        if (proof.adoptedAtMs <= 0L || proof.adoptedCardId.isNullOrBlank() || proof.objectKey.isNullOrBlank()) {
            return Decision.WAIT
        }
        // Either a recorded segment_already_imported rejection or a finalized production adoption
        // route, each with a positive timestamp, is enough to go on; a null timestamp counts as 0
        // and fails.
        val occupancyRejected = proof.occupancyRejectionCode == "segment_already_imported" &&
            (proof.occupancyRejectionAtMs ?: 0) > 0L
        val routeFinalized = isProductionAdoptionRoute(proof.adoptionRoute) &&
            (proof.perFileRouteFinalizedAtMs ?: 0) > 0L
        if (!occupancyRejected && !routeFinalized) return Decision.WAIT
        val physical = freshPhysicalState ?: return Decision.WAIT
        if (physical.deviceFileKey.isBlank()) return Decision.WAIT
        // A blank physical key only waits, but a non-blank key for a different file drops the
        // proof.
        if (physical.deviceFileKey != proof.deviceFileKey) return Decision.DROP_STALE
        val state = physical.state
        if (state.status !in occupiedStates || state.cardId.isNullOrBlank() || state.objectKey.isNullOrBlank()) {
            return Decision.WAIT
        }
        // Withdrawal needs the file's remote card and object key to both equal the adopted ones;
        // any other holder makes the proof stale.
        return if (state.cardId == proof.adoptedCardId && state.objectKey == proof.objectKey) {
            Decision.WITHDRAW_THIS_DECLARATION
        } else {
            Decision.DROP_STALE
        }
    }

    // Any exception while validating (bad UUID, date or zone) counts as a mismatch.
    private fun identityMatches(source: Mr20SyncBatchSource, proof: Mr20SyncBatchRouteProof): Boolean = runCatching {
        val request = source.request
        val keys = request.sessionKeys
        // Round-tripping through UUID accepts only the canonical lowercase form, so for example an
        // uppercase batch id fails.
        UUID.fromString(request.batchId).toString() == request.batchId &&
            request.deviceMac.matches(Regex("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")) &&
            run {
                // Only parsed so that an invalid date or zone throws.
                LocalDate.parse(request.date)
                ZoneId.of(request.timeZone)
                true
            } &&
            source.scope == proof.scope &&
            source.scope.owner.isNotBlank() &&
            source.scope.target.isNotBlank() &&
            source.deviceId > 0 &&
            source.selectionId.isNotBlank() &&
            source.selectionId == proof.selectionId &&
            request.batchId == proof.batchId &&
            batchFingerprint(request) == proof.batchRequestFingerprint &&
            keys.size in 1..2000 &&
            keys == keys.distinct().sorted() &&
            source.manifests.keys == keys.toSet() &&
            proof.sessionKey in keys &&
            source.manifests.all { (key, manifest) ->
                manifest.sessionKey == key &&
                    manifest.recordingSource == 3 &&
                    manifest.segments.isNotEmpty() &&
                    manifest.deviceMac.equals(request.deviceMac, true) &&
                    manifest.rtc.timeQuality == "confirmed" &&
                    manifest.rtc.timeZone == request.timeZone &&
                    manifest.rtc.startRaw.take(10) == request.date &&
                    key.startsWith(request.date)
            } &&
            fingerprint(source.manifests.getValue(proof.sessionKey)) == proof.requestFingerprint &&
            source.manifests.getValue(proof.sessionKey).segments.singleOrNull {
                // Exactly one uploaded segment in the proof's session must carry the proof's
                // device file key.
                it.state == "uploaded" && it.deviceFileKey == proof.deviceFileKey
            }?.let { segment ->
                Mr20SessionFile.parse(segment.fileName)?.let { file ->
                    val pathParts = segment.deviceFileKey.split('/')
                    // The key must split into mac/date/name, with the last part equal to the
                    // segment file name minus .mp3. The parsed file must also agree on session
                    // key, RTC start and sequence.
                    pathParts.size == 3 &&
                        pathParts[0].equals(request.deviceMac, true) &&
                        pathParts[1] == request.date &&
                        pathParts[2] == segment.fileName.removeSuffix(".mp3") &&
                        file.sessionKey == proof.sessionKey &&
                        file.rtc == source.manifests.getValue(proof.sessionKey).rtc.startRaw &&
                        file.sequence == segment.sequence
                }
            } == true
    }.getOrDefault(false)

    /**
     * Lowercase hex with two characters per byte, so every digest is 64 characters long.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }
}
