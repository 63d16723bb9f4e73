/*
 * Wraps a success flag and an optional reimport preparation payload.
 */
package com.bravavio.aiows.android.common.network.bean

data class RecordingReimportPreparationResponse(
    val success: Boolean,
    val data: RecordingReimportPreparation? = null
)
