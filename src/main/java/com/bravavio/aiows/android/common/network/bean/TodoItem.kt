package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class TodoItem(
    @SerializedName("card_id")
    var cardId: String = "",

    @SerializedName("todo_id")
    var todoId: String,

    @SerializedName("id")
    var id: String,

    /** 待办文本内容 */
    @SerializedName("text")
    val text: String,

    /** 是否已完成 */
    @SerializedName("done")
    var done: Boolean,

    @SerializedName("time")
    val time: String?
)
