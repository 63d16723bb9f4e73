package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Not every parameter has a default, so Gson skips the constructor; a missing key leaves a field
 * null or false even where a default is declared.
 */
data class TodoDto(
    @SerializedName("todo_id") val todoId: String,
    val source: TodoSource,
    val title: String,
    val content: String = "",
    val completed: Boolean = false,
    @SerializedName("completed_at") val completedAt: String? = null,
    @SerializedName("due_date") val dueDate: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("updated_at") val updatedAt: String = "",
    val parent: TodoParent? = null,
    val assignee: String? = null,
    val priority: String? = null
)
