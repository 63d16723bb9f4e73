/*
 * Tracks a single foreground-hold owner keyed by import attempt identity, with every access
 * guarded by the instance monitor. A new hold replaces the previous owner.
 */
package com.bravavio.aiows.android.box.filesync

class DeviceImportForegroundHold {
    private data class Owner(val identity: ImportTaskIdentity?)

    private var owner: Owner? = null

    @Synchronized
    fun hold(identity: ImportTaskIdentity?) {
        owner = Owner(identity)
    }

    fun release(expected: ImportTaskIdentity?): Boolean = synchronized(this) {
        // A null expected value releases unconditionally. Otherwise only a matching attempt may
        // release.
        if (expected != null && owner?.identity?.sameAttempt(expected) != true) return@synchronized false
        owner = null
        true
    }

    @Synchronized
    fun isHeldFor(identity: ImportTaskIdentity): Boolean =
        owner?.identity?.sameAttempt(identity) == true

    @Synchronized
    fun clear() {
        owner = null
    }
}
