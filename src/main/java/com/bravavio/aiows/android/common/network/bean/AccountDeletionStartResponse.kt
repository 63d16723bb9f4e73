/*
 * Account-deletion start envelope: required success flag, optional message and data.
 */
package com.bravavio.aiows.android.common.network.bean

data class AccountDeletionStartResponse(
    val success: Boolean,
    val message: String? = null,
    val data: AccountDeletionStartData? = null
)
