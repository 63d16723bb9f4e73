/*
 * Account-deletion state data: status plus deactivation and recoverable-until times, kept as
 * nullable raw strings.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class AccountDeletionStateData(
    val status: String? = null,
    @SerializedName("deactivated_at") val deactivatedAt: String? = null,
    @SerializedName("recoverable_until") val recoverableUntil: String? = null,
)
