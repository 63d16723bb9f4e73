/*
 * Source that supplies storage space for a device type.
 */
package com.bravavio.aiows.android.box.device

internal enum class DeviceSpaceQueryRoute {
    HERA_CLIP_LEGACY,
    MR20_RUNTIME,
    CLOSED,
}
