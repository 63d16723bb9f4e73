/*
 * Gson adapter that keeps identifier fields from accepting numbers or booleans.
 */
package com.bravavio.aiows.android.upload

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

// Accepts only a JSON string; any other value becomes null.
class StrictPlaceholderIdString : JsonDeserializer<String> {
    override fun deserialize(
        json: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?,
    ): String? = json.takeIf {
        // A numeric id such as 42 yields null instead of "42", so it cannot match a string id.
        it?.isJsonPrimitive == true && it.asJsonPrimitive.isString
    }?.asString
}
