package com.bravavio.aiows.android.memory.network

import com.google.gson.annotations.SerializedName

/** `PATCH /v3/contacts/{contactId}/memory-visibility` response `data`. */
data class ContactMemoryVisibility(
    /** `contact_id` — camelCase `contactId` would deserialize to null, not throw. */
    @SerializedName("contact_id") val contactId: String?,
    val removed: Boolean?,
)
