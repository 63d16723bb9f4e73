package com.bravavio.aiows.android.common.network.bean

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

// Maps the string import mode to "local only" (true) or "upload" (false); null for anything else.
fun JsonElement?.explicitImportLocalOnly(): Boolean? =
    when (
        (this?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive)
            ?.takeIf { it.isString }
            ?.asString
    ) {
        "local_only" -> true
        "upload_and_transcribe" -> false
        else -> null
    }

// Returns the value only when the element is a JSON boolean primitive.
fun JsonElement?.explicitImportBoolean(): Boolean? =
    (this?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive)
        ?.takeIf { it.isBoolean }
        ?.asBoolean
