/*
 * Gson-mapped request body carrying two consent flags and a version string under snake_case JSON
 * keys.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class VoiceprintConsentPayload(
    @SerializedName("authorization") val authorization: Boolean,
    @SerializedName("region_limits") val regionLimits: Boolean,
    @SerializedName("version") val version: String,
)
