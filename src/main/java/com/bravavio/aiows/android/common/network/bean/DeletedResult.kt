package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class DeletedResult(
    @SerializedName("todo_id")
    val todoId: String = "",
    val deleted: Boolean = false
)
