/*
 * Wraps observing the provider for one status as a no-argument suspend call for ObserveLive.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class VerifiedProvider(
    private val control: ProAgentLiveControl,
    private val status: ProAgentLiveStatus
) : suspend () -> Pair<ProAgentLiveStatus, String> {

    override suspend operator fun invoke() = control.observeProvider(status)
}
