/*
 * Identifies one SSE request by user, account token, environment, channel and client message id.
 */
package com.bravavio.aiows.android.common.network

import com.bravavio.aiows.android.auth.AccountEpochToken

data class SseRequestScope(
    val userId: String,
    val account: AccountEpochToken,
    val environment: String,
    val channelId: String,
    val clientMessageId: String,
    val requestInstance: Long = 0L,
) {
    /**
     * Ignores clientMessageId and requestInstance, so different requests on one channel still
     * match.
     */
    fun sameRuntimeChannel(other: SseRequestScope?): Boolean =
        other != null && userId == other.userId && account == other.account &&
            environment == other.environment && channelId == other.channelId
}
