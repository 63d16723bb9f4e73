/*
 * Builds a live status for one control after probing feature support and refreshing stale route
 * and manus data. Results are cached in the panel's fields, so later calls skip probes whose value
 * is already known and fresh.
 */
package com.bravavio.aiows.android.box.device.prodemo

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException

class ObservedStatusCollector(private val panel: ProAgentLivePanel, private val scope: CoroutineScope) {
    internal suspend operator fun invoke(control: ProAgentLiveControl): ProAgentLiveStatus {
        // Keyed support is probed only while no manus page is set and no answer is cached yet.
        if (panel.manusPage == null && panel.keyedSupported == null) panel.keyedSupported =
            panel.checked {
                KeyedSupportCheck(control)()
            }
        if (panel.keyedSupported == true && panel.routeStale) {
            runCatching { control.keyedLiveProfile() }
                .onSuccess { profile ->
                    panel.route = ProKeyedLiveRoute.classify(profile, panel.heraAgent)
                    panel.routeAddress = profile?.let { "${it.host}:${it.udpPort}" }
                    panel.routeStale = false
                }.onFailure { if (it is CancellationException) throw it } // cancellation must still propagate
        }
        // Only the invalid diagnostic marks manus unsupported; other reply errors and timeouts
        // leave the cached flags unchanged, so the probe repeats on the next call.
        if (panel.manusSupported == null || panel.manusProfileStale) try {
            panel.manusProfile = control.manusProfile()
            panel.manusSupported = true
            panel.manusProfileStale = false
        } catch (e: ProDeviceReplyException) {
            if (e.diagnostic == "MCU&SERVER&ERR&INVALID") panel.manusSupported = false
        } catch (_: TimeoutCancellationException) {
        }
        if (panel.manusSupported == true && panel.manusGestures == null)
            panel.manusGestures =
                panel.checked {
                    ManusGesturesCheck(
                        control,
                    )()
                }
        val status = control.status()
        val provider =
            if (panel.manusSupported == true) panel.checked { ProviderObserver(control, status)() } else null
        panel.liveProvider = provider?.second
        // Falls back to the raw status when manus is unsupported or the observer yields no status.
        return provider?.first ?: status
    }
}
