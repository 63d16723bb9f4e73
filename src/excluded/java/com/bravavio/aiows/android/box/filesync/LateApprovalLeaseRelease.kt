package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin

internal suspend fun releaseLateApprovalLease(
    session: Mr20WifiImportTransport.ActiveSession,
    pending: Deferred<Mr20WifiNetworkResult>,
) {
    // Cancel and wait for the acquire to finish, so it can no longer deliver a lease after the
    // checks below.
    if (!pending.isCompleted) {
        pending.cancelAndJoin()
    }
    // If the session already holds a lease, or the acquire ended without completing, there is
    // nothing stray to close.
    if (session.lease != null || !pending.isCompleted) return
    // A lease that arrived after the session stopped waiting is never adopted, so close it here.
    (runCatching { pending.await() }.getOrNull() as? Mr20WifiNetworkResult.Available)?.lease?.close()
}
