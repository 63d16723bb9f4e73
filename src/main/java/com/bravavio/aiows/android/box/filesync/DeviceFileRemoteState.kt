/*
 * Holds one device file's remote state: a required status plus optional card, object, size,
 * source, locator, confirmation and manifest details, each nullable and defaulting to null when
 * absent.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest

/**
 * As a data class it gets generated equals, hashCode and copy over every field, so adding a field
 * changes equality.
 */
data class DeviceFileRemoteState(
    val status: DeviceFileRemoteStatus,
    val cardId: String? = null,
    val objectKey: String? = null,
    val fileSize: Long? = null,
    val cardDeleted: Boolean? = null,
    val recordingSessionManifest: RecordingSessionRequest? = null,
    val memberTranscriptionState: String? = null,
    val sourceInstanceLocator: String? = null,
    val instanceLocator: String? = null,
    val sourceCardId: String? = null,
    val sourceReference: String? = null,
    val sourceLocator: String? = null,
    val confirmationLocked: Boolean? = null,
    val confirmationManifestHash: String? = null,
    val awaitingAudio: Boolean? = null,
    val accepted: Boolean? = null,
    val recordingInstanceManifest: RecordingSessionRequest? = null
)
