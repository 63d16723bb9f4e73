/*
 * Derives card-related decisions from a remote state's status and cardId.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * A blank cardId, or status PREPARED or UPLOADED, gives null.
 */
internal fun DeviceFileRemoteState.existingCardId(): String? {
    return cardId
        ?.takeIf { it.isNotBlank() }
        ?.takeIf { status in setOf(
            DeviceFileRemoteStatus.IMPORTED,
            DeviceFileRemoteStatus.PROCESSING,
            DeviceFileRemoteStatus.FAILED
        ) }
}

/**
 * IMPORTED alone suffices; FAILED also needs a non-blank cardId.
 */
internal fun DeviceFileRemoteState.shouldRestoreImportedMarker(): Boolean {
    return status == DeviceFileRemoteStatus.IMPORTED ||
        (status == DeviceFileRemoteStatus.FAILED && !cardId.isNullOrBlank())
}
