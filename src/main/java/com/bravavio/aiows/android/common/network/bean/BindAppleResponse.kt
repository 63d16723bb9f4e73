/*
 * Wraps an Apple binding reply: success flag, optional message and data.
 */
package com.bravavio.aiows.android.common.network.bean

data class BindAppleResponse(
    val success: Boolean,
    val message: String? = null,
    val data: BindAppleData? = null
)
