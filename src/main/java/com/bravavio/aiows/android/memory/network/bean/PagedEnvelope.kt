package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.ResultEnvelope

/**
 * 分页信封：data 为一页数组，带 has_more / next_cursor。
 */
data class PagedEnvelope<T>(
    @SerializedName("success")     override val success: Boolean = false,
    @SerializedName("data")        override val data: List<T>? = null,
    @SerializedName("has_more")    val hasMore: Boolean? = null,
    @SerializedName("next_cursor") val nextCursor: String? = null,
    @SerializedName("error")       override val error: MemoryError? = null,
) : ResultEnvelope<List<T>>
