/*
 * Request body that finishes a sync batch, optionally listing failed and no-audio session keys or
 * marking the batch cancelled.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class RecordingSyncBatchFinishRequest(
    @SerializedName("failed_session_keys") val failedSessionKeys: List<String>? = null,
    val cancel: Boolean? = null,
    // Session keys reported as having no audio.
    @SerializedName("no_audio_session_keys") val noAudioSessionKeys: List<String>? = null,
)
