/*
 * Describes one recording file on a device as a deletion target. isValid demands a recording
 * device, a non-blank MAC, single-level path parts, a non-negative duration, a positive size or a
 * declared zero, and a key rebuilt by SyncedDeviceFileStore.buildKey. sameFile matches the MAC
 * case-insensitively. matchesCatalog adds an equal duration and, when this side has a size, an
 * equal size.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

data class DeviceDeletionTarget(
    val deviceType: DeviceType,
    val deviceMac: String,
    val deviceFileKey: String,
    val directory: String,
    val wireName: String,
    val durationSec: Long,
    val catalogSizeBytes: Long? = null,
    val currentZeroDeclaration: Boolean = false
) {
    fun isValid(): Boolean =
        deviceType.isRecordingDevice &&
            deviceMac.isNotBlank() &&
            directory.isSafeWirePart() &&
            wireName.isSafeWirePart() &&
            durationSec >= 0 &&
            (catalogSizeBytes == null || catalogSizeBytes > 0 || (catalogSizeBytes == 0L && currentZeroDeclaration)) &&
            deviceFileKey == SyncedDeviceFileStore.buildKey(deviceMac, directory, wireName)

    fun sameFile(other: DeviceDeletionTarget): Boolean =
        deviceType == other.deviceType &&
            deviceMac.equals(other.deviceMac, ignoreCase = true) &&
            directory == other.directory &&
            wireName == other.wireName

    fun matchesCatalog(other: DeviceDeletionTarget): Boolean =
        sameFile(other) &&
            durationSec == other.durationSec &&
            (catalogSizeBytes == null || other.catalogSizeBytes == catalogSizeBytes)

    /**
     * Rejecting '.', '..', slashes, '&' and control characters keeps a part from walking up or
     * into other directories.
     */
    private fun String.isSafeWirePart(): Boolean =
        isNotBlank() && this != "." && this != ".." &&
            all { it != '/' && it != '\\' && it != '&' && !Character.isISOControl(it) }
}
