/*
 * Body that starts phone binding: a phone number plus a captcha verification parameter.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class BindPhoneStartRequest constructor(
    val phone: String,
    @SerializedName("captcha_verify_param")
    val captchaVerifyParam: String,
)
