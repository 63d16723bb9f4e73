package com.bravavio.aiows.android.box.device.prodemo

/**
 * Passes the whole headset, not just its MAC, and returns the control's forget result.
 */
internal suspend fun forgetOutcome(control: ProHeadsetControl, headset: ProHeadset): ProHeadsetForgetResult =
    control.forgetSaved(headset)
