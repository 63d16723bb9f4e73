package com.bravavio.aiows.android.common.network.bean

import com.bravavio.aiows.android.common.network.ResultEnvelope

/**
 * 通用 API 响应包装。
 */
data class ApiEnvelope<T>(
    override val success: Boolean = false,
    override val data: T? = null,
    override val error: TodoApiError? = null,
) : ResultEnvelope<T>
