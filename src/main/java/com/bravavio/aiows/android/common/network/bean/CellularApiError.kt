package com.bravavio.aiows.android.common.network.bean

import com.bravavio.aiows.android.common.network.ResultEnvelopeError

/**
 * Error model of the `{success,data,error}` response envelope.
 *
 * `{success,data,error}` 响应封装的错误模型。
 */
data class CellularApiError(
    override val code: String? = null,
    override val message: String? = null,
) : ResultEnvelopeError
