/*
 * Each send precondition below throws IllegalStateException when it fails.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlin.jvm.internal.Ref

private suspend fun ProAgentLiveControl.runSendCheck(keyed: Boolean, wrongMode: Ref.BooleanRef, viaButton: Boolean, panel: ProAgentLivePanel) {
    if (!keyed) {
      // The flag is set before the check throws, so the caller can still tell a mode failure
      // apart.
      wrongMode.element = !isAgentMode()
      check(!wrongMode.element)
    }
    if (viaButton && panel.manusSupported == true) check(manusGestures().second == "AGENTLIVE")
    // The status must not be busy or quarantined and must be in an idle phase.
    check(status().let { !it.busy && !it.quarantined && it.phase in ProAgentLivePanel.idlePhases })
  }
