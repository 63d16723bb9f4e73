/*
 * Bundles a session request with reimport options; the annotation routes Gson serialization
 * through RecordingReimportPreparationRequestAdapter.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(RecordingReimportPreparationRequestAdapter::class)
data class RecordingReimportPreparationRequest(
    val request: RecordingSessionRequest,
    val recoverLocalPending: Boolean = false,
    val expectedManifestHash: String? = null,
    val sourceInstanceLocator: String? = null,
)
