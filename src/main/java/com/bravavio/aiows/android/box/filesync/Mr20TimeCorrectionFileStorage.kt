/*
 * Implements Mr20TimeCorrectionStorage by forwarding each call, plus the context, to
 * Mr20SessionStore.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context

class Mr20TimeCorrectionFileStorage(private val context: Context) : Mr20TimeCorrectionStorage {
    override fun pending(owner: String, checkCurrent: () -> Unit) = Mr20SessionStore.pendingTimeCorrections(context, owner, checkCurrent)
    /**
     * Arguments pass through unchanged, so checks and failures come from the store.
     */
    override fun replace(expected: Mr20TimeCorrectionRecord, next: Mr20TimeCorrectionState, runtime: Mr20TimeCorrectionRuntime, requireBinding: Boolean) =
        Mr20SessionStore.replaceTimeCorrection(context, expected, next, runtime, requireBinding)
}
