/*
 * The bound phone and its bound_at time, kept as an unparsed string.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class BindPhoneVerifyData(
    val phone: String,
    @SerializedName("bound_at")
    val boundAt: String,
)
