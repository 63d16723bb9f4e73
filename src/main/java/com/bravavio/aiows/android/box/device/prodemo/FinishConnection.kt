/*
 * Finishes pairing by handing the headset's mac to the control's selectConnectedAudio.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun ProHeadsetControl.finishPairing(headset: ProHeadset) {
    selectConnectedAudio(headset.mac)
}
