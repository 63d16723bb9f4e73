package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.util.UUID

data class CloudSelectionSnapshot(
    @SerializedName("selection_id")
    val selectionId: String,
    @SerializedName("request_id")
    val requestId: String,
    @SerializedName("eligible_count")
    val eligibleCount: Int,
    @SerializedName("matching_count")
    val matchingCount: Int,
    val items: List<CloudSelectionMember>,
) {
    /** Throws IllegalArgumentException unless the id is a UUID and the items match the counts with unique, non-blank ids. */
    fun validated(): CloudSelectionSnapshot {
        // UUID.fromString throws IllegalArgumentException on a malformed id, which require would
        // also raise; the null check never fails.
        require(UUID.fromString(selectionId) != null)
        // Matching may exceed eligible, e.g. 12 matching with 10 eligible, never the reverse.
        require(eligibleCount >= 0 && matchingCount >= eligibleCount)
        // Items must be exactly the eligible set with no duplicate ids.
        require(items.size == eligibleCount && items.map(CloudSelectionMember::id).distinct().size == eligibleCount)
        require(items.all { it.id.isNotBlank() })
        return this
    }

    /** Returns the item ids not in [selected]; [selected] must be a non-empty subset of the item ids. */
    fun excluded(selected: Collection<String>): List<String> {
        val selectedSet = selected.toSet()
        // An empty selection or an unknown id fails here rather than silently excluding
        // everything.
        require(selectedSet.isNotEmpty() && items.map(CloudSelectionMember::id).toSet().containsAll(selectedSet))
        // Keeps item order; duplicates in selected collapse through the set.
        return items.map(CloudSelectionMember::id).filter { it !in selectedSet }
    }
}
