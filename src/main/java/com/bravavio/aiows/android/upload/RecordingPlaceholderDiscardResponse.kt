/*
 * Discard response envelope whose success flag must be a real JSON boolean; data and error are
 * optional.
 */
package com.bravavio.aiows.android.upload

import com.google.gson.annotations.JsonAdapter
import com.bravavio.aiows.android.common.network.bean.Error

data class RecordingPlaceholderDiscardResponse(
    @JsonAdapter(StrictPlaceholderDiscardedBoolean::class)
    val success: Boolean,
    val data: RecordingPlaceholderDiscardData? = null,
    val error: Error? = null,
)
