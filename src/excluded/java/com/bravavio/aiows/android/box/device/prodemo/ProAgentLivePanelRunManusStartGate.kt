package com.bravavio.aiows.android.box.device.prodemo

import com.ralsanix.ai.box.sdk.ble.BleClient

internal suspend fun ProAgentLivePanel.runManusStartGate(current: Pair<BleClient, Long>, approval: ProAgentLivePanel.ManusApproval?, start: Boolean) {
  check(admitsStart(start, approval, current))
  val consent = client.keyedAgentLiveConsent(deviceId)
  // The device consent must still carry the generation the approval was granted for.
  check(consent.enabled && consent.revocationGeneration == approval?.grantGeneration)
  // Rechecked because admission may change while the consent read suspends.
  check(admitsStart(start, approval, current))
}
