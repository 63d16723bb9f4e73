/*
 * Data of an account-deletion start reply: channel, masked recipient and subscription flag, all
 * nullable.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class AccountDeletionStartData(
    val channel: String? = null,
    @SerializedName("sent_to_masked") val sentToMasked: String? = null,
    @SerializedName("has_active_subscription") val hasActiveSubscription: Boolean? = null,
)
