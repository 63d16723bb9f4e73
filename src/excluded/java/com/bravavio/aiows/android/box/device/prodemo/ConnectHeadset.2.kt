package com.bravavio.aiows.android.box.device.prodemo

/**
 * Suspending wrapper that lets coroutine callers outside the class run connect(headset).
 */
suspend fun ProHeadsetDialog.connectHeadset(headset: ProHeadset) {
    connect(headset)
}
