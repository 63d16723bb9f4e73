/*
 * Describes a reimport cancellation request in one of two alternative forms.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.JsonAdapter

/**
 * The adapter writes only the form that is set and throws if both or neither are set.
 */
@JsonAdapter(RecordingReimportCancellationRequestAdapter::class)
data class RecordingReimportCancellationRequest(
    val full: RecordingSessionRequest? = null,
    val locator: RecordingReimportDeletionLocator? = null
)
