/*
 * Gets a live status while holding the panel's ble lock, running liveControlAction inside the
 * transport's agent live control for the given current pair.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.ralsanix.ai.box.sdk.ble.BleClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

private suspend fun observedLiveStatus(
    panel: ProAgentLivePanel,
    current: Pair<BleClient, Long>,
    scope: CoroutineScope
): ProAgentLiveStatus = panel.ble.withLock {
    panel.transport.withAgentLiveControl(current) { liveControlAction(panel, scope) }
}
