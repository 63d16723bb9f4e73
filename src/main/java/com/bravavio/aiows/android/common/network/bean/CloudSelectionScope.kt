/*
 * Gson-mapped description of which records a cloud selection covers, with snake_case JSON keys for
 * the multi-word fields.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * By default it targets active recordings in the recordings view, with no filters and an empty
 * name query. Each instance built without a requestId gets a fresh random UUID, so two default
 * scopes are never equal.
 */
data class CloudSelectionScope(
    @SerializedName("entity_type")
    val entityType: String = "recording",
    val state: String = "active",
    val view: String = "recordings",
    val filters: Map<String, String> = emptyMap(),
    val date: String? = null,
    @SerializedName("time_zone")
    val timeZone: String? = null,
    @SerializedName("key_events_only")
    val keyEventsOnly: Boolean? = null,
    @SerializedName("key_event_ids")
    val keyEventIds: List<String>? = null,
    @SerializedName("request_id")
    val requestId: String = UUID.randomUUID().toString(),
    @SerializedName("name_query")
    val nameQuery: String = "",
)
