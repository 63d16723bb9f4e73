/*
 * Runs a disable action through the given exchange while holding the panel's ble lock, excluding
 * other holders of that lock.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlinx.coroutines.sync.withLock

internal class ExclusiveExchange(
    private val panel: ProAgentLivePanel,
    private val exchange: suspend (suspend ProAgentLiveControl.() -> Unit) -> Unit
) : suspend () -> Unit {

    override suspend operator fun invoke() = panel.ble.withLock {
        exchange(DisableLiveInner())
    }
}
