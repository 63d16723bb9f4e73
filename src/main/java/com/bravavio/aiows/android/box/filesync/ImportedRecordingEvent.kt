/*
 * Pairs an import task identity with its recording. The device check compares the type exactly and
 * the MAC without regard to case.
 */
package com.bravavio.aiows.android.box.filesync

data class ImportedRecordingEvent(
    val identity: ImportTaskIdentity,
    val recording: ImportedRecording
) {
    fun hasMatchingDevice(): Boolean = identity.deviceType == recording.sourceDevice.type &&
        identity.deviceMac.equals(recording.sourceDevice.mac, ignoreCase = true)
}
