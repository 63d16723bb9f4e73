package com.bravavio.aiows.android.box.filesync

/** Tells whether an identity still names the current import attempt. */
interface ImportTaskIdentityGate {
    /**
     * Suspends, so callers must be in a coroutine.
     */
    suspend fun isCurrent(identity: ImportTaskIdentity): Boolean
}
