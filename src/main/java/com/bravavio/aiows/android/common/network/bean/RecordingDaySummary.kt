/*
 * Describes a day's generated summary with its status, kind and text, plus optional metadata
 * mapped from snake_case JSON keys.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class RecordingDaySummary(
    val status: String,
    val kind: String?,
    val reason: String?,
    val headline: String?,
    val body: String?,
    @SerializedName("generated_at") val generatedAt: String? = null,
    @SerializedName("source_card_ids") val sourceCardIds: List<String>? = null,
    val language: String? = null,
    @SerializedName("showing_previous") val showingPrevious: Boolean? = null,
    @SerializedName("can_retry") val canRetry: Boolean? = null,
    val fingerprint: String? = null,
    @SerializedName("pending_card_count") val pendingCardCount: Int? = null,
) {
    /**
     * True when status is "ready" or showingPrevious is true, and kind is "full" or "light". A
     * null kind fails the set check. For example, status "pending", showingPrevious true and kind
     * "light" gives true.
     */
    fun canDisplay(localPending: Boolean): Boolean {
        return (status == "ready" || showingPrevious == true) && kind in setOf("full", "light")
    }
}
