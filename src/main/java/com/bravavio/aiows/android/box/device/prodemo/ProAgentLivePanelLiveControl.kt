/*
 * Runs a block as the agent live control on the panel's transport for one client pair.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.ralsanix.ai.box.sdk.ble.BleClient

/**
 * Passes only the pair and block, so any other parameters keep their defaults.
 */
private suspend fun liveControl(
    panel: ProAgentLivePanel,
    pair: Pair<BleClient, Long>,
    block: suspend ProAgentLiveControl.() -> Unit,
) = panel.transport.withAgentLiveControl(pair, operation = block)
