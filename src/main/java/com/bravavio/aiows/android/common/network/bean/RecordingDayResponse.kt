/*
 * Pairs a success flag with optional data or error, both null by default.
 */
package com.bravavio.aiows.android.common.network.bean

data class RecordingDayResponse(
    val success: Boolean,
    val data: RecordingDay? = null,
    val error: Error? = null,
)
