/*
 * Feeds every control-channel release from the device manager into a
 * ControlChannelReleaseCollector until collection is cancelled.
 */
package com.bravavio.aiows.android.box.recording

import com.bravavio.aiows.android.box.device.BleDeviceManager

internal suspend fun RecordingManager.watchControlChannelReleases(bleDeviceManager: BleDeviceManager) {
    bleDeviceManager.controlChannelReleases.collect(
        ControlChannelReleaseCollector(this, bleDeviceManager),
    )
}
