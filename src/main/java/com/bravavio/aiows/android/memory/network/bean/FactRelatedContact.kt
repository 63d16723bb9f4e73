package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/** fact 响应里的关联联系人 */
data class FactRelatedContact(
    @SerializedName("contact_id")   val contactId: String?,
    @SerializedName("display_name") val displayName: String?,
)
