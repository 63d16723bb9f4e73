/*
 * Fetches the account's device list on the IO dispatcher and looks for the entry whose normalized
 * MAC matches the expected binding. It passes that entry to the binding processor, or reports the
 * binding missing.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import com.bravavio.aiows.android.box.DeviceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the account's device list once and records whether the expected device is bound there. */
internal class DeviceBindingRemoteConfirmation(private val context: Context) {
    suspend fun confirm(expected: DeviceBindingState): Boolean = withContext(Dispatchers.IO) {
        // A null response body or device list becomes an empty list, which leads to the missing
        // branch.
        val devices = DeviceManager.getInstance(context).getDevices().blockingGet().data?.device_list.orEmpty()
        val processor = DeviceBindingProcessor.getInstance(context)
        val mac = DeviceBindingState.normalizeMac(expected.deviceMac)
        devices.firstOrNull { DeviceBindingState.normalizeMac(it.device_mac) == mac }
            ?.let(processor::recordServerBinding)
            ?: processor.recordServerBindingMissing(expected.deviceMac)
    }
}
