/*
 * Runs capture reads, follow-up actions and disposal under one monitor, so disposal never overlaps
 * a read or an afterRead action.
 */
package com.bravavio.aiows.android.common.alibaba

internal class NuiCaptureReadGate {
    private val readMonitor = Any()

    fun <T : Any> readIf(stillCurrent: () -> Boolean, readAndDeliver: () -> T?): T? = synchronized(readMonitor) {
        if (stillCurrent()) readAndDeliver() else null
    }

    fun <T> afterRead(action: () -> T): T = synchronized(readMonitor) {
        action()
    }

    fun retire(interruptRead: () -> Unit, dispose: () -> Unit) {
        try {
            // Runs outside the monitor, since a blocked read holds it until interrupted.
            interruptRead()
        } finally {
            synchronized(readMonitor) {
                dispose()
            }
        }
    }
}
