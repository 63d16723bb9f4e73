package com.bravavio.aiows.android.fignote.data

import com.bravavio.aiows.android.common.network.bean.TodoDto
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object TodoIdHelper {

    /**
     * Tries a plain ISO date first, then an instant converted to the device zone's local date.
     * Blank or unparsable input yields null.
     */
    fun parseLocalDateLenient(raw: String?): LocalDate? = runCatching {
        if (raw.isNullOrBlank()) return null
        runCatching { LocalDate.parse(raw) }.getOrElse {
            Instant.parse(raw).atZone(ZoneId.systemDefault()).toLocalDate()
        }
    }.getOrNull()

    fun canEditFields(todoId: String?): Boolean =
        !todoId.isNullOrBlank() && !todoId.startsWith("t:")

    fun canDelete(todo: TodoDto): Boolean = todo.todoId.isNotBlank()
}
