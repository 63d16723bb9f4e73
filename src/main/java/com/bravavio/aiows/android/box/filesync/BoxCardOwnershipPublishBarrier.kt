/*
 * Runs three suspend steps in a fixed order: persist ownership, publish the home card, then start
 * offline bind. A persistence failure stops the sequence before publishing, while publish errors
 * are swallowed.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.CancellationException

internal object BoxCardOwnershipPublishBarrier {
    suspend fun execute(
        persistOwnership: suspend () -> Unit,
        publishHomeCard: suspend () -> Unit,
        startOfflineBind: suspend () -> Unit
    ): BoxCardOwnershipPublishResult
    {
        try {
            persistOwnership()
        } catch (cancelled: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a persistence failure.
            throw cancelled
        } catch (_: Exception) {
            return BoxCardOwnershipPublishResult.OWNERSHIP_PERSIST_FAILED
        }

        try {
            publishHomeCard()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Publishing failure is tolerated; ownership is already persisted.
        }

        // Not wrapped, so any exception from this step reaches the caller instead of becoming a
        // result value.
        startOfflineBind()
        return BoxCardOwnershipPublishResult.COMMITTED_AND_BIND_STARTED
    }
}
