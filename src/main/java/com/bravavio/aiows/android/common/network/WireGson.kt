/*
 * Sets up Gson for wire JSON with snake_case field names, a serialization-only exclusion of one
 * TempData field, and PayloadDeserializer for Payload. Callers can use the shared instance or
 * extend a fresh builder.
 */
package com.bravavio.aiows.android.common.network

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.bean.Payload
import com.bravavio.aiows.android.common.network.bean.TempData

object WireGson {

    /**
     * Built on first access. Each builder() call returns a new GsonBuilder, so changing one never
     * alters this instance.
     */
    val instance: Gson by lazy { builder().create() }

    /**
     * snake_case field policy plus the `Payload` adapter. The shared instance
     * is built from this same builder.
     */
    fun builder(): GsonBuilder = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        // Keeps TempData's meeting_summary_needs_refresh field out of serialized output.
        .addSerializationExclusionStrategy(object : ExclusionStrategy {
            override fun shouldSkipField(field: FieldAttributes): Boolean {
                if (field.declaringClass != TempData::class.java) return false
                // Matches only the explicit SerializedName value, so a field without that
                // annotation is kept even if snake_case naming gives the same name.
                return field.getAnnotation(SerializedName::class.java)?.value ==
                    "meeting_summary_needs_refresh"
            }

            override fun shouldSkipClass(clazz: Class<*>): Boolean = false
        })
        .registerTypeAdapter(Payload::class.java, PayloadDeserializer())
}
