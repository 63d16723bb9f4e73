/*
 * Voiceprint enrollment status read from JSON; snake_case keys map through SerializedName, and
 * every field is nullable and defaults to null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VoiceprintEnrollStatus(
    val status: String? = null,
    val origin: String? = null,
    @SerializedName("segment_count") val segmentCount: Int? = null,
    @SerializedName("main_cluster_ratio") val mainClusterRatio: Double? = null,
    val reason: String? = null
) : Serializable {
    /**
     * Has no backing field, so it is recomputed from status on every read and is never serialized.
     */
    val outcome: VoiceprintEnrollOutcome?
        get() = VoiceprintEnrollOutcome.parse(status)
}
