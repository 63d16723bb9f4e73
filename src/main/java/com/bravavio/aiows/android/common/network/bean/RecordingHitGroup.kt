package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * 搜索命中的分组壳：`total` / `items` / `has_more` / `error` / `next_cursor`（组内分页游标）。
 * 所有字段都带默认值。
 */
data class RecordingHitGroup(
    val total: Int = 0,
    val items: List<RecordingHitBean> = emptyList(),
    @SerializedName("has_more") val hasMore: Boolean = false,
    val error: String? = null,
    @SerializedName("next_cursor") val nextCursor: String? = null,
)
