package com.bravavio.aiows.android.common.network

import com.google.gson.annotations.SerializedName

/**
 * Request body for creating a todo
 */
data class CreateTodoBody(
    val title: String,
    val content: String? = null,
    @SerializedName("due_date")
    val dueDate: String? = null
)
