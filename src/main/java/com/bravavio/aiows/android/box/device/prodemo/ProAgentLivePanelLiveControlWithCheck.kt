package com.bravavio.aiows.android.box.device.prodemo

import com.ralsanix.ai.box.sdk.ble.BleClient

/** [ProDemoTransport.withAgentLiveControl] on this panel's transport, with an explicit activity check. */
private suspend fun ProAgentLivePanel.liveControl(
    pair: Pair<BleClient, Long>,
    isActive: () -> Boolean,
    block: suspend ProAgentLiveControl.() -> Unit,
) = transport.withAgentLiveControl(pair, isActive, block)
