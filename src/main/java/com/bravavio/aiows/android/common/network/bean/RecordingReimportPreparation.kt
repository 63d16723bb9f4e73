/*
 * Gson bean for a recording reimport preparation result. Fields map to snake_case JSON keys
 * through @SerializedName, while prepared, accepted and state keep their own names as keys.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * The nullable Boolean flags keep a missing value apart from false, while prepared defaults to
 * false. The last three fields have no defaults, so Kotlin callers must pass them, even if only as
 * null.
 */
data class RecordingReimportPreparation(
    @SerializedName("physical_hash")
    val physicalHash: String? = null,
    @SerializedName("instance_locator")
    val instanceLocator: String? = null,
    @SerializedName("reimport_scope")
    val reimportScope: String? = null,
    @SerializedName("source_reference")
    val sourceReference: String? = null,
    @SerializedName("source_locator")
    val sourceLocator: String? = null,
    @SerializedName("source_purged")
    val sourcePurged: Boolean? = null,
    val prepared: Boolean = false,
    val accepted: Boolean? = null,
    @SerializedName("card_id")
    val cardId: String? = null,
    @SerializedName("session_id")
    val sessionId: String? = null,
    val state: String? = null,
    @SerializedName("card_deleted")
    val cardDeleted: Boolean? = null,
    @SerializedName("reimport_request_id")
    val reimportRequestId: String?,
    @SerializedName("source_card_id")
    val sourceCardId: String?,
    @SerializedName("manifest_hash")
    val manifestHash: String?,
)
