/*
 * Tells the context's DeviceBindingProcessor instance that an account switch happened, passing the
 * previous user's ID.
 */
package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.box.device.DeviceBindingProcessor

suspend fun notifyDeviceBindingAccountSwitch(appContext: Context, previousUserId: String) {
    DeviceBindingProcessor.getInstance(appContext).onAccountSwitch(previousUserId)
}
