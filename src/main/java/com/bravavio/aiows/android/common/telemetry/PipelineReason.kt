/*
 * A closed set of local failure codes that failureReason collapses into a few coarse reported
 * categories, such as timeout, network or local_file.
 */
package com.bravavio.aiows.android.common.telemetry

/** 受控本地失败原因；[failureReason] 投影到遥测槽 `failure_reason`。 */
enum class PipelineReason {
    NONE,
    UNKNOWN,
    PROCESS_INTERRUPTED,
    USER_CANCELLED,

    // 本地闭集错误码 → 受控 failure_reason 槽。
    PERMISSION_DENIED,
    BLUETOOTH_OFF,
    DEVICE_NOT_FOUND,
    GATT_CONNECT_FAILED,
    SERVICE_DISCOVERY_FAILED,
    HANDSHAKE_FAILED,
    DEVICE_KEY_REJECTED,
    DEVICE_BUSY,
    CONNECTION_TIMEOUT,
    DEVICE_DISCONNECTED,
    SOCKET_STALLED,
    SHORT_READ,
    FILE_OPEN_REJECTED,
    CHECKSUM_FAILED,
    LOCAL_WRITE_FAILED,
    NETWORK_LOST,
    TRANSFER_TIMEOUT,
    NETWORK_UNAVAILABLE,
    UPLOAD_TIMEOUT,
    OSS_REJECTED,
    SERVER_REJECTED,
    LOCAL_AUDIO_MISSING,
    LOCAL_STORAGE_FULL,

    /** 鉴权过期 */
    AUTH_EXPIRED,

    /** 额度耗尽 */
    QUOTA_EXHAUSTED;

    /** 投影到受控 `failure_reason` 槽；连接类为 unknown。 */
    val failureReason: String
        get() = when (this) {
            // The when has no else branch, so adding a constant fails to compile until it is
            // mapped here.
            PERMISSION_DENIED -> "permission"
            NETWORK_LOST, NETWORK_UNAVAILABLE -> "network"
            CONNECTION_TIMEOUT, SOCKET_STALLED, TRANSFER_TIMEOUT, UPLOAD_TIMEOUT -> "timeout"
            SHORT_READ, CHECKSUM_FAILED, LOCAL_WRITE_FAILED,
            LOCAL_AUDIO_MISSING, LOCAL_STORAGE_FULL -> "local_file"
            // Expired auth shares the "permission" category with PERMISSION_DENIED, so reports
            // cannot tell the two apart.
            AUTH_EXPIRED -> "permission"
            QUOTA_EXHAUSTED -> "quota_exceeded"
            OSS_REJECTED, SERVER_REJECTED -> "server_error"
            // Bluetooth, discovery, handshake and other device-side codes all report as "unknown",
            // the same as the non-failure codes below.
            BLUETOOTH_OFF, DEVICE_NOT_FOUND, GATT_CONNECT_FAILED,
            SERVICE_DISCOVERY_FAILED, HANDSHAKE_FAILED, DEVICE_KEY_REJECTED,
            DEVICE_BUSY, DEVICE_DISCONNECTED, FILE_OPEN_REJECTED -> "unknown"
            NONE, UNKNOWN, PROCESS_INTERRUPTED, USER_CANCELLED -> "unknown"
        }
}
