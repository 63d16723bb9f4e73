/*
 * Enrollment request that Gson serializes as a single object_key string.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class VoiceprintEnrollRequest(
    @SerializedName("object_key") val objectKey: String,
)
