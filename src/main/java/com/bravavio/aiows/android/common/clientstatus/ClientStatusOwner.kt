/*
 * Immutable value of environment, generation and fingerprint; equality compares all three fields.
 */
package com.bravavio.aiows.android.common.clientstatus

data class ClientStatusOwner(
    val environment: String,
    val generation: Long,
    val fingerprint: String,
)
