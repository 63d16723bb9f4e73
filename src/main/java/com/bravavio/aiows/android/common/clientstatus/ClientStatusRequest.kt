/*
 * Status payload carrying client and report ids, an expected revision and timestamps, plus nested
 * app, privacy, diagnostics, environment and connection parts.
 */
package com.bravavio.aiows.android.common.clientstatus

data class ClientStatusRequest(
    val schemaVersion: Int = 1,
    val clientInstanceId: String,
    val reportId: String,
    val expectedRevision: Long,
    val observedAt: String,
    val lastForegroundAt: String?,
    val app: ClientStatusApp,
    val privacy: ClientStatusPrivacy,
    val diagnostics: ClientStatusDiagnostics,
    val environment: ClientStatusEnvironment,
    val connection: ClientStatusConnection,
)
