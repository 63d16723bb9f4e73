package com.bravavio.aiows.android.box.device.prodemo

/**
 * Retries by the headset's MAC only, so any other headset fields are not passed on.
 */
internal suspend fun awaitRetry(control: ProHeadsetControl, headset: ProHeadset): Boolean =
    control.retryConnection(headset.mac)
