/*
 * Clears a headset binding through forgetSaved and returns its forget result unchanged.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun ProHeadsetControl.clearHeadsetBinding(headset: ProHeadset): ProHeadsetForgetResult =
    forgetSaved(headset)
