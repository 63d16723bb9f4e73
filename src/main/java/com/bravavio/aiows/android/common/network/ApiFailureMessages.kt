/*
 * Failure texts whose defaults chain: timeout falls back to network, and network and unavailable
 * fall back to fallback.
 */
package com.bravavio.aiows.android.common.network

data class ApiFailureMessages(
    val fallback: String,
    val unavailable: String = fallback,
    val network: String = fallback,
    val timeout: String = network,
)
