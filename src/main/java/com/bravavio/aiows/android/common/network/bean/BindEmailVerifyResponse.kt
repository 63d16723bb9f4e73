/*
 * Wraps an email-verify reply: success flag, optional message and data.
 */
package com.bravavio.aiows.android.common.network.bean

data class BindEmailVerifyResponse(
    val success: Boolean,
    val message: String? = null,
    val data: BindEmailVerifyData? = null
)
