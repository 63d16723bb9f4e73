package com.bravavio.aiows.android.box.device.prodemo

import com.ralsanix.ai.box.sdk.ble.BleClient
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A timeout yields null, which counts here as not ended.
 */
private suspend fun ProAgentLivePanel.runManusEnded(current: Pair<BleClient, Long>): Boolean {
  return withTimeoutOrNull(9_000L) { runManusEndedCheck(current) } == true
}
