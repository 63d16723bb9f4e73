/*
 * Gson-mapped body of an accepted retranscription request, carrying task id and language.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class RetranscribeAccepted(
    @SerializedName("task_id")
    val taskId: String? = null,
    @SerializedName("transcribe_language")
    val transcribeLanguage: String? = null,
)
