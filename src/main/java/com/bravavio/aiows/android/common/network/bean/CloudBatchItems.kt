/*
 * Gson-mapped page of CloudBatchItem entries for one operation, with hasMore and an optional
 * nextCursor for paging.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class CloudBatchItems(
    @SerializedName("operation_id")
    val operationId: String,
    val items: List<CloudBatchItem>,
    @SerializedName("has_more")
    val hasMore: Boolean,
    @SerializedName("next_cursor")
    val nextCursor: String? = null
)
