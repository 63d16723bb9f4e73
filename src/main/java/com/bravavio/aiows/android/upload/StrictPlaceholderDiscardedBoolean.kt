/*
 * Gson adapter that keeps discard flags from being coerced from strings or numbers.
 */
package com.bravavio.aiows.android.upload

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

// Accepts only a JSON boolean; any other value becomes null.
class StrictPlaceholderDiscardedBoolean : JsonDeserializer<Boolean> {
    override fun deserialize(
        json: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?,
    ): Boolean? = json.takeIf {
        // A string "true" or the number 1 is rejected, as are JSON null, arrays and objects.
        it?.isJsonPrimitive == true && it.asJsonPrimitive.isBoolean
    }?.asBoolean
}
