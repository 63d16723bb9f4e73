/*
 * Collects the shared feedback state into a collector built from this manager and dialog;
 * StateFlow collection never completes normally.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.device.BleDeviceManager

internal suspend fun BleDeviceManager.watchProHeadsetFeedback(dialog: ProHeadsetDialog) {
    ProHeadsetFeedbackEvents.state.collect(ProHeadsetFeedbackCollector(this, dialog))
}
