package com.bravavio.aiows.android.trans.retranscribe

import com.bravavio.aiows.android.common.network.bean.RetranscribeData

/**
 * 重新转录"derived version"标记的**纯解析结果**（无 Android 依赖，JVM 可测）。
 *
 * 重新转录是派生版本，唯一来源是详情响应的 [RetranscribeData]。本类只负责把它
 * 归一成展示决策需要的字段：数据缺失时统一收敛到"不展示"（ABSENT），
 * 无法识别的状态归为 [Status.NONE]。
 */
data class RetranscribeMarker(
    /** 是否存在已完成的重新转录（后台派生版本已出）。 */
    val available: Boolean,
    /** 重新转录任务状态；未参与则为 [Status.NONE]。 */
    val status: Status,
    /** 关联任务 id；空白视为无。 */
    val taskId: String?,
    /** 转录语言；空白视为无。失败可重试时用于预选语言。 */
    val language: String?,
    /** FAILED 时是否可重试；缺失按可重试处理。 */
    val retryable: Boolean,
    /** 自动检测到的卡片原始语种；可能为 null。 */
    val detectedLanguage: String? = null
) {
    /** 重新转录任务状态。 */
    enum class Status { NONE, PROCESSING, SUCCEEDED, FAILED }

    /**
     * ABSENT keeps retryable true so it agrees with the parser, which treats a missing retryable
     * flag as retryable.
     */
    companion object {
        /** 绝对兜底：无标记即隐藏。 */
        val ABSENT = RetranscribeMarker(
            available = false,
            status = Status.NONE,
            taskId = null,
            language = null,
            retryable = true
        )

        /**
         * 从详情的 [RetranscribeData] 解析标记。`status` 字符串按
         * succeeded / processing / failed 映射，其余（含缺失）一律 [Status.NONE]。
         *
         * @param data 详情中的 `retranscribe` 对象；null（缺失）→ ABSENT。
         */
        fun of(data: RetranscribeData?): RetranscribeMarker {
            // A missing retranscribe object maps to the shared ABSENT value instead of a marker
            // built from nulls.
            if (data == null) return ABSENT
            // A nullable flag counts only when it is exactly true; null or false both hide the
            // finished version.
            val available = data.available == true
            // Matching is exact and case-sensitive, so "Succeeded" or an unknown value becomes
            // NONE.
            val status = when (data.status) {
                "succeeded" -> Status.SUCCEEDED
                "processing" -> Status.PROCESSING
                "failed" -> Status.FAILED
                else -> Status.NONE
            }
            // Blank taskId and language become null so callers need only a null check;
            // detectedLanguage passes through unchanged.
            return RetranscribeMarker(
                available = available,
                status = status,
                taskId = data.taskId?.takeIf { it.isNotBlank() },
                language = data.transcribeLanguage?.takeIf { it.isNotBlank() },
                retryable = data.retryable != false, // 缺省按可重试
                detectedLanguage = data.detectedLanguage
            )
        }
    }
}
