/*
 * Returns the control's saved headset, or null, exactly as its saved call gives it.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun refreshSaved(control: ProHeadsetControl): ProHeadset? = control.saved()
