/*
 * Callable object bound to an AccountSettingsActivity receiver that, when invoked with an
 * Authorize effect, runs its startBindApple; the base class is given arity 1, the owner class, the
 * method name and its JVM signature describing that target.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.auth.identity.ThirdPartyBindStateMachine
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [AccountSettingsActivity.startBindApple]. */
internal class HandleAppleBindErrorFunction(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        AccountSettingsActivity::class.java,
        "startBindApple",
        "startBindApple(Lcom/bravavio/aiows/android/auth/identity/ThirdPartyBindStateMachine\$Effect\$Authorize;)V",
        0,
    ),
    (ThirdPartyBindStateMachine.Effect.Authorize) -> Any? {
    /**
     * The receiver must be an AccountSettingsActivity, otherwise the cast throws.
     */
    override fun invoke(effect: ThirdPartyBindStateMachine.Effect.Authorize) {
        (receiver as AccountSettingsActivity).startBindApple(effect)
    }
}
