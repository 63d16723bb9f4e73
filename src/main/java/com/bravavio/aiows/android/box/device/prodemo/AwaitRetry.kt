/*
 * Connects a paired headset by passing its mac to retryConnection and returning that Boolean.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun ProHeadsetControl.connectPaired(headset: ProHeadset): Boolean =
    retryConnection(headset.mac)
