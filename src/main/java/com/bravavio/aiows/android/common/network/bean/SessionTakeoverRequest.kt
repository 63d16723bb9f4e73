/*
 * Session takeover request body, with ticket and client instance id sent as snake_case keys.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class SessionTakeoverRequest(
    @SerializedName("takeover_ticket") val takeoverTicket: String,
    @SerializedName("client_instance_id") val clientInstanceId: String,
) {
    /**
     * Returns a constant, so printing the request shows neither field.
     */
    override fun toString(): String = "SessionTakeoverRequest(redacted)"
}
