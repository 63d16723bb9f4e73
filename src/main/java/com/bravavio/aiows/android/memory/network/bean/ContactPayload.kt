/*
 * Wrapper that maps a JSON object's "info" key to a nullable ContactInfo.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class ContactPayload(
    @SerializedName("info")
    val info: ContactInfo?,
)
