/*
 * Server's view of a sync batch for one device, date and time zone: state, expiry, counts, member
 * sessions and retry hint.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields reflectively, so a non-null type such as members does not prove that the
 * key was in the response.
 */
data class RecordingSyncBatch(
    @SerializedName("batch_id") val batchId: String,
    @SerializedName("device_mac") val deviceMac: String,
    val date: String,
    @SerializedName("time_zone") val timeZone: String,
    val state: String,
    val sealed: Boolean?,
    @SerializedName("expires_at") val expiresAt: String,
    val coverage: String,
    @SerializedName("retry_after_seconds") val retryAfterSeconds: Int?,
    val counts: Map<String, Int>,
    val members: List<RecordingSyncBatchMember>,
    @SerializedName("creation_rejected") val creationRejected: Boolean? = null,
    // Session keys reported as having no audio.
    @SerializedName("no_audio_session_keys") val noAudioSessionKeys: List<String>? = null,
)
