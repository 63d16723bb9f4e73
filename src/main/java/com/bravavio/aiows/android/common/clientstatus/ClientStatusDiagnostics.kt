/*
 * Diagnostic state for a status report, including the last log request, if any.
 */
package com.bravavio.aiows.android.common.clientstatus

data class ClientStatusDiagnostics(
    val permission: String,
    val sdk: String,
    val restartRequired: Boolean,
    val lastLogRequest: ClientStatusLogRequest?,
)
