/*
 * Turns any thrown error into a user-facing message string, logging it first. Retrofit
 * HttpExceptions go through HttpErrors.businessError, and some "auth/" codes also ask
 * SessionExpiryUiRuntime for reauthentication before their message is returned. Otherwise the
 * server message or a status-code message is used. Other throwables go to NetworkErrorClassifier
 * and then to their own message. isAuthError and needsRelogin let callers test an error code
 * without an exception.
 */
package com.bravavio.aiows.android.common.utils

import android.content.Context
import android.util.Log

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.SessionExpiryUiRuntime
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.NetworkErrorClassifier

import retrofit2.HttpException

/**
 * 网络错误处理工具类
 * 
 * 用于统一处理各种网络和业务异常，并提供友好的错误提示信息。
 * 支持HTTP错误、业务错误、网络错误等多种异常类型的处理。
 */
object ErrorHandler {

    private const val TAG = "ErrorHandler"

    /**
     * 处理异常并返回友好的错误消息
     * 
     * 根据异常类型和错误码生成相应的友好错误提示，
     * 并在需要时触发相应的业务逻辑（如退出登录）。
     *
     * @param context 上下文环境，用于获取字符串资源
     * @param throwable 异常对象
     * @return 返回友好的错误提示信息
     */
    fun handleError(context: Context, throwable: Throwable): String {
        Log.e(TAG, "Handling error", throwable)

        // The helpers below always receive the application context, even when the caller passes an
        // Activity.
        val appContext = context.applicationContext

        return when (throwable) {
            is HttpException -> handleHttpError(appContext, throwable)
            else -> handleGenericError(appContext, throwable)
        }
    }
    
    /**
     * 处理HTTP异常
     * 
     * 解析HTTP错误响应，提取业务错误码并进行相应处理。
     * 支持标准HTTP状态码和自定义业务错误码。
     *
     * @param context 上下文环境，用于获取字符串资源
     * @param exception HTTP异常对象
     * @return 返回相应的错误提示信息
     */
    private fun handleHttpError(context: Context, exception: HttpException): String {
        // 尝试从错误响应中解析详细的错误信息
        val businessError = HttpErrors.businessError(exception)

        // 处理业务级别的错误码
        return when (businessError?.code) {
            "auth/user-disabled" -> context.getString(R.string.error_user_disabled) // 用户已被禁用

            "auth/invalid-token", "auth/token-revoked" -> {
                // Invalid and revoked tokens share this branch, and each hit requests
                // reauthentication before the message is built; "auth/user-disabled" above returns
                // a message without doing so.
                handleInvalidToken(context)
                context.getString(R.string.error_login_invalid) // 登录已失效
            }

            "auth/token-expired" -> {
                handleTokenExpired(context)
                context.getString(R.string.error_login_expired) // 登录已过期
            }

            "auth/no-credentials" -> {
                handleNoCredentials(context)
                context.getString(R.string.error_please_login) // 请先登录
            }

            else -> {
                // 使用业务错误的消息或者基于HTTP状态码的默认消息
                businessError?.message ?: getDefaultErrorMessage(context, exception.code())
            }
        }
    }
    
    /**
     * 处理通用异常
     * 
     * 处理非HTTP异常类型，如网络连接失败、超时等。
     * 提供用户友好的错误提示信息。
     *
     * @param context 上下文环境，用于获取字符串资源
     * @param throwable 异常对象
     * @return 返回相应的错误提示信息
     */
    private fun handleGenericError(context: Context, throwable: Throwable): String {
        // Fallback order is a classifier resource, then the throwable's message, then
        // error_unknown, which is used only when there is no classifier match and the message is
        // null.
        return NetworkErrorClassifier.messageResOrNull(throwable)
            ?.let { context.getString(it) }
            ?: throwable.message
            ?: context.getString(R.string.error_unknown)
    }
    
    /**
     * 获取默认的HTTP错误消息
     * 
     * 根据HTTP状态码返回相应的友好错误提示。
     * 覆盖常见的HTTP状态码。
     *
     * @param context 上下文环境，用于获取字符串资源
     * @param httpCode HTTP状态码
     * @return 返回对应的错误提示信息
     */
    private fun getDefaultErrorMessage(context: Context, httpCode: Int): String {
        // Reached only when the business error is absent or its message is null; 502 and 503 share
        // one text, and any other code, such as 418, is inserted into a formatted string.
        return when (httpCode) {
            400 -> context.getString(R.string.error_400_bad_request) // 请求参数错误
            401 -> context.getString(R.string.error_401_auth_failed) // 身份验证失败
            403 -> context.getString(R.string.error_403_access_denied) // 禁止访问
            404 -> context.getString(R.string.error_404_not_found) // 请求的资源不存在
            500 -> context.getString(R.string.error_500_server) // 服务器内部错误
            502, 503 -> context.getString(R.string.error_503_unavailable) // 服务暂时不可用
            else -> context.getString(R.string.error_http_with_code, httpCode) // HTTP错误 ($httpCode)
        }
    }

    /**
     * 处理Token过期的情况
     * 
     * 触发会话过期处理逻辑，导航到登录页面。
     *
     * @param context 上下文环境，用于导航操作
     */
    private fun handleTokenExpired(context: Context) {
        Log.w(TAG, "Token expired, logging out user")
        goToLogin(context)
    }

    /**
     * 处理Token无效的情况
     * 
     * 触发会话过期处理逻辑，导航到登录页面。
     *
     * @param context 上下文环境，用于导航操作
     */
    private fun handleInvalidToken(context: Context) {
        Log.w(TAG, "Invalid token, logging out user")
        goToLogin(context)
    }

    /**
     * 处理无凭据的情况
     * 
     * 触发会话过期处理逻辑，导航到登录页面。
     *
     * @param context 上下文环境，用于导航操作
     */
    private fun handleNoCredentials(context: Context) {
        Log.w(TAG, "No credentials, redirecting to login")
        goToLogin(context)
    }
    
    /**
     * 导航到登录页面
     * 
     * 请求重新认证。
     *
     * @param context 上下文环境
     */
    private fun goToLogin(context: Context) {
        // All three auth branches funnel into this one call, so how reauthentication starts can be
        // changed here alone.
        SessionExpiryUiRuntime.requestReauthentication(context)
    }
    
    /**
     * 检查是否为认证相关错误
     * 
     * 判断给定的错误代码是否为认证相关错误。
     *
     * @param errorCode 错误代码
     * @return true如果是认证相关错误，false否则
     */
    fun isAuthError(errorCode: String?): Boolean {
        // Null gives false; any code with the "auth/" prefix counts, including
        // "auth/user-disabled", which needsRelogin rejects.
        return errorCode?.startsWith("auth/") == true
    }
    
    /**
     * 检查是否需要重新登录
     * 
     * 判断给定的错误代码是否要求用户重新登录。
     *
     * @param errorCode 错误代码
     * @return true如果需要重新登录，false否则
     */
    fun needsRelogin(errorCode: String?): Boolean {
        // This set matches the codes whose handleHttpError branches call goToLogin; keep the two
        // in step when adding an auth code.
        return when (errorCode) {
            "auth/token-revoked", "auth/invalid-token", "auth/token-expired", "auth/no-credentials" -> true
            else -> false
        }
    }
}
