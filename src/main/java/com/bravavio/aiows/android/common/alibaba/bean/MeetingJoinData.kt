/*
 * Join result holding URL, task id and quota; every field is nullable and defaults to null.
 */
package com.bravavio.aiows.android.common.alibaba.bean

import com.google.gson.annotations.SerializedName

data class MeetingJoinData(
    @SerializedName("meeting_join_url")
    var meetingJoinUrl: String? = null,

    @SerializedName("task_id")
    val taskId: String? = null,

    val quota_info: QuotaInfo? = null
)
