/*
 * Derives the identity of a box recording from either a device listing or a stored ledger row.
 * That identity is a strong key built from device MAC, directory and file name, plus a legacy
 * recording id derived from the file name. Blank strings are turned into null throughout, so a
 * missing part leaves the strong key null rather than partial.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

data class BoxFileIdentity(
    val deviceFileKey: String?,
    val deviceMac: String?,
    val deviceDir: String?,
    val recordingId: String?
) {
    val hasStrongKey: Boolean
        get() = !deviceFileKey.isNullOrBlank()

    val hasLegacyKey: Boolean
        get() = !recordingId.isNullOrBlank()

    companion object {
        // The name is trimmed, and an empty name becomes null before it reaches
        // SyncedDeviceFileStore. A blank result is also returned as null.
        fun recordingId(fileName: String?): String? =
            fileName
                ?.trim()
                ?.ifEmpty { null }
                ?.let(SyncedDeviceFileStore::recordingId)
                ?.takeIf { it.isNotBlank() }

        // Falls back to the raw name when no recording id can be derived, so a null name yields
        // ".mp3".
        fun audioFileName(fileName: String?): String =
            (recordingId(fileName) ?: fileName.orEmpty()) + ".mp3"

        // A key is built only when all three parts are non-blank; if any one is missing, the
        // result is null.
        fun deviceFileKey(deviceMac: String?, deviceDir: String?, fileName: String?): String? {
            val mac = deviceMac.nonBlankOrNull()
            val dir = deviceDir.nonBlankOrNull()
            val name = fileName.nonBlankOrNull()
            return if (mac != null && dir != null && name != null) {
                SyncedDeviceFileStore.buildKey(mac, dir, name)
            } else {
                null
            }
        }

        fun fromDeviceFile(deviceMac: String?, file: DeviceFileSyncManager.DeviceFile): BoxFileIdentity {
            val rid = recordingId(file.fileName)
            val key = deviceFileKey(deviceMac, file.dir, file.fileName)
            return BoxFileIdentity(
                deviceFileKey = key,
                deviceMac = deviceMac.nonBlankOrNull(),
                deviceDir = file.dir.nonBlankOrNull(),
                recordingId = rid
            )
        }

        fun fromEntity(entity: CardFileInfoEntity): BoxFileIdentity {
            // Values stored on the entity take precedence. The key is rebuilt from mac, dir and
            // name only when the stored deviceFileKey is blank.
            val rid = entity.recordingId.nonBlankOrNull() ?: recordingId(entity.fileName)
            val key = entity.deviceFileKey.nonBlankOrNull()
                ?: deviceFileKey(entity.deviceMac, entity.deviceDir, entity.fileName)
            return BoxFileIdentity(
                deviceFileKey = key,
                deviceMac = entity.deviceMac.nonBlankOrNull(),
                deviceDir = entity.deviceDir.nonBlankOrNull(),
                recordingId = rid
            )
        }

        // Two entities from which no key can be derived never match, even though both keys would
        // be null.
        fun sameStrongFile(a: CardFileInfoEntity, b: CardFileInfoEntity): Boolean {
            val keyA = fromEntity(a).deviceFileKey
            val keyB = fromEntity(b).deviceFileKey
            return !keyA.isNullOrBlank() && keyA == keyB
        }

        private fun String?.nonBlankOrNull(): String? = this?.takeIf { it.isNotBlank() }
    }
}
