/*
 * Immutable value of three strings (result, reportId and observedAt), compared field by field.
 */
package com.bravavio.aiows.android.common.clientstatus

data class ClientStatusLogRequest(
    val result: String,
    val reportId: String,
    val observedAt: String,
)
