package com.bravavio.aiows.android.trans.retranscribe

/** "提交重转写"的结果。 */
sealed interface RetranscribeSubmitResult {
    /** 已受理（含已有重转写在处理中）。[taskId] / [language] 可能为空。 */
    data class Accepted(val taskId: String?, val language: String?) : RetranscribeSubmitResult
    /** 重转写额度耗尽 */
    object QuotaExhausted : RetranscribeSubmitResult
    /** 会话无音频 */
    object NoAudio : RetranscribeSubmitResult
    /** 暂不可用 / 未完成（不可用码 / 403 / 405） */
    object Unavailable : RetranscribeSubmitResult
    /** 其它失败 */
    object Failed : RetranscribeSubmitResult
}
