/*
 * Parses an event payload's identity fields into the shapes the gate orders attempts by. The
 * result is Versioned when inference id, client message id and a positive epoch are all present,
 * Legacy when there is no attempt_epoch key, and Malformed otherwise; this parser never produces
 * Pending.
 */
package com.bravavio.aiows.android.common.network

import com.google.gson.JsonObject

sealed interface SseExecutionIdentity {
    data class Versioned(
        val inferenceId: String,
        val clientMessageId: String,
        val epoch: Long,
    ) : SseExecutionIdentity

    data class Legacy(
        val inferenceId: String? = null,
        val clientMessageId: String? = null,
    ) : SseExecutionIdentity

    data object Malformed : SseExecutionIdentity

    data class Pending(
        val clientMessageId: String,
        val epoch: Long,
    ) : SseExecutionIdentity

    companion object {
        fun decode(payload: JsonObject?): SseExecutionIdentity {
            // Only non-blank JSON strings count, so numbers, nulls and blank text become null.
            fun string(name: String): String? =
                payload?.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                    ?.asString?.takeIf(String::isNotBlank)
            val inference = string("inference_id")
            val message = string("client_message_id")
            if (payload == null || !payload.has("attempt_epoch")) {
                return Legacy(inference, message)
            }
            // The epoch text must be a positive integer without sign, fraction or leading zeros
            // that fits a Long, so 0, 3.0 or an overflowing value yields Malformed.
            val epoch = payload.get("attempt_epoch")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                ?.toString()?.takeIf { it.matches(Regex("[1-9][0-9]*")) }?.toLongOrNull()
            return if (inference != null && message != null && epoch != null) {
                Versioned(inference, message, epoch)
            } else {
                Malformed
            }
        }
    }
}
