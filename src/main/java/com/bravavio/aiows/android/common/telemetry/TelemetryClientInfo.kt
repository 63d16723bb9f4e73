package com.bravavio.aiows.android.common.telemetry

import com.google.gson.annotations.SerializedName

/**
 * 埋点客户端信息。
 * pipeline_queue_* 为管线队列丢弃与重试耗尽统计，编码为字符串。
 */
data class TelemetryClientInfo(
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("build")
    val build: String,
    @SerializedName("flavor")
    val flavor: String,
    @SerializedName("os")
    val os: String,
    @SerializedName("locale")
    val locale: String,
    @SerializedName("pipeline_queue_dropped_capacity")
    val pipelineQueueDroppedCapacity: String? = null,
    @SerializedName("pipeline_queue_dropped_expired")
    val pipelineQueueDroppedExpired: String? = null,
    @SerializedName("pipeline_queue_retry_exhausted")
    val pipelineQueueRetryExhausted: String? = null
)
