/*
 * Wraps a summary retry reply: a success flag plus an optional payload.
 */
package com.bravavio.aiows.android.common.network.bean

data class SummaryRetryResponse(
    val success: Boolean = false,
    val data: SummaryRetryData? = null
)
