package com.bravavio.aiows.android.fignote.data

import com.bravavio.aiows.android.common.network.bean.TodoApiError

/** 本条 TODO 不可删除。 */
class NotDeletableException(error: TodoApiError) : TodoApiException(error)
