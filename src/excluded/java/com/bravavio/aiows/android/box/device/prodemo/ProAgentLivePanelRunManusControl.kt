/*
 * Maps each Manus action onto one control call and returns its status; START uses the panel's
 * start gate as the binding confirmation and sets the shared flag once the start is submitted.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.ralsanix.ai.box.sdk.ble.BleClient
import java.util.concurrent.atomic.AtomicBoolean

private suspend fun ProAgentLiveControl.runManusControl(
    operation: ProAgentLivePanel.ManusAction,
    endpoint: ProServerProfilesControl.Profile?,
    panel: ProAgentLivePanel,
    approval: ProAgentLivePanel.ManusApproval?,
    start: Boolean,
    current: Pair<BleClient, Long>,
    submitted: AtomicBoolean,
  ): ProAgentLiveStatus =
    when (operation) {
      // CONFIGURE and START throw IllegalStateException when the endpoint is null.
      ProAgentLivePanel.ManusAction.CONFIGURE -> configureManus(checkNotNull(endpoint))
      ProAgentLivePanel.ManusAction.START -> startManus(
          checkNotNull(endpoint),
          confirmBinding = { panel.runManusStartGate(current, approval, start) },
          onSubmitted = { submitted.set(true) }
      )
      ProAgentLivePanel.ManusAction.STOP -> stopManus()
    }
