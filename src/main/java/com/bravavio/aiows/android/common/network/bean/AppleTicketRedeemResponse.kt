package com.bravavio.aiows.android.common.network.bean

/**
 * Apple ticket redeem response data.
 */
data class AppleTicketRedeemResponse(
    val success: Boolean,
    val message: String? = null,
    val data: AppleTicketRedeemData? = null
)
