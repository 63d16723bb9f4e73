/*
 * Zero-argument callable bound to an AccountSettingsActivity; invoking it runs that activity's
 * unbindAppleAccount.
 */
package com.bravavio.aiows.android.home.view

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [AccountSettingsActivity.unbindAppleAccount]. */
internal class UnbindAppleAccountFunction(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        AccountSettingsActivity::class.java,
        "unbindAppleAccount",
        "unbindAppleAccount()V",
        0,
    ),
    () -> Any? {
    /**
     * Any other receiver type makes the cast throw.
     */
    override fun invoke() {
        (receiver as AccountSettingsActivity).unbindAppleAccount()
    }
}
