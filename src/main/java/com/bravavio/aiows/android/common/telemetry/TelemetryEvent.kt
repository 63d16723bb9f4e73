package com.bravavio.aiows.android.common.telemetry

import com.google.gson.annotations.SerializedName

/**
 * 单条事件，payload 的值为字符串。
 */
data class TelemetryEvent(
    @SerializedName("event_id")
    val eventId: String? = null,
    @SerializedName("event_name")
    val eventName: String,
    @SerializedName("payload")
    val payload: Map<String, String>,
    @SerializedName("session_id")
    val sessionId: String? = null,
    @SerializedName("client_ts")
    val clientTs: String,
    @SerializedName("flow_id")
    val flowId: String? = null,
    @SerializedName("object_id")
    val objectId: String? = null,
    @SerializedName("result")
    val result: String? = null
)
