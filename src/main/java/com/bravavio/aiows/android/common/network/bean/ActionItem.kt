/*
 * Holds one action item mapped from snake_case JSON keys, plus an extension that picks one
 * non-blank string from its task and text fields.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The assignee speaker id is read from either the underscored key or the hyphenated alternate;
 * only the underscored name is written.
 */
data class ActionItem(
    @SerializedName("person") val person: String?,
    @SerializedName("task") var task: String?,
    @SerializedName("card_id") var cardId: String? = "",
    @SerializedName("todo_id") var todoId: String? = null,
    @SerializedName("text") val text: String?,
    @SerializedName("completed") var completed: Boolean? = null,
    @SerializedName("completed_at") var completedAt: String? = null,
    @SerializedName("done") var done: Boolean = false,
    @SerializedName("time") val time: String?,
    @SerializedName("assignee") var assignee: String? = null,
    @SerializedName("due_date") var dueDate: String? = null,
    @SerializedName("priority") var priority: String? = null,
    @SerializedName(value = "assignee_speaker_id", alternate = ["assignee-speaker-id"])
    var assigneeSpeakerId: String? = null,
) : Serializable

/**
 * Tries task, then text, treating null and blank alike, so task "  " with text "Call" gives
 * "Call"; if both are blank it returns "".
 */
fun ActionItem.readingText(): String = task?.ifBlank { null } ?: text?.ifBlank { null } ?: ""
