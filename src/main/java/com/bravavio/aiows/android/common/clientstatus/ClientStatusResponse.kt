/*
 * Reply holding a success flag and a ClientStatusAck that may be null.
 */
package com.bravavio.aiows.android.common.clientstatus

data class ClientStatusResponse(
    val success: Boolean,
    val data: ClientStatusAck?,
)
