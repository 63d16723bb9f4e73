/*
 * Suspends until the next revision string arrives on the replies revisions channel, then returns
 * it.
 */
package com.bravavio.aiows.android.box.ota

import kotlinx.coroutines.CoroutineScope

internal class ActionsRevisionReceive(
    private val replies: OtaController.ActionsReplies,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = replies.revisions.receive()
}
