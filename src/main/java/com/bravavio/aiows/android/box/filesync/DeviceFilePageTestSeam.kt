package com.bravavio.aiows.android.box.filesync

import android.content.Context

/**
 * Test seam for the device file page. Each method tells whether the
 * production path should be bypassed; here every method returns its
 * "not overridden" value.
 */
object DeviceFilePageTestSeam {

    /**
     * @return true when the deletion intent was handled by an override,
     *     false when the production path must run.
     */
    fun receiveDeletionIntentIfOverridden(
        context: Context,
        expected: DeviceDeletionSendScope,
        files: List<DeviceFileSyncManager.DeviceFile>
    ): Boolean = false

    /**
     * @return the override's result when used, null otherwise.
     */
    fun writeCatalogIfOverridden(context: Context, bytes: ByteArray): Boolean? = null

    /**
     * @return the override's result when used, null otherwise.
     */
    fun writeStatusIfOverridden(context: Context, bytes: ByteArray): Boolean? = null
}
