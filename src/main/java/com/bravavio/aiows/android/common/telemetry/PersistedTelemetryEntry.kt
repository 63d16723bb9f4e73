package com.bravavio.aiows.android.common.telemetry

import com.google.gson.annotations.SerializedName

/**
 * 持久化格式 item（本地仅用于序列化 / 反序列化）
 */
data class PersistedTelemetryEntry(
    @SerializedName("event") val event: TelemetryEvent?,
    @SerializedName("owner") val owner: TelemetryOwner?,
    /**
     * 捕获时的设备快照；可缺省。
     */
    @SerializedName("captured_client_info") val capturedClientInfo: TelemetryClientInfo? = null,
    /** 捕获时的 usage epoch id；可缺省。 */
    @SerializedName("usage_epoch") val usageEpoch: String? = null,
)
