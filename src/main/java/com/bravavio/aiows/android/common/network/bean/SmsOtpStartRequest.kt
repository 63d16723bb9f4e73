/*
 * Pairs a phone number with a captcha verify parameter; neither can be null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class SmsOtpStartRequest(
    val phone: String,
    @SerializedName("captcha_verify_param") val captchaVerifyParam: String,
)
