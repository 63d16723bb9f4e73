package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/** Body of POST v3/feedback. [context] is present for feedback on a failure, [screenshot] when attached. */
data class FeedbackRequest(
    val note: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("device_model") val deviceModel: String,
    @SerializedName("trace_id") val traceId: String,
    val context: FeedbackFailureContext? = null,
    val screenshot: FeedbackScreenshot? = null,
)
