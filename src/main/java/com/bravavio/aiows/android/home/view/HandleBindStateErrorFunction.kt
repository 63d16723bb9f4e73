/*
 * Zero-argument callable bound to a ThirdPartyBindStateMachine receiver; invoking it calls that
 * machine's cancel, with arity, owner, name and signature passed to the base class.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.auth.identity.ThirdPartyBindStateMachine
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [ThirdPartyBindStateMachine.cancel]. */
internal class HandleBindStateErrorFunction(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        ThirdPartyBindStateMachine::class.java,
        "cancel",
        "cancel()V",
        0,
    ),
    () -> Any? {
    /**
     * Any other receiver type makes the cast throw.
     */
    override fun invoke() {
        (receiver as ThirdPartyBindStateMachine).cancel()
    }
}
