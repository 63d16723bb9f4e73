/*
 * Returns the control's stage through the same suspending call that awaitStage makes.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun refreshStage(control: ProHeadsetControl): ProHeadsetStage = control.stage()
