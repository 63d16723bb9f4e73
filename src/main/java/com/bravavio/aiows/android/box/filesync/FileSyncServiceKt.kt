package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSource
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.bean.FileSyncRequest

import java.io.File

/**
 * 依次选用持久化路径、任务路径，否则取输出目录下的音频文件。
 */
internal fun resolveBoxUploadFile(
    persistedAudioPath: String?,
    taskAudioPath: String?,
    syncOutputDir: File,
    fileName: String,
): File =
    when {
        !persistedAudioPath.isNullOrBlank() -> File(persistedAudioPath)
        !taskAudioPath.isNullOrBlank() -> File(taskAudioPath)
        else -> File(syncOutputDir, BoxFileIdentity.audioFileName(fileName))
    }

/**
 * Returns null when the chosen file is missing, not a regular file, or empty; it does not try the
 * next candidate path.
 */
internal fun resolveBoxUploadFileBytes(
    persistedAudioPath: String?,
    taskAudioPath: String?,
    syncOutputDir: File,
    fileName: String,
): Long? =
    resolveBoxUploadFile(persistedAudioPath, taskAudioPath, syncOutputDir, fileName)
        .takeIf { it.isFile && it.length() > 0L }
        ?.length()

/**
 * Throws IllegalArgumentException when uploadFile is missing or empty, so callers must check the
 * size first.
 */
internal fun buildBoxFileSyncRequest(
    fileName: String,
    deviceFileKey: String?,
    row: CardFileInfoEntity,
    uploadFile: File,
): FileSyncRequest =
    FileSyncRequest(
        fileName = fileName,
        deviceFileKey = deviceFileKey,
        deviceMac = row.deviceMac?.takeIf { it.isNotBlank() },
        dir = row.deviceDir?.takeIf { it.isNotBlank() },
        recordingId = row.recordingId?.takeIf { it.isNotBlank() },
        duration = row.duration?.takeIf { it > 0 },
        fileSize = requireNotNull(uploadFile.takeIf { it.isFile && it.length() > 0L }?.length()),
        contentType = "audio/mpeg",
        recordingSource = RecordingSource.fromDeviceType(row.sourceDeviceType)?.wireValue,
    )

/**
 * Resolves a local file size from the persisted audio path. Only an unresolved
 * row (`sourceDeviceType == null`) may fall back to the files in the output
 * directory or to a size estimated from the duration.
 */
internal fun resolveBoxOfflineBindFileBytes(
    persistedAudioPath: String?,
    sourceDeviceType: Int?,
    syncOutputDir: File,
    fileName: String,
    durationSec: Int,
): Long? {
    // A blank or missing persisted path, or an empty file there, falls through to the rules below.
    persistedAudioPath?.takeIf { it.isNotBlank() }?.let { path ->
        File(path)
            .takeIf { it.isFile && it.length() > 0L }
            ?.let { return it.length() }
    }
    // Rows with a known source type get no fallback, so a missing file yields null rather than a
    // guessed size.
    if (sourceDeviceType != null) return null

    // Estimate from the duration at 32 kbit/s, rounded down to a multiple of 1 KiB.
    val estimatedRawBytes = durationSec.toLong() * 32_000L / 8L
    // Example: 95 s gives 95 * 32000 / 8 = 380000 bytes, rounded down to 371 KiB = 379904.
    return listOf(
        File(syncOutputDir, BoxFileIdentity.audioFileName(fileName)),
        File(syncOutputDir, fileName),
    ).firstOrNull { it.isFile && it.length() > 0L }?.length()
        ?: (estimatedRawBytes / 1024L) * 1024L
}

internal fun resolveBoxPreflightDecision(
    status: String?,
    alreadyUploaded: Boolean,
    objectKey: String?,
    cardId: String?,
): BoxPreflightDecision {
    val remoteStatus = DeviceFileRemoteStatus.fromWire(status)
    // 空串视同没有
    val cleanObjectKey = objectKey?.takeIf { it.isNotBlank() }
    val cleanCardId = cardId?.takeIf { it.isNotBlank() }
    // A usable card id wins over every status, including IMPORTED, and is checked first so a
    // reimport is never requested.
    if (cleanCardId != null && DeviceFileRemoteState(remoteStatus, cleanCardId).existingCardId() != null) {
        return BoxPreflightDecision.AlreadyImported(cleanCardId, cleanObjectKey)
    }
    // IMPORTED without a usable card id cannot be resolved, so it is rejected before the upload
    // checks.
    if (remoteStatus == DeviceFileRemoteStatus.IMPORTED) {
        return BoxPreflightDecision.Invalid
    }
    // An upload claim from either source still needs an object key to reuse.
    if ((alreadyUploaded || remoteStatus == DeviceFileRemoteStatus.UPLOADED) && cleanObjectKey != null) {
        return BoxPreflightDecision.AlreadyUploaded(cleanObjectKey)
    }
    if (cleanObjectKey != null && !alreadyUploaded && remoteStatus != DeviceFileRemoteStatus.UPLOADED) {
        return BoxPreflightDecision.UploadRequired(cleanObjectKey)
    }
    // Reached when no usable object key is present.
    return BoxPreflightDecision.Invalid
}

/**
 * Returns [row] only when the given local id, physical key and owner all match
 * it, and it is an MR20 row (source type 3) that has no session id and no card
 * id yet; otherwise null.
 */
internal fun selectMr20ExplicitCloudRetryRow(
    row: CardFileInfoEntity?,
    localId: Long?,
    physical: String?,
    owner: String?,
): CardFileInfoEntity? = if (row == null) {
    null
} else if (localId == null || localId <= 0L || physical.isNullOrBlank() || owner.isNullOrBlank()) {
    null
} else if (row.id != localId || row.deviceFileKey != physical ||
    row.ownerFingerprint != owner
) {
    null
} else if (row.sourceDeviceType != 3 ||
    !row.sessionId.isNullOrBlank() || !row.cardId.isNullOrBlank()
) {
    null
} else {
    row
}
