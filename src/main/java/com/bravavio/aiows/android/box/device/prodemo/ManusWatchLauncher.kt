/*
 * Launches coroutines in the caller's scope that tie the activity's lifetime to valid(). A flow
 * watcher re-checks it on any BLE device or binding change, and a 300 ms poll catches changes the
 * flows don't signal; each closes the client and finishes the activity on failure. In manus-only
 * mode a further loop reloads Manus history every five seconds until the scope is cancelled.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.device.BleDeviceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

internal class ManusWatchLauncher(private val activity: ProVoiceActivity) {
    fun launchWatchers(scope: CoroutineScope) {
        if (activity.manusOnly) {
            scope.launch {
                while (isActive) {
                    delay(5_000)
                    activity.loadManusHistory()
                }
            }
        }
        scope.launch {
            val bleManager = BleDeviceManager.getInstance(activity)

            // Re-check validity whenever the active device or binding state changes.
            combine(
                bleManager.activeDeviceRef,
                bleManager.boundDevices,
                bleManager.accountDeviceBindingStatus
            ) { _, _, _ ->  activity.valid() }
                .collect { valid ->
                    if (!valid) {
                        activity.client.close()
                        activity.finish()
                    }
                }
        }
        scope.launch {
            while (isActive) {
                if (activity.valid()) {
                    delay(300)
                } else {
                    activity.client.close()
                    activity.finish()
                    // Breaking ends this loop so that it closes the client and finishes the
                    // activity only once.
                    break
                }
            }
        }
    }
}
