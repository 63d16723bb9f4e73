/*
 * Two-way Gson adapter for a nullable association flag, strict on reading and explicit on writing.
 */
package com.bravavio.aiows.android.upload

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

// Reads only a JSON boolean (anything else becomes null); writes null as JSON null.
class StrictProducerAssociationFlag :
    JsonDeserializer<Boolean>,
    JsonSerializer<Boolean> {
    /**
     * A true or false value becomes a boolean primitive, and null maps to JsonNull.INSTANCE
     * instead of a Kotlin null return.
     */
    override fun serialize(
        value: Boolean?,
        type: Type?,
        context: JsonSerializationContext?,
    ): JsonElement = value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE

    override fun deserialize(
        json: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?,
    ): Boolean? = json.takeIf {
        // This is the same check the discard adapter uses, so strings like "false" and numbers
        // read as null.
        it?.isJsonPrimitive == true && it.asJsonPrimitive.isBoolean
    }?.asBoolean
}
