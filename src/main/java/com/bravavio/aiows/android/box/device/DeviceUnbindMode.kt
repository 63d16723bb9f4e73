package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol

/**
 * User-selected unbind strategy, with the time to wait for the device's reply.
 */
enum class DeviceUnbindMode(
    val label: String,
    val timeoutMs: Long,
) {
    /**
     * Labels are shown text; wiping waits longer (10 s against 2 s) for the device reply.
     */
    UNBIND_ONLY(label = "解除绑定", timeoutMs = 2_000L),
    WIPE_AND_UNBIND(label = "清空设备并解除绑定", timeoutMs = 10_000L);

    /**
     * Each mode expects a different protocol reply, so a reply meant for the other mode does not
     * confirm this one.
     */
    fun expectedReply(protocol: DeviceProtocol): String = when (this) {
        UNBIND_ONLY -> protocol.bleUnbindReply
        WIPE_AND_UNBIND -> protocol.bleResetReply
    }
}
