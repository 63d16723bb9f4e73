/*
 * Device kinds keyed by integer API value. fromApiValue maps 3 to MR20 and any unrecognised number
 * to UNKNOWN.
 */
package com.bravavio.aiows.android.box.device

enum class DeviceType(val apiValue: Int?) {
    HERA_CLIP(1),
    LEGACY_EARPHONES(2),
    MR20(3),
    UNKNOWN(null);

    val isRecordingDevice: Boolean
        get() = this == HERA_CLIP || this == MR20

    companion object {
        fun fromApiValue(value: Int): DeviceType =
            entries.firstOrNull { it.apiValue == value } ?: UNKNOWN
    }
}
