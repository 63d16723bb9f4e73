/*
 * Error with code, message and http_status, each nullable and null by default.
 */
package com.bravavio.aiows.android.common.network.bean

data class Error(
    val code: String? = null,
    val message: String? = null,
    val http_status: Int? = null
)
