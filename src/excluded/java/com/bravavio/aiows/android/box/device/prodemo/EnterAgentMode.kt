/*
 * Prepares a live control for agent mode, then either prompts for a button press or enables live
 * at once, depending on how it was started.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.AiConsentGate

internal class EnterAgentMode(
    private val keyed: Boolean,
    private val panel: ProAgentLivePanel,
    private val viaButton: Boolean,
    private val read: () -> Boolean
) : suspend ProAgentLiveControl.() -> Unit {
    override suspend operator fun invoke(control: ProAgentLiveControl) {
        // When keyed, the control must be idle, not busy and not quarantined before agent mode is
        // requested, or this throws.
        if (keyed) {
            val s = control.status()
            if (s.busy || s.quarantined ||
                s.phase !in ProAgentLivePanel.idlePhases
            ) throw IllegalStateException("Check failed.")
            control.enterAgentModeWhenIdle()
        }
        // Stores whatever the audio preparation returns as the panel's headset requirement.
        panel.headsetRequired = control.prepareAudio()
        when {
            viaButton -> {
                // Both paths need read() true and AI consent accepted before touching the panel
                // status or the enabled state.
                if (!read() || !AiConsentGate.isAccepted()) {
                    throw IllegalStateException("Check failed.")
                }
                panel.status.setText(R.string.pro_agent_live_press_three)
            }
            else -> {
                if (!read() || !AiConsentGate.isAccepted()) {
                    throw IllegalStateException("Check failed.")
                }
                panel.lastActive = true
                control.setEnabled(true)
            }
        }
    }
}
