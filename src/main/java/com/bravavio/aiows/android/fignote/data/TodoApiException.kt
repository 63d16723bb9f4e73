package com.bravavio.aiows.android.fignote.data

import com.bravavio.aiows.android.common.network.bean.TodoApiError

/** A todo API failure: the server's error and, for HTTP failures, the HTTP status. */
open class TodoApiException(
    val error: TodoApiError,
    val httpStatus: Int? = null,
) : RuntimeException(error.message.ifBlank { error.code })
