package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.box.device.DeviceBindingState
import com.bravavio.aiows.android.box.device.DeviceType

/**
 * The device-file deletions of the open account, read for the import queue: a file whose deletion
 * is still under way on the device may not be claimed by a new import.
 */
internal class DeviceCleanupJournal private constructor(private val context: Context) {
    suspend fun allowsClaim(type: DeviceType, mac: String, keys: List<String>): Boolean {
        val deletion = FileSyncCoordinator.getInstance(context).deletionCoordinator
        val account = deletion.currentAccount() ?: return false
        val normalizedMac = DeviceBindingState.normalizeMac(mac)
        return deletion.persistence.read(account.ownerFingerprint).none { task ->
            task.phase.occupiesFile &&
                task.target.deviceType == type &&
                DeviceBindingState.normalizeMac(task.target.deviceMac) == normalizedMac &&
                task.target.deviceFileKey in keys
        }
    }

    companion object {
        fun forContext(context: Context) = DeviceCleanupJournal(context.applicationContext)
    }
}
