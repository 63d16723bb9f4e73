/*
 * Stores the control's live status in a shared reference; when live is enabled, LIVE and
 * supported, the provider is checked first.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlin.jvm.internal.Ref

internal class ObserveLive(
    private val enabled: Boolean,
    private val panel: ProAgentLivePanel,
    private val observed: Ref.ObjectRef<ProAgentLiveStatus?>
) : suspend ProAgentLiveControl.() -> Unit {

    override suspend operator fun invoke(control: ProAgentLiveControl) {
        val status = control.status()
        // If live is disabled, the phase is not LIVE, or manusSupported is false or null, the raw
        // status is stored without verification.
        if (!enabled || status.phase != ProAgentLivePhase.LIVE ||
            panel.manusSupported != true
        ) {
            observed.element = status
            return
        }
        val verified = panel.checked<Pair<ProAgentLiveStatus, String>?> {
            VerifiedProvider(control, status)()
        }
        // A reported provider other than AGENTLIVE throws ProDeviceReplyException; a null
        // verification result stores null.
        if (verified?.second != null && verified.second != "AGENTLIVE") {
            throw ProDeviceReplyException("LIVE&PROVIDER_MISMATCH")
        }
        // A LIVE status not confirmed by the expected provider is discarded
        observed.element =
            verified
                ?.takeUnless {
                    it.second != "AGENTLIVE" &&
                        it.first.phase == ProAgentLivePhase.LIVE
                }
                ?.first
    }
}
