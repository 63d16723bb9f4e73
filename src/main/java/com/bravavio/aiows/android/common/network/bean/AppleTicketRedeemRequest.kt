/*
 * Wraps one ticket string, which Gson maps to the "ticket" key.
 */
package com.bravavio.aiows.android.common.network.bean

data class AppleTicketRedeemRequest(
    val ticket: String
)
