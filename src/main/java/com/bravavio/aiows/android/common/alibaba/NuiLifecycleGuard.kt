/*
 * Pure checks that combine release state with recording or coroutine activity; both return false
 * once released.
 */
package com.bravavio.aiows.android.common.alibaba

internal object NuiLifecycleGuard {
    fun shouldHaveDialog(released: Boolean, recording: Boolean): Boolean {
        return !released && recording
    }

    fun shouldProceedNativeStep(released: Boolean, coroutineActive: Boolean): Boolean {
        return !released && coroutineActive
    }
}
