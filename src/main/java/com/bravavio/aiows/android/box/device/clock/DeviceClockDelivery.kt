/*
 * Sends an owner's stored pending clock syncs one at a time, counting acknowledged ones and
 * stopping at the first failure.
 */
package com.bravavio.aiows.android.box.device.clock

import com.bravavio.aiows.android.common.network.ApiCallResult
import com.bravavio.aiows.android.common.network.bean.DeviceClockSyncAck

class DeviceClockDelivery(
    private val storage: DeviceClockStorage,
    private val transport: DeviceClockTransport
) {
    /**
     * isCurrent is checked before and after each send, so a pass that goes stale returns its count
     * so far without acting on the reply.
     */
    suspend fun flush(
        owner: String,
        isCurrent: () -> Boolean,
        ownsBinding: (DeviceClockContext) -> Boolean
    ): Int {
        var delivered = 0
        var attempts = 0
        for (context in storage.pending(owner)) {
            if (!isCurrent()) return delivered
            if (!ownsBinding(context)) continue
            // Caps sends at 16 per pass; contexts that ownsBinding rejects do not count toward the
            // cap.
            if (attempts >= MaxAttemptsPerPass) return delivered
            attempts += 1
            val result = transport.send(context)
            if (!isCurrent()) return delivered
            val ack = (result as? ApiCallResult.Success)?.data as? DeviceClockSyncAck
            // A missing, rejected or mismatched ack, or a failed markReported, ends the pass, so
            // later contexts wait for the next flush.
            if (ack == null ||
                !ack.accepted ||
                ack.clock_sync_id != context.request.clock_sync_id ||
                ack.device_id != context.identity.deviceId ||
                ack.result != context.request.result ||
                !storage.markReported(context, isCurrent)
            ) {
                return delivered
            }
            delivered += 1
        }
        return delivered
    }

    private companion object {
        const val MaxAttemptsPerPass = 16
    }
}
