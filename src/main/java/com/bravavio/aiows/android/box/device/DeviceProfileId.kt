/*
 * Names the profiles; UNKNOWN marks advertisements that match no known device.
 */
package com.bravavio.aiows.android.box.device

enum class DeviceProfileId {
    HERA_CLIP,
    LEGACY_EARPHONES_UNSUPPORTED,
    MR20_VENDOR_CANDIDATE,
    UNKNOWN,
}
