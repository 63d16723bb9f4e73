/*
 * Models an ID token refresh outcome. fromError yields only CredentialInvalid or NetworkError.
 */
package com.bravavio.aiows.android.auth

import retrofit2.HttpException

/**
 * 刷新 id_token 的结果。
 *
 * 区分"凭证真正失效（CredentialInvalid）"与"其他错误（NetworkError）"，
 * 另有成功（Success）与被并发刷新取代（Superseded）。
 */
sealed class RefreshResult {
    /** 刷新成功。 */
    object Success : RefreshResult()

    /** 刷新被并发刷新取代。 */
    object Superseded : RefreshResult()

    /** refresh_token 不被服务端接受（HTTP 401/403）。 */
    object CredentialInvalid : RefreshResult()

    /**
     * 401/403 以外的错误。
     *
     * [cause] 是底层原因。
     */
    data class NetworkError(val cause: Throwable?) : RefreshResult()

    companion object {
        /** 根据异常判定结果：HTTP 401/403 为 CredentialInvalid，其余为 NetworkError。 */
        fun fromError(error: Throwable): RefreshResult = when {
            // Only a Retrofit HttpException with code 401 or 403 counts as invalid credentials. A
            // 500 or an IOException becomes NetworkError, keeping the error as its cause.
            error is HttpException && (error.code() == 401 || error.code() == 403) ->
                CredentialInvalid
            else -> NetworkError(error)
        }
    }
}
