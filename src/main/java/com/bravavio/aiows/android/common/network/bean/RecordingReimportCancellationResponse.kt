/*
 * Pairs the success flag with the cancellation record, which may be absent.
 */
package com.bravavio.aiows.android.common.network.bean

data class RecordingReimportCancellationResponse(
    val success: Boolean,
    val data: RecordingReimportCancellation? = null
)
