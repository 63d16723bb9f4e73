package com.bravavio.aiows.android.common.network

import retrofit2.HttpException

/**
 * 配额拒绝判定。
 *
 * ```
 * isQuota = httpStatus == 429  ||  businessCode startsWith "quota/"
 * ```
 */
object TranscriptionQuotaGate {

    /** 配额类业务错误码的命名空间前缀。 */
    private const val QUOTA_NAMESPACE_PREFIX = "quota/"

    /** HTTP 429 同样视为配额拒绝。 */
    const val HTTP_TOO_MANY_REQUESTS = 429

    data class Rejection(
        /** HTTP status code,非 HttpException 时为 null。 */
        val httpStatus: Int?,
        /** 信封业务错误(读得见 code),否则 null。 */
        val businessError: HttpErrors.BusinessError?,
    ) {
        /**
         * 是否命中"配额拒绝"形状。
         */
        fun isQuota(): Boolean = isQuotaRejection(httpStatus, businessError?.code)
    }

    /**
     * 主判定:`(httpStatus, businessCode)` → 是否命中配额拒绝。纯判断,无 IO。
     */
    fun isQuotaRejection(httpStatus: Int?, businessCode: String?): Boolean {
        // HTTP 429 counts as a quota rejection whatever the business code is, including when there
        // is none.
        if (httpStatus == HTTP_TOO_MANY_REQUESTS) return true
        // A null code becomes an empty string, which never matches the prefix.
        val code = businessCode.orEmpty()
        return code.startsWith(QUOTA_NAMESPACE_PREFIX)
    }

    /**
     * 调用方便捷形态:把错误一次性转成统一的 [Rejection]。
     */
    fun classify(error: Throwable): Rejection {
        // This is null for anything that is not an HttpException. In that case only the business
        // code can mark the error as a quota rejection.
        val httpCode = (error as? HttpException)?.code()
        val bizError = HttpErrors.businessError(error)
        return Rejection(httpCode, bizError)
    }
}
