/*
 * Join reply envelope; a missing success key leaves success null, not false.
 */
package com.bravavio.aiows.android.common.alibaba.bean

import com.google.gson.annotations.SerializedName

data class MeetingJoinResponse(
    @SerializedName("data")
    val data: MeetingJoinData? = null,
    @SerializedName("success")
    val success: Boolean? = null
)
