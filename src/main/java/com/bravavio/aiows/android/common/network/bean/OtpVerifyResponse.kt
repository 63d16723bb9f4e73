/*
 * Gson-mapped result of an OTP verification: a success flag plus optional message and data.
 */
package com.bravavio.aiows.android.common.network.bean

data class OtpVerifyResponse(
    val success: Boolean,
    val message: String? = null,
    val data: OtpVerifyData? = null
)
