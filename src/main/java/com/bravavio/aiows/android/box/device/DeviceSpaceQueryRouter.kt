/*
 * Maps a device type to its storage-space route: CLOSED without a profile or storage capability,
 * otherwise a fixed route per type.
 */
package com.bravavio.aiows.android.box.device

internal object DeviceSpaceQueryRouter {
    fun routeFor(type: DeviceType): DeviceSpaceQueryRoute {
        val capabilities = DeviceProfileRegistry.profileFor(type)?.capabilities
            ?: return DeviceSpaceQueryRoute.CLOSED
        if (!capabilities.storage) return DeviceSpaceQueryRoute.CLOSED
        // Earphones and unknown types stay CLOSED even when storage is reported.
        return when (type) {
            DeviceType.HERA_CLIP -> DeviceSpaceQueryRoute.HERA_CLIP_LEGACY
            DeviceType.MR20 -> DeviceSpaceQueryRoute.MR20_RUNTIME
            DeviceType.LEGACY_EARPHONES,
            DeviceType.UNKNOWN,
            -> DeviceSpaceQueryRoute.CLOSED
        }
    }
}
