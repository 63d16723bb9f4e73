/*
 * Payload of a stop reply, carrying only the task's id.
 */
package com.bravavio.aiows.android.common.alibaba.bean

import com.google.gson.annotations.SerializedName

data class StopMeetingData(
    @SerializedName("taskId")
    val taskId: String
)
