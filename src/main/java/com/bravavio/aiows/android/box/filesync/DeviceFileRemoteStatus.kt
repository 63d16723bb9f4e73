/*
 * Turns a raw status string into a fixed set of states, mapping anything unrecognised to UNKNOWN.
 */
package com.bravavio.aiows.android.box.filesync

enum class DeviceFileRemoteStatus {
    NOT_FOUND,
    PREPARED,
    UPLOADED,
    PROCESSING,
    IMPORTED,
    FAILED,
    UNKNOWN;

    companion object {
        /**
         * Input is trimmed and lowercased first, so " Prepared " gives PREPARED; null or unknown
         * text gives UNKNOWN instead of throwing.
         */
        fun fromWire(raw: String?): DeviceFileRemoteStatus {
            return when (raw?.trim()?.lowercase()) {
                "not_found" -> NOT_FOUND
                "prepared" -> PREPARED
                "uploaded" -> UPLOADED
                "processing" -> PROCESSING
                "imported" -> IMPORTED
                "failed" -> FAILED
                else -> UNKNOWN
            }
        }
    }
}
