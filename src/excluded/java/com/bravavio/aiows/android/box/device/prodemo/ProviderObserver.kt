/*
 * Observes the control's provider for a given status, yielding an optional status and a string.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class ProviderObserver(
    private val control: ProAgentLiveControl,
    private val status: ProAgentLiveStatus,
) {
    suspend operator fun invoke(): Pair<ProAgentLiveStatus?, String> = control.observeProvider(status)
}
