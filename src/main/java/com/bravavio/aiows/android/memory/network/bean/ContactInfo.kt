/*
 * Gson-mapped contact record whose JSON keys are pinned by the SerializedName annotations; every
 * field is nullable, so readers must handle absent values.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Only digest, totalFacts, lastInteraction and personProfile have null defaults, so direct callers
 * must pass names, summary and isSelf.
 */
data class ContactInfo(
    @SerializedName("names")
    val names: List<String>?,
    @SerializedName("summary")
    val summary: String?,
    @SerializedName("digest")
    val digest: String? = null,
    @SerializedName("is_self")
    val isSelf: Boolean?,
    @SerializedName("total_facts")
    val totalFacts: Int? = null,
    @SerializedName("last_interaction")
    val lastInteraction: String? = null,
    @SerializedName("person_profile")
    val personProfile: PersonProfile? = null,
)
