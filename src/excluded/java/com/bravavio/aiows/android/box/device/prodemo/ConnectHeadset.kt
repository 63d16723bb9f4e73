package com.bravavio.aiows.android.box.device.prodemo

/**
 * Connects by MAC alone; the result of connect is not returned to the caller.
 */
suspend fun connectHeadset(control: ProHeadsetControl, headset: ProHeadset) {
    control.connect(headset.mac)
}
