/*
 * Holds one candidate speaker name and the supporting fields that Gson maps to it from JSON.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Fields are mutable and nullable, and implementing Serializable lets instances pass through Java
 * object serialization.
 */
data class SpeakerNameCandidate(
    @SerializedName("name") var name: String? = null,
    @SerializedName("attribution") var attribution: String? = null,
    @SerializedName("quote") var quote: String? = null,
    @SerializedName("quote_speaker_id") var quoteSpeakerId: String? = null,
    @SerializedName("reject_reason") var rejectReason: String? = null,
) : Serializable
