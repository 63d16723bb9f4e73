/*
 * Account-deletion state envelope: required success flag, optional message and data.
 */
package com.bravavio.aiows.android.common.network.bean

data class AccountDeletionStateResponse(
    val success: Boolean,
    val message: String? = null,
    val data: AccountDeletionStateData? = null
)
