/*
 * Parses a three-part slash-separated device file key into MAC, directory and recording id.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceFileKeyParts(
    val deviceMac: String,
    val dir: String,
    val recordingId: String,
) {
    val fileName: String get() = "$recordingId.mp3"

    companion object {
        fun parse(deviceFileKey: String?): DeviceFileKeyParts? {
            val parts = deviceFileKey?.trim().orEmpty().split('/')
            // Null or empty input splits into one part and fails; "m/d/7" parses with fileName
            // 7.mp3, while "m//7" or "m/d/7/x" return null.
            if (parts.size != 3 || parts.any { it.isBlank() }) {
                return null
            }
            return DeviceFileKeyParts(
                deviceMac = parts[0],
                dir = parts[1],
                recordingId = parts[2],
            )
        }
    }
}
