/*
 * Parses receipt responses, first requiring that the device_id equals the expected device.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject

/** Strict trial receipt response. */
internal object ProTrialReceiptWire {
    fun matchesOwnerDevice(data: JsonObject, expected: Int): Boolean =
        ProLiveWire.integer(data, "device_id") == expected.toLong()

    fun marker(data: JsonObject, device: Int): ProTrialIdentity {
        // A baseline is accepted only while no card exists; observed_at_ms must lie from 1 to
        // 4102444800000 inclusive.
        check(receivedCard(data, device) == null)
        val observedAt = ProLiveWire.integer(data, "observed_at_ms")
        check(observedAt in 1L until 4_102_444_800_001L)
        return ProTrialIdentity(baseline = observedAt)
    }

    fun receivedCard(data: JsonObject, device: Int): String? {
        check(matchesOwnerDevice(data, device))
        // A missing card_id throws, while an explicit JSON null means no receipt yet.
        val value = data["card_id"] ?: error("Missing receipt")
        if (value.isJsonNull) return null
        check(value.isJsonPrimitive && value.asJsonPrimitive.isString && value.asString.isNotBlank())
        return value.asString
    }
}
