/*
 * Request body for a partial update, where every field defaults to null. A caller can set one
 * toggle, or attach consent alone, and leave the other fields null.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class VoiceprintSettingsPatchRequest(
    @SerializedName("recognize_contacts_enabled")
    val recognizeContactsEnabled: Boolean? = null,

    @SerializedName("recognize_self_enabled")
    val recognizeSelfEnabled: Boolean? = null,

    @SerializedName("consent")
    val consent: VoiceprintConsentPayload? = null
)
