package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.ResultEnvelopeError

/** memory 信封的 error 对象 */
data class MemoryError(
    @SerializedName("code")        override val code: String?,
    @SerializedName("message")     override val message: String?,
    @SerializedName("http_status") override val httpStatus: Int? = null,
) : ResultEnvelopeError
