package com.bravavio.aiows.android.common.service

object RecordingChannelPolicy {
    /**
     * Whether the recorder has no room left for a new recording. An MR20 reports its own free
     * space, which stands when known; otherwise the free space the app last learned for the device
     * is used. Unknown free space never counts as full.
     */
    fun storageFull(isMr20: Boolean, deviceFreeSpaceMb: Int?, fallbackAppFreeSpaceMb: Int?): Boolean {
        val freeMb = (if (isMr20) deviceFreeSpaceMb else null) ?: fallbackAppFreeSpaceMb ?: return false
        return freeMb <= 0
    }
}
