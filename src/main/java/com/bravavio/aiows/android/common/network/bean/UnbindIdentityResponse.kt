/*
 * Unbind reply envelope; success has no default, while message and data default to null.
 */
package com.bravavio.aiows.android.common.network.bean

data class UnbindIdentityResponse(
    val success: Boolean,
    val message: String? = null,
    val data: UnbindIdentityData? = null
)
