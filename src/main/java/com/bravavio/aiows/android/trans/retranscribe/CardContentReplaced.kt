/*
 * Two overloads share one check; the Throwable one takes the status and business code from an
 * HttpException.
 */
package com.bravavio.aiows.android.trans.retranscribe

import com.bravavio.aiows.android.common.network.HttpErrors
import retrofit2.HttpException

/**
 * 卡片内容已被替换（409 + `card/transcript-replaced`）的判定。
 */
object CardContentReplaced {
    private const val HTTP_CONFLICT = 409
    private const val CODE = "card/transcript-replaced"

    // 纯布尔入口：不需要构造 Retrofit.Response。
    fun matches(httpStatus: Int?, businessCode: String?): Boolean =
        httpStatus == HTTP_CONFLICT && businessCode == CODE

    /**
     * Any error that is not an HttpException returns false without reading a business code.
     */
    fun matches(error: Throwable): Boolean =
        (error as? HttpException)?.let {
            matches(it.code(), HttpErrors.peekBusinessCode(it))
        } ?: false
}
