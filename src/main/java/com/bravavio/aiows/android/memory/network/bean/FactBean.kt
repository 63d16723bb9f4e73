/*
 * Gson-mapped fact about a person, with JSON keys pinned by SerializedName; it links to a
 * FactSourceMeeting and a list of FactRelatedContact entries.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Timestamps, factWorthiness and semanticRole stay raw strings and confidence is a nullable
 * Double; only factId, fact, person and occurredAt lack defaults, so direct callers must pass
 * them.
 */
data class FactBean(
    @SerializedName("fact_id")
    val factId: String?,
    @SerializedName("fact")
    val fact: String?,
    @SerializedName("person")
    val person: String?,
    @SerializedName("confidence")
    val confidence: Double? = null,
    @SerializedName("occurred_at")
    val occurredAt: String?,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null,
    @SerializedName("source_meeting")
    val sourceMeeting: FactSourceMeeting? = null,
    @SerializedName("related_contacts")
    val relatedContacts: List<FactRelatedContact>? = null,
    @SerializedName("fact_worthiness")
    val factWorthiness: String? = null,
    @SerializedName("semantic_role")
    val semanticRole: String? = null,
)
