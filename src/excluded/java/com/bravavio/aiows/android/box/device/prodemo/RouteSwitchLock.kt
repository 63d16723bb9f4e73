/*
 * Switches the device's keyed live route to a target while holding panel.ble's lock, then reads
 * the profile back and checks it classifies as that target before updating the panel's route
 * fields.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.ralsanix.ai.box.sdk.ble.BleClient
import kotlinx.coroutines.sync.withLock

internal class RouteSwitchLock(
    private val target: ProKeyedLiveRoute,
    private val panel: ProAgentLivePanel,
    private val current: Pair<BleClient, Long>?,
) {
    suspend operator fun invoke(): Boolean {
        // A HERA target needs panel.heraAgent already set; checkNotNull throws before any lock is
        // taken.
        val delivered = if (target == ProKeyedLiveRoute.HERA) {
            checkNotNull(panel.heraAgent)
        } else {
            null
        }
        val bleLock = panel.ble
        bleLock.withLock {
            panel.transport.withAgentLiveControl(current) {
                val status = status()
                // Refuses to switch while busy or outside idle phases; failures throw, so invoke
                // only returns true.
                check(!status.busy && status.phase in ProAgentLivePanel.idlePhases)
                if (delivered == null) {
                    routeToDeviceDefault()
                } else {
                    check(configureKeyedLive(delivered))
                }
                val configured = keyedLiveProfile()
                // Non-HERA targets still classify against panel.heraAgent.
                val actual = ProKeyedLiveRoute.classify(configured, delivered ?: panel.heraAgent)
                check(actual == target)
                panel.route = target
                panel.routeAddress = configured?.let { "${it.host}:${it.udpPort}" }
                panel.routeStale = false
            }
        }
        return true
    }
}
