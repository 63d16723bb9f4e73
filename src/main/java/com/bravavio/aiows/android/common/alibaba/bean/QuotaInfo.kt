/*
 * Used and remaining seconds, a daily limit and an internal flag; with no defaults, Kotlin callers
 * must pass all four.
 */
package com.bravavio.aiows.android.common.alibaba.bean

import com.google.gson.annotations.SerializedName

data class QuotaInfo(
    @SerializedName("used_seconds")
    val usedSeconds: Long,
    @SerializedName("remaining_seconds")
    val remainingSeconds: Long,
    @SerializedName("daily_limit")
    val dailyLimit: Long,
    @SerializedName("is_internal")
    val isInternal: Boolean
)
