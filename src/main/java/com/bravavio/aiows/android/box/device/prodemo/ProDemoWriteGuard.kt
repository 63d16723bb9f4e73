package com.bravavio.aiows.android.box.device.prodemo

import java.util.concurrent.atomic.AtomicBoolean

/** Revocable guard that decides whether a pending write may still be sent. */
class ProDemoWriteGuard(private val current: () -> Boolean) {
    /**
     * Starts valid; once revoked it never becomes true again, whatever the check returns.
     */
    private val valid = AtomicBoolean(true)

    /** True while not revoked and the current check passes; a failing check counts as false. */
    fun canSend(): Boolean = valid.get() &&
        runCatching { current() }.getOrDefault(false)

    /** Permanently invalidates this guard. */
    fun revoke() = valid.set(false)
}
