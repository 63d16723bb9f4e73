/*
 * Immutable data for one event: scope, subscription, identity and route, with generation 0 and
 * acceptedFinal false unless set.
 */
package com.bravavio.aiows.android.common.network

data class SseEventTicket(
    val scope: SseRequestScope,
    val subscription: Long,
    val identity: SseExecutionIdentity,
    val route: SseEventRoute,
    val executionGeneration: Long = 0L,
    val acceptedFinal: Boolean = false,
)
