/*
 * Holds a person profile that Gson fills from snake_case JSON, with nested identity, claims,
 * businesses and events. Every field is nullable, so a section missing from the JSON stays null.
 * The hasContent check treats null lists as empty.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/**
 * 人物档案。所有字段可选。
 */
data class PersonProfile(
    val version: Int? = null,
    val identity: Identity? = null,
    val overview: List<Claim>? = null,
    @SerializedName("related_business") val relatedBusiness: List<Business>? = null,
    @SerializedName("recent_progress") val recentProgress: List<Event>? = null,
    val timeline: List<Event>? = null,
) {
    data class Identity(
        val text: String? = null,
    )

    data class Claim(
        val heading: String? = null,
        val text: String? = null,
    )

    /**
     * For a business, hasContent checks only relation, so a business that has a name but a blank
     * relation does not count as content.
     */
    data class Business(
        val name: String? = null,
        val relation: String? = null,
    )

    /**
     * Shared by recentProgress and timeline; only text counts for hasContent, and observedAt and
     * targetAt are kept as raw strings.
     */
    data class Event(
        val heading: String? = null,
        val text: String? = null,
        @SerializedName("observed_at") val observedAt: String? = null,
        @SerializedName("target_at") val targetAt: String? = null,
        val status: String? = null,
    )

    /** 至少一个 section 有非空白内容 */
    fun hasContent(): Boolean =
        !identity?.text.isNullOrBlank() ||
            overview.orEmpty().any { !it.text.isNullOrBlank() } ||
            relatedBusiness.orEmpty().any { !it.relation.isNullOrBlank() } ||
            recentProgress.orEmpty().any { !it.text.isNullOrBlank() } ||
            timeline.orEmpty().any { !it.text.isNullOrBlank() }
}
