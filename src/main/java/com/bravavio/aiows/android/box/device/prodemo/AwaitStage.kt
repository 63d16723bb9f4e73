/*
 * Reads the control's current stage by suspending on its stage call.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun awaitStage(control: ProHeadsetControl): ProHeadsetStage = control.stage()
