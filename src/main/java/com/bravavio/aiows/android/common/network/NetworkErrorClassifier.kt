/*
 * Maps an exception thrown by a network call to a user-facing string resource, or to null.
 */
package com.bravavio.aiows.android.common.network

import com.bravavio.aiows.android.R

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object NetworkErrorClassifier {
    /**
     * Order matters: SocketTimeoutException is an IOException, so it must be checked before the
     * generic IOException branch.
     */
    fun messageResOrNull(throwable: Throwable): Int? = when (throwable) {
        is SocketTimeoutException -> R.string.error_timeout
        is UnknownHostException, is ConnectException -> R.string.error_network
        is IOException -> R.string.error_network
        else -> null
    }
}
