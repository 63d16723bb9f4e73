/*
 * Holds the outcome of cancelling a recording reimport, decoded from JSON; snake_case keys map
 * onto the Kotlin names, while cancelled and accepted use their property names as keys.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * The last five parameters have no defaults, so there is no no-arg constructor and Gson skips the
 * Kotlin defaults. Missing Boolean? keys come back null and missing Boolean keys come back false.
 */
data class RecordingReimportCancellation(
    @SerializedName("physical_hash") val physicalHash: String? = null,
    @SerializedName("instance_locator") val instanceLocator: String? = null,
    @SerializedName("reimport_scope") val reimportScope: String? = null,
    @SerializedName("source_reference") val sourceReference: String? = null,
    @SerializedName("source_locator") val sourceLocator: String? = null,
    @SerializedName("source_purged") val sourcePurged: Boolean? = null,
    @SerializedName("card_deleted") val cardDeleted: Boolean = false,
    val cancelled: Boolean = false,
    val accepted: Boolean = false,
    @SerializedName("reimport_request_id") val reimportRequestId: String?,
    @SerializedName("source_card_id") val sourceCardId: String?,
    @SerializedName("manifest_hash") val manifestHash: String?,
    @SerializedName("card_id") val cardId: String?,
    @SerializedName("session_id") val sessionId: String?
)
