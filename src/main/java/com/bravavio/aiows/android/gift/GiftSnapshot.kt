/*
 * Gson-mapped gift status. valid rejects a snapshot with an unexpected amount or state,
 * inconsistent quotas, or, when claimed, timestamps that do not parse.
 */
package com.bravavio.aiows.android.gift

import com.google.gson.annotations.SerializedName

import java.time.Instant

data class GiftSnapshot(
    val state: String? = null,
    val amount: Int? = null,
    @SerializedName("remaining_quota") val remaining: Long? = null,
    @SerializedName("home_visible") val homeVisible: Boolean = false,
    @SerializedName("auto_prompt") val autoPrompt: Boolean = false,
    @SerializedName("claimed_at") val claimedAt: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("total_quota") val total: Long? = null,
    @SerializedName("progress_total_quota") val progressTotal: Long? = null,
) {
    fun valid(): Boolean {
        if (amount != 40 || state !in setOf("eligible", "claimed", "ineligible")) return false
        if (remaining != null && remaining < 0) return false
        // A total below zero fails, and so does a remaining above total. For example, remaining 50
        // with total 40 is invalid, while a null total skips this check.
        total?.let { if (it < 0 || (remaining != null && remaining > it)) return false }
        // Both timestamps must parse as ISO-8601 instants, and only for claimed snapshots.
        return state != "claimed" || (validTime(claimedAt) && validTime(expiresAt))
    }

    private fun validTime(value: String?): Boolean =
        value != null && runCatching { Instant.parse(value) }.isSuccess
}
