/*
 * Verification reply; data, when present, carries the bound phone and time.
 */
package com.bravavio.aiows.android.common.network.bean

data class BindPhoneVerifyResponse(
    val success: Boolean,
    val message: String? = null,
    val data: BindPhoneVerifyData? = null,
)
