package com.bravavio.aiows.android.box.filesync

/**
 * Classifies a file's copy state after a device reset: a locally proven copy
 * is saved, a remote NOT_FOUND status means the file is still pending, and
 * anything else is unknown.
 */
internal object DeviceResetPendingFilePolicy {
    enum class CopyState { SAVED, PENDING, UNKNOWN }

    fun copyState(
        locallyProven: Boolean,
        remote: DeviceFileRemoteState?,
    ): CopyState = when {
        // Local proof wins over any remote status, so a proven copy stays SAVED even if remote
        // says NOT_FOUND.
        locallyProven -> CopyState.SAVED
        // A null remote state or any status other than NOT_FOUND gives UNKNOWN, never PENDING.
        remote?.status == DeviceFileRemoteStatus.NOT_FOUND -> CopyState.PENDING
        else -> CopyState.UNKNOWN
    }
}
