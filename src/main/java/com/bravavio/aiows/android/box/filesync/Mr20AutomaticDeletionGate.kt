/*
 * Decides whether a finished recording session may have its device files deleted automatically, by
 * cross-checking the local session entry, its upload request and result, the server card's payload
 * and each file's remote state. `archived` checks who owns the entry and its error and stop state,
 * then hands off to the private extension. The extension compares the request against the result
 * and the card manifest, then checks each segment against its deletion copy, manifest entry and
 * remote record. Any missing or mismatched piece yields false. No state is kept between calls.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionSegment

/**
 * Stateless, so it can be called from any thread with fresh inputs each time.
 */
object Mr20AutomaticDeletionGate {
    /**
     * True only when every recorded segment is confirmed by the card's manifest,
     * has a verified automatic-deletion copy and a matching remote state.
     */
    fun archived(
        entry: Mr20SessionStore.Entry,
        card: CardVo,
        account: DeviceDeletionAccount,
        remote: Map<String, DeviceFileRemoteState>
    ): Boolean = entry.owner == account.ownerFingerprint && !entry.legacy && entry.errorCode == null && entry.stoppedAt != null && entry.request.archivedForAutomaticDeletion(
        entry = entry,
        card = card,
        account = account,
        remote = remote,
        copies = entry.automaticDeletionCopies.orEmpty()
    )

    /**
     * An extension on a nullable request, so an entry with no request falls straight to false.
     */
    private fun RecordingSessionRequest?.archivedForAutomaticDeletion(
        entry: Mr20SessionStore.Entry,
        card: CardVo,
        account: DeviceDeletionAccount,
        remote: Map<String, DeviceFileRemoteState>,
        copies: Map<String, Mr20AutomaticDeletionCopy>
    ): Boolean {
        val request = this ?: return false
        val result = entry.result ?: return false
        val segments = request.segments
        // Each segment's deviceFileKey must be unique, and the copies must cover exactly the same
        // keys. For example, segments keyed a and b with copies for a, b and c fail.
        if (
            result.cardDeleted ||
            card.recordingSource != 3 ||
            card.card_id != result.cardId ||
            request.deviceMac != entry.mac ||
            request.sessionKey != entry.sessionKey ||
            segments.isEmpty() ||
            segments.any { it.state != "uploaded" || it.fileSize <= 0L } ||
            segments.map { it.deviceFileKey }.toSet().size != segments.size ||
            copies.keys != segments.mapTo(linkedSetOf(), RecordingSessionSegment::deviceFileKey)
        ) return false
        val payload = card.payload
        val info = payload.info ?: return false
        val context = info.recordingContext ?: return false
        val manifest = info.audioManifest ?: return false
        val ref = info.audioRef ?: return false
        // `durationIsPartial == false` also rejects a null value. The manifest must list one entry
        // per segment, with no repeated keys.
        return context.sessionId == result.sessionId &&
            context.sessionKey == entry.sessionKey &&
            context.missingSegmentCount == 0 &&
            context.segmentCount == segments.size &&
            context.availableSegmentCount == segments.size &&
            context.durationIsPartial == false &&
            result.manifestHash.isNotBlank() &&
            manifest.manifestHash == result.manifestHash &&
            ref.objectKey.orEmpty().isNotBlank() &&
            (ref.size ?: 0L) > 0L &&
            manifest.segments.size == segments.size &&
            manifest.segments.map { it.deviceFileKey }.toSet().size == segments.size &&
            segments.all { segment ->
                val copy = copies[segment.deviceFileKey] ?: return false
                // Inside `all`, each `return false` returns from the whole function, because `all`
                // is inline. One segment missing its copy, manifest entry or remote record ends
                // the check.
                val sourceSegment = manifest.segments.singleOrNull { it.deviceFileKey == segment.deviceFileKey } ?: return false
                val remoteFile = remote[segment.deviceFileKey] ?: return false
                // The remote status may be FAILED as well as UPLOADED, PROCESSING or IMPORTED. The
                // card ID, object key and size must still match.
                copy.proofId.isNotBlank() &&
                    copy.accountEpoch == account.generation &&
                    copy.bindingDeviceId > 0 &&
                    copy.objectKey.orEmpty().isNotBlank() &&
                    copy.uploadedBytes == segment.fileSize &&
                    sourceSegment.sequence == segment.sequence &&
                    sourceSegment.fileName == segment.fileName &&
                    sourceSegment.state == "included" &&
                    sourceSegment.durationSource == "measured" &&
                    sourceSegment.durationMs > 0L &&
                    remoteFile.status in setOf(
                        DeviceFileRemoteStatus.UPLOADED,
                        DeviceFileRemoteStatus.PROCESSING,
                        DeviceFileRemoteStatus.IMPORTED,
                        DeviceFileRemoteStatus.FAILED
                    ) &&
                    remoteFile.cardId == result.cardId &&
                    remoteFile.objectKey == copy.objectKey &&
                    remoteFile.fileSize == segment.fileSize
            }
    }
}
