/*
 * Builds a device import proof for a legacy card file row that has no owner fingerprint, source
 * device type or session id, returning null unless the owner, row, deletion target and on-disk
 * audio copy all agree. The row must have status at least 6, and its file key, MAC, directory,
 * duration and recording id must match the target.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.io.File
import java.io.IOException
import java.util.UUID

internal object LegacyDeviceImportProof {
    @Throws(IOException::class)
    fun create(
        row: CardFileInfoEntity,
        owner: String,
        cardOwner: String,
        target: DeviceDeletionTarget,
        wasImported: Boolean,
        controlledRoot: File,
        nowMillis: Long,
    ): DeviceImportProof? {
        if (owner.isBlank() || owner != cardOwner || row.ownerFingerprint != null ||
            row.sourceDeviceType != null || row.cardId.isNullOrBlank() ||
            row.objectKey.isNullOrBlank() || !row.sessionId.isNullOrBlank() ||
            row.status < 6 || !wasImported ||
            !target.isValid() || row.deviceFileKey != target.deviceFileKey ||
            !target.deviceMac.equals(row.deviceMac, ignoreCase = true) ||
            row.deviceDir != target.directory || row.duration.toLong() != target.durationSec ||
            SyncedDeviceFileStore.recordingId(row.fileName) !=
                SyncedDeviceFileStore.recordingId(target.wireName)
        ) return null
        // A missing path, a non-file or an empty file yields null.
        val audio = row.audioFilePath?.let(::File)?.takeIf { it.isFile && it.length() > 0 } ?: return null
        // Canonical paths resolve symlinks and dot segments, so a copy outside controlledRoot is
        // rejected.
        if (!audio.canonicalFile.toPath().startsWith(controlledRoot.canonicalFile.toPath())) return null
        // sessionId 0 and the legacy- prefix set this proof apart; it is returned only if its own
        // verifies check passes.
        return DeviceImportProof(
            proofId = "legacy-${UUID.randomUUID()}",
            ownerFingerprint = owner,
            target = target,
            sessionId = 0L,
            copyCanonicalPath = audio.canonicalPath,
            copyHash = audio.sha256Hex(),
            createdAtEpochMs = nowMillis,
            copyBytes = audio.length(),
        ).takeIf { it.verifies(owner, target, controlledRoot) }
    }
}
