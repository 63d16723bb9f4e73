/*
 * Suspending extension that starts this dialog's connection to the given headset.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun ProHeadsetDialog.connectProHeadsetDialog(headset: ProHeadset) {
    connect(headset)
}
