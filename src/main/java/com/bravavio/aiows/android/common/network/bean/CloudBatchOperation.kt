/*
 * Gson-mapped record of a batch action on recordings or chat sessions, which validated() checks
 * field by field. Server-executed operations must carry six per-state counts summing to
 * serverCount; any other execution is allowed only as a prepared client export.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.util.UUID

data class CloudBatchOperation(
    @SerializedName("operation_id")
    val operationId: String,
    @SerializedName("entity_type")
    val entityType: String,
    val action: String,
    val status: String,
    @SerializedName("selected_count")
    val selectedCount: Int,
    @SerializedName("server_count")
    val serverCount: Int,
    @SerializedName("client_sample_ids")
    val clientSampleIds: List<String> = emptyList(),
    val execution: String,
    val counts: Map<String, Int>? = null,
    val ids: List<String>? = null,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("selection_id")
    val selectionId: String? = null,
    @SerializedName("confirmation_request_id")
    val confirmationRequestId: String? = null
) {
    /**
     * Only "completed" counts as finished; "prepared" does not.
     */
    val finished: Boolean get() = status == "completed"

    // Checks the payload's invariants and returns this operation; throws IllegalArgumentException otherwise.
    fun validated(): CloudBatchOperation {
        // A malformed id makes UUID.fromString throw IllegalArgumentException, so it serves as a
        // format check and the result is discarded.
        UUID.fromString(operationId)
        confirmationRequestId?.let { UUID.fromString(it) }
        require(entityType in setOf("recording", "chat_session"))
        require(action in setOf("trash", "restore", "purge", "export"))
        require(selectedCount >= serverCount && serverCount >= 0)
        require(status in setOf("queued", "running", "completed", "prepared"))
        if (execution == "server") {
            require(clientSampleIds.toSet().size == clientSampleIds.size)
            // Client ids must be distinct and, with serverCount, add up to selectedCount, e.g. 5 =
            // 3 + 2; Long arithmetic keeps the sum from overflowing.
            require(selectedCount.toLong() == serverCount.toLong() + clientSampleIds.size)
            val itemCounts = requireNotNull(counts)
            require(itemCounts.keys == setOf("pending", "in_flight", "succeeded", "failed", "skipped", "unknown"))
            // All six buckets are non-negative and together total exactly serverCount.
            require(itemCounts.values.all { it >= 0 } && itemCounts.values.sumOf { it.toLong() } == serverCount.toLong())
            // A completed operation may leave no pending or in-flight items.
            if (finished) require(itemCounts["pending"] == 0 && itemCounts["in_flight"] == 0)
        } else {
            require(execution == "client" && action == "export" && status == "prepared")
        }
        return this
    }
}
