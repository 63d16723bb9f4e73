/*
 * Request body for starting account deletion; channel may be null.
 */
package com.bravavio.aiows.android.common.network.bean

data class AccountDeletionStartRequest(
    val channel: String? = null
)
