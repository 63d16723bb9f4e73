/*
 * Reply envelope for resuming a device; its error uses ErrorDetail rather than Error.
 */
package com.bravavio.aiows.android.common.network.bean

data class ResumeDeviceResponse(
    val success: Boolean,
    val data: ResumeDeviceData? = null,
    val error: ErrorDetail? = null
)
