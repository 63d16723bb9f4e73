/*
 * A sealed result lets callers branch exhaustively with when. The two singleton cases carry no
 * data, while the three failure cases each carry a reason and an optional error code.
 */
package com.bravavio.aiows.android.upload

/** OSS 上传的业务级判定。 */
sealed class OssOutcome {
    object Success : OssOutcome()

    object AwaitingReview : OssOutcome()

    data class Recoverable(
        val reason: String,
        val errorCode: String? = null,
    ) : OssOutcome()

    data class BusinessReject(
        val reason: String,
        val errorCode: String? = null,
    ) : OssOutcome()

    /** 文件被云侧配额拒绝。 */
    data class QuotaRejected(
        val reason: String,
        val errorCode: String? = null,
    ) : OssOutcome()
}
