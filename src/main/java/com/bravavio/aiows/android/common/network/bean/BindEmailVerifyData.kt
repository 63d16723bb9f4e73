/*
 * Payload of an email-verify reply, where only action may be null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class BindEmailVerifyData(
    val email: String,
    @SerializedName("bound_at")
    val boundAt: String,
    val action: String? = null
)
