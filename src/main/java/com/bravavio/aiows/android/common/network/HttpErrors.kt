/*
 * Extracts business error details from the error body of a Retrofit HttpException. businessError
 * and businessCode read the body with string(), and a response body can be read only once, while
 * peekBusinessCode reads through a peeked source so the body stays readable afterwards. All three
 * send the text to parse, and any non-HTTP error, read failure or JSON failure gives null.
 */
package com.bravavio.aiows.android.common.network

import com.google.gson.Gson
import com.bravavio.aiows.android.common.network.bean.ErrorResponse
import retrofit2.HttpException

/**
 * 提取 HTTP 错误响应体中的业务错误信息。
 *
 * 错误响应体按 [ErrorResponse] 解析，取其中的 error 字段。
 */
object HttpErrors {

    private val gson: Gson = WireGson.instance

    data class BusinessError(
        val code: String?,
        val message: String?,
        val taskId: String? = null
    )

    /**
     * 从 [HttpException] 的错误响应体中读取业务错误码。
     * - 响应内容为空、非 JSON、缺少 `code` 字段时返回 null。
     * - 读取与解析失败均返回 null，调用方无需 try/catch。
     */
    fun businessCode(error: Throwable): String? = businessError(error)?.code

    fun businessError(error: Throwable): BusinessError? {
        if (error !is HttpException) return null
        val raw = runCatching { error.response()?.errorBody()?.string() }.getOrNull()
        return parse(raw)
    }

    /**
     * 通过 BufferedSource.peek() 读取错误码，不消费原 body。
     */
    fun peekBusinessCode(error: Throwable): String? {
        if (error !is HttpException) return null
        val raw = runCatching {
            val source = error.response()?.errorBody()?.source() ?: return@runCatching null
            source.peek().readUtf8()
        }.getOrNull()
        return parse(raw)?.code
    }

    private fun parse(raw: String?): BusinessError? {
        if (raw.isNullOrBlank()) return null
        val detail = runCatching { gson.fromJson(raw, ErrorResponse::class.java)?.error }
            .getOrNull() ?: return null
        // Blank strings become null, so {"error":{"code":" ","message":"x"}} yields code null,
        // message "x", taskId null.
        val code = detail.code?.takeIf { it.isNotBlank() }
        val message = detail.message?.takeIf { it.isNotBlank() }
        val taskId = detail.taskId?.takeIf { it.isNotBlank() }
        return BusinessError(code = code, message = message, taskId = taskId)
    }
}
