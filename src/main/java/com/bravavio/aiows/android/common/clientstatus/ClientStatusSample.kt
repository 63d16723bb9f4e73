/*
 * Carries the same client id and five nested parts as ClientStatusRequest, but no report id,
 * revision, timestamps or schema version.
 */
package com.bravavio.aiows.android.common.clientstatus

data class ClientStatusSample(
    val clientInstanceId: String,
    val app: ClientStatusApp,
    val privacy: ClientStatusPrivacy,
    val diagnostics: ClientStatusDiagnostics,
    val environment: ClientStatusEnvironment,
    val connection: ClientStatusConnection,
)
