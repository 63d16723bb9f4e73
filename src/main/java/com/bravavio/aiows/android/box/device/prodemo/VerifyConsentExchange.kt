/*
 * Passes canContinue and action unchanged to the given exchange and adds no checks of its own.
 */
package com.bravavio.aiows.android.box.device.prodemo

private suspend fun verifyConsent(
    exchange: suspend (
        canContinue: () -> Boolean,
        action: suspend ProAgentLiveControl.() -> Unit
    ) -> Unit,
    canContinue: () -> Boolean,
    action: suspend ProAgentLiveControl.() -> Unit
) = exchange(
    canContinue,
    action
)
