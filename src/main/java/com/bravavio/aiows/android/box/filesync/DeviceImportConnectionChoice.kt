/*
 * Per-scope record of a device's logical connection session, with its pause and verification flags
 * and the receipt of the last accepted manual request.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceImportConnectionChoice(
    val scope: DeviceImportPresentationScope,
    val sessionId: String,
    val endConfirmed: Boolean = false,
    val pause: DeviceImportConnectionPause? = null,
    val queueVerified: Boolean = true,
    val provenNewFileKeys: Set<String> = emptySet(),
    /** Receipt of the last accepted manual request. */
    val lastAccepted: DeviceManualImportReceipt? = null,
)
