package com.bravavio.aiows.android.box.filesync

/**
 * The directory count is decremented only for a first registration whose file was
 * removed from the device, and not while device files are kept for sync testing.
 */
object DeviceFileSuccessAccountingPlanner {

    /**
     * All three conditions must hold, so a repeat registration never decrements the count.
     */
    fun shouldDecrementDirectoryCount(
        firstRegistration: Boolean,
        keepDeviceFilesForSyncTest: Boolean,
        removedFromDevice: Boolean
    ): Boolean = firstRegistration && !keepDeviceFilesForSyncTest && removedFromDevice
}
