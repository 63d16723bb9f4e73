package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.ResultEnvelope

/**
 * 非分页信封：没有 has_more/next_cursor，只暴露 [data]。
 */
data class MemoryEnvelope<T>(
    @SerializedName("success") override val success: Boolean = false,
    @SerializedName("data")    override val data: T? = null,
    @SerializedName("error")   override val error: MemoryError? = null,
) : ResultEnvelope<T>
