/*
 * Pairs a phone number and code with an optional client instance id, sent as client_instance_id.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class SmsOtpVerifyRequest(
    val phone: String,
    val code: String,
    @SerializedName("client_instance_id") val clientInstanceId: String? = null,
)
