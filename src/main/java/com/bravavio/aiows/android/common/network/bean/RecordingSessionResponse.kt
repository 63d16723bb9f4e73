/*
 * Result envelope holding a success flag, optional session result data and an optional error.
 */
package com.bravavio.aiows.android.common.network.bean

data class RecordingSessionResponse(
    val success: Boolean,
    val data: RecordingSessionResult? = null,
    val error: Error? = null
)
