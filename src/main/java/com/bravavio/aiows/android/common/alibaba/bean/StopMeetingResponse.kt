/*
 * Stop reply envelope; success defaults to false, while data and message default to null.
 */
package com.bravavio.aiows.android.common.alibaba.bean

import com.google.gson.annotations.SerializedName

data class StopMeetingResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("data")
    val data: StopMeetingData? = null,
    @SerializedName("message")
    val message: String? = null
)
