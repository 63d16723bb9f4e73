/*
 * Adapts a PowerManager wake lock to the CpuLease interface.
 */
package com.bravavio.aiows.android.box.filesync

import android.os.PowerManager

class WakeLockCpuLease(
    private val lock: PowerManager.WakeLock
) : DeviceImportRuntimeLease.CpuLease {
    override fun acquire(timeoutMs: Long) {
        lock.acquire(timeoutMs)
    }

    override fun release() {
        // Checking isHeld first makes a repeated release do nothing instead of releasing an unheld
        // lock.
        if (lock.isHeld) {
            lock.release()
        }
    }

    override val isHeld: Boolean get() = lock.isHeld
}
