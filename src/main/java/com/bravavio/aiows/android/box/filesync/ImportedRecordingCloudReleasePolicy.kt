/*
 * Requests cloud release only for recordings from an MR20 device.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

object ImportedRecordingCloudReleasePolicy {
    fun shouldRequest(sourceDeviceType: DeviceType): Boolean =
        sourceDeviceType == DeviceType.MR20
}
