/*
 * Gson bean naming a reimport request and its source card, for locating what a reimport deletion
 * targets. Built in Kotlin without a scope, reimportScope is "whole_session"; the four locator
 * fields may be omitted and are then null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class RecordingReimportDeletionLocator(
    @SerializedName("reimport_request_id")
    val reimportRequestId: String,
    @SerializedName("source_card_id")
    val sourceCardId: String,
    @SerializedName("reimport_scope")
    val reimportScope: String = "whole_session",
    @SerializedName("physical_hash")
    val physicalHash: String? = null,
    @SerializedName("instance_locator")
    val instanceLocator: String? = null,
    @SerializedName("source_reference")
    val sourceReference: String? = null,
    @SerializedName("source_locator")
    val sourceLocator: String? = null,
)
