/*
 * Wraps a required ErrorDetail, and success defaults to false.
 */
package com.bravavio.aiows.android.common.network.bean

data class ErrorResponse(
    val success: Boolean = false,
    val error: ErrorDetail
)
