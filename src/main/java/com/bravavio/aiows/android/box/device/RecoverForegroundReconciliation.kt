package com.bravavio.aiows.android.box.device

/**
 * The device confirmed the bind but the server side is not settled: the processor reconciles it in
 * the foreground and the page pauses as for a pending server bind. Only the same attempt and the
 * same bind operation are reconciled.
 */
internal fun recoverForegroundReconciliation(
    processor: DeviceBindingProcessor,
    mac: String,
    pendingOperationId: String?,
    attempt: Long,
    host: DeviceConnectActivity,
) {
    if (attempt != host.pairingAttemptGeneration ||
        processor.currentState(mac)?.bindOperationId != pendingOperationId
    ) return
    processor.process("connect_waits_for_bind_server")
    host.pausePairingForPending("设备绑定正在同步，请稍后重试")
}
