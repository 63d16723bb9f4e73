/*
 * Zero-argument callable bound to an AccountSettingsActivity; invoking it runs that activity's
 * unbindGoogleAccount.
 */
package com.bravavio.aiows.android.home.view

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [AccountSettingsActivity.unbindGoogleAccount]. */
internal class UnbindGoogleAccountFunction(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        AccountSettingsActivity::class.java,
        "unbindGoogleAccount",
        "unbindGoogleAccount()V",
        0,
    ),
    () -> Any? {
    /**
     * Any other receiver type makes the cast throw.
     */
    override fun invoke() {
        (receiver as AccountSettingsActivity).unbindGoogleAccount()
    }
}
