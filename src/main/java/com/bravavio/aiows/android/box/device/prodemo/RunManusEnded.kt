/*
 * Ends an unconfirmed Manus session under the ble lock and turns any thrown failure into false.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.ralsanix.ai.box.sdk.ble.BleClient
import kotlinx.coroutines.sync.withLock
import kotlin.Pair

private suspend fun ProAgentLivePanel.runManusEnded(current: Pair<BleClient, Long>): Boolean =
    runCatching {
        ble.withLock {
            // A stale observation epoch fails this check, so no end is sent and the result is
            // false.
            check(transport.observationEpoch() == current)
            transport.withAgentLiveControl(current) { it.endUnconfirmedManus() }
        }
    }.getOrElse { false }
