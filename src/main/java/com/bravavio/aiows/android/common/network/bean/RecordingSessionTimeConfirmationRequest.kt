/*
 * Builds the JSON body for confirming a session's meeting time, pairing the expected card,
 * manifest hash and meeting time with an RTC reading.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class RecordingSessionTimeConfirmationRequest(
    @SerializedName("expected_card_id") val expectedCardId: String,
    @SerializedName("expected_manifest_hash") val expectedManifestHash: String,
    @SerializedName("expected_meeting_time_ms") val expectedMeetingTimeMs: Long,
    val rtc: RecordingSessionRtc,
)
