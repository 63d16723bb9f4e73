/*
 * Suspends until the next subscription result arrives on the replies subscription channel, then
 * returns that boolean.
 */
package com.bravavio.aiows.android.box.ota

import kotlinx.coroutines.CoroutineScope

internal class ActionsSubscriptionReceive(
    private val replies: OtaController.ActionsReplies,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = replies.subscription.receive()
}
