/*
 * Keeps one shared state (open, or claimed for cancellation or commit) that moves away from open
 * at most once and never returns. Every claim and append runs under one mutex, so an append
 * already running finishes before any claim takes effect.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes appends with terminal claims. After a terminal claim is won, no later
 * append can begin.
 */
class Mr20WifiTerminalArbiter {
    private enum class Claim {
        OPEN,
        CANCELLATION,
        COMMIT
    }

    private val claim = AtomicReference(Claim.OPEN)
    private val operationMutex = Mutex()

    suspend fun claimCancellation(): Boolean {
        operationMutex.withLock {
            return claim.compareAndSet(Claim.OPEN, Claim.CANCELLATION)
        }
    }

    suspend fun claimPause(markPaused: suspend () -> Boolean): Boolean {
        operationMutex.withLock {
            if (claim.get() != Claim.OPEN) return false
            // A pause counts as a cancellation claim, but only when markPaused succeeds; otherwise
            // the state stays open.
            if (!markPaused()) return false
            claim.set(Claim.CANCELLATION)
            return true
        }
    }

    suspend fun claimCommit(): Boolean {
        operationMutex.withLock {
            return claim.compareAndSet(Claim.OPEN, Claim.COMMIT)
        }
    }

    suspend fun appendIfOpen(append: suspend () -> Boolean): Mr20WifiAppendResult {
        operationMutex.withLock {
            if (claim.get() != Claim.OPEN) return Mr20WifiAppendResult.TERMINAL_CLAIMED
            // A failed append leaves the state open, so later appends or claims can still go
            // ahead.
            return if (append()) {
                Mr20WifiAppendResult.APPENDED
            } else {
                Mr20WifiAppendResult.APPEND_FAILED
            }
        }
    }

    fun cancellationClaimed(): Boolean = claim.get() == Claim.CANCELLATION

    fun commitClaimed(): Boolean = claim.get() == Claim.COMMIT
}
