/*
 * Returns whatever the control's suspending saved call gives, either a headset or null.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun ProHeadsetControl.savedHeadset(): ProHeadset? = saved()
