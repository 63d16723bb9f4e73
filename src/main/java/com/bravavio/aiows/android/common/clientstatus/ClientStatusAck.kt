/*
 * The server's acknowledgement of a status report, with revision and optional receive time.
 */
package com.bravavio.aiows.android.common.clientstatus

data class ClientStatusAck(
    val accepted: Boolean,
    val clientInstanceId: String,
    val reportId: String,
    val revision: Long,
    val receivedAt: String?,
)
