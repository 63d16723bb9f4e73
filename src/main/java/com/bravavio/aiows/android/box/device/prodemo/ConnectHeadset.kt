/*
 * Connects a headset in two ways: the internal control variant passes only its mac, and the public
 * dialog variant passes the whole headset.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun connectHeadset(control: ProHeadsetControl, headset: ProHeadset) {
    control.connect(headset.mac)
}

suspend fun ProHeadsetDialog.connectHeadset(headset: ProHeadset) {
    connect(headset)
}
