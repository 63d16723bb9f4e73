/*
 * Wraps the start admission test in a lambda, so it is run again on each call.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.ralsanix.ai.box.sdk.ble.BleClient

private fun ProAgentLivePanel.runManusObserved(
    start: Boolean,
    approval: ProAgentLivePanel.ManusApproval?,
    current: Pair<BleClient, Long>,
  ): () -> Boolean = { admitsStart(start, approval, current) }
