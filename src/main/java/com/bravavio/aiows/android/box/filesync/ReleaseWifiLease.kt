package com.bravavio.aiows.android.box.filesync

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin

/**
 * Cancels a still-running acquisition and closes the lease of a completed one
 * unless it has been retained.
 */
internal suspend fun releaseWifiLease(
    pending: Deferred<Mr20WifiNetworkResult>,
    retained: Ref.ObjectRef<Mr20WifiNetworkLease>,
) {
    // Cancel and wait first, so a lease cannot be produced after this function decides whether to
    // close it.
    if (!pending.isCompleted) pending.cancelAndJoin()
    // A retained lease belongs to the caller, and a cancelled acquisition has no lease to close.
    if (retained.element != null || !pending.isCompleted) return
    runCatching { pending.await() }.getOrNull().let { it as? Mr20WifiNetworkResult.Available }?.lease?.close()
}
