/*
 * Answers quota questions from a QuotaCheckData that may be null; every check gives false or null
 * when data is missing.
 */
package com.bravavio.aiows.android.common.network

import com.bravavio.aiows.android.common.network.bean.QuotaCheckData

/**
 * 配额事实查询：基于 QuotaCheckData 的纯函数判定。
 */
object QuotaCheckFacts {
    private const val REASON_CODE_NO_BOUND_DEVICE = "no_bound_device"

    fun requiresDeviceBinding(data: QuotaCheckData?): Boolean {
        if (data == null || data.canRecord) return false
        // Applies only when recording is refused, and the code is trimmed and lowercased first, so
        // " No_Bound_Device " matches.
        return data.reasonCode?.trim()?.lowercase() == REASON_CODE_NO_BOUND_DEVICE
    }

    fun isTranscriptionExhausted(data: QuotaCheckData?): Boolean {
        return data?.transcriptionQuotaOk == false
    }

    fun isTranscriptionNearlyExhausted(data: QuotaCheckData?): Boolean {
        if (isTranscriptionExhausted(data)) return false
        val quota = data?.quotaInfo ?: return false
        val remaining = quota.remainingSeconds ?: return false
        val daily = quota.dailyLimit ?: return false
        // A daily limit of 3600 gives a threshold of 600 s, and a limit of 36000 gives 3600 s.
        val threshold = maxOf(10 * 60L, daily / 10L)
        return remaining <= threshold
    }

    fun transcriptionRemainingMinutes(data: QuotaCheckData?): Long? {
        if (!isTranscriptionNearlyExhausted(data)) return null
        val remainingSeconds = data?.quotaInfo?.remainingSeconds ?: return null
        // Division rounds down with a floor of 1, so 59 s gives 1 and 150 s gives 2.
        return (remainingSeconds / 60L).coerceAtLeast(1L)
    }

    fun isAiChatExhausted(data: QuotaCheckData?): Boolean {
        // canSend decides when present; otherwise remainingQuota ≤ 0 decides, and if both are null
        // the result is false.
        return data?.aiQuota?.let { aiQuota ->
            aiQuota.canSend?.let { !it }
                ?: aiQuota.remainingQuota?.let { it <= 0L }
                ?: false
        } ?: false
    }
}
