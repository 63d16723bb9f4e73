/*
 * Response wrapper where success defaults to false and both data and error are optional.
 */
package com.bravavio.aiows.android.common.network.bean

data class RetranscribeEnvelope(
    val success: Boolean = false,
    val data: RetranscribeAccepted? = null,
    val error: ErrorDetail? = null,
)
