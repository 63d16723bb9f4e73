/*
 * The outcome of resolving recording audio: either a ready resource, or a failure reason with
 * optional metadata.
 */
package com.bravavio.aiows.android.trans

sealed interface CloudRecordingAudioResult {
    data class Ready(val resource: CloudRecordingAudioResource) : CloudRecordingAudioResult

    data class Unavailable(
        val reason: CloudRecordingAudioFailure,
        val metadata: CloudRecordingAudioMetadata? = null,
    ) : CloudRecordingAudioResult
}
