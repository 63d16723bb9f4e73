/*
 * Identifies one reimport request by id, source card, scope, instance locator and confirmation
 * manifest hash; only the source reference and locator are optional.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * The manifest hash here uses the key confirmation_manifest_hash, not the manifest_hash key of the
 * cancellation record.
 */
data class RecordingReimportContext(
    @SerializedName("reimport_request_id") val requestId: String,
    @SerializedName("source_card_id") val sourceCardId: String,
    @SerializedName("reimport_scope") val scope: String,
    @SerializedName("instance_locator") val instanceLocator: String,
    @SerializedName("confirmation_manifest_hash") val confirmationManifestHash: String,
    @SerializedName("source_reference") val sourceReference: String? = null,
    @SerializedName("source_locator") val sourceLocator: String? = null
)
