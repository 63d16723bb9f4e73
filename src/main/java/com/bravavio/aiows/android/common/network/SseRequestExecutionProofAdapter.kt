/*
 * Turns an execution-proof JSON value into SseRequestExecutionProof through Gson. Any invalid
 * shape yields Malformed instead of throwing. Checks run in this order: object, client id, epoch,
 * status, optional strings, inference_id presence, processing rules and then the embedded message.
 * The two private extensions supply the string rule that every field shares.
 */
package com.bravavio.aiows.android.common.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.bravavio.aiows.android.common.network.bean.ChatMessage
import java.lang.reflect.Type

class SseRequestExecutionProofAdapter : JsonDeserializer<SseRequestExecutionProof> {
    override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): SseRequestExecutionProof {
        if (!json.isJsonObject) return SseRequestExecutionProof.Malformed
        val obj = json.asJsonObject
        val clientId = obj.deserializeString("client_message_id") ?: return SseRequestExecutionProof.Malformed
        // Only positive integers in the number's JSON text pass. For example, 3 gives 3, while 0,
        // 03, 1.0 and -2 fail, and a value too large for Long fails in toLongOrNull.
        val epoch = obj.get("attempt_epoch")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.toString()
            ?.takeIf { it.matches(Regex("[1-9][0-9]*")) }?.toLongOrNull() ?: return SseRequestExecutionProof.Malformed
        val status = obj.deserializeString("status")?.takeIf { it in setOf("processing", "completed", "failed") }
            ?: return SseRequestExecutionProof.Malformed
        // Optional keys may be absent or null, but any other value must be a non-blank string.
        listOf("inference_id", "final_status", "message_id").forEach { key -> if (obj.deserializeInvalidOptional(key)) return SseRequestExecutionProof.Malformed }
        // The key must be present, but a JSON null is allowed and leaves inferenceId null.
        if (!obj.has("inference_id")) return SseRequestExecutionProof.Malformed
        val inferenceId = obj.deserializeString("inference_id")
        val finalStatus = obj.deserializeString("final_status")
        val messageId = obj.deserializeString("message_id")
        val messageJson = obj.get("message")?.takeIf { !it.isJsonNull }
        // A proof that is still processing must not carry any result fields.
        if (status == "processing" && (finalStatus != null || messageId != null || messageJson != null)) {
            return SseRequestExecutionProof.Malformed
        }
        // An embedded message must be the assistant reply named by message_id.
        val message = messageJson?.let {
            // A parse exception or a null result becomes Malformed instead of escaping.
            val parsed = runCatching { context.deserialize<ChatMessage>(it, ChatMessage::class.java) }.getOrNull()
                ?: return SseRequestExecutionProof.Malformed
            // role takes precedence over sender, which is consulted only when role is null.
            if (parsed.message_id != messageId || parsed.content == null || (parsed.role ?: parsed.sender) != "assistant") {
                return SseRequestExecutionProof.Malformed
            }
            parsed
        }
        return SseRequestExecutionProof.Valid(clientId, inferenceId, epoch, status, finalStatus, messageId, message)
    }

    /**
     * Returns null when the key is missing or null, holds a non-string, or holds a blank string.
     */
    private fun JsonObject.deserializeString(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.takeIf { it.isNotBlank() }

    private fun JsonObject.deserializeInvalidOptional(key: String): Boolean =
        has(key) && !get(key).isJsonNull && deserializeString(key) == null
}
