/*
 * Data holder of environment, device id, observation time and optional clock sync id, compared by
 * all four fields.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20RecordingOrigin(
    val environment: String,
    val deviceId: Int,
    val observedAtMs: Long,
    val clockSyncId: String? = null,
)
