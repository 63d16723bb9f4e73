package com.bravavio.aiows.android.box.device

/** Decides which battery reading to display. */
object DeviceBatteryDisplay {
    const val MAX_PERCENT = 100

    /** Prefer a valid live reading; otherwise reuse the last valid cached reading. */
    fun resolve(livePercent: Int?, cachedPercent: Int?, lowThreshold: Int): DeviceBattery {
        // Out-of-range readings count as unknown, so a bad live value falls back to the cache.
        val percent = livePercent.valid() ?: cachedPercent.valid()
        // Low only with a known percent; a reading equal to the threshold counts as low.
        return DeviceBattery(percent, percent != null && percent <= lowThreshold)
    }

    /**
     * The home capsule shows only the current connection's live battery; the
     * cached reading is ignored.
     */
    fun forHomeCapsule(
        connected: Boolean,
        bluetoothEnabled: Boolean,
        livePercent: Int?,
        cachedPercent: Int?,
        lowThreshold: Int,
    ): DeviceBattery {
        // While disconnected or with Bluetooth off, nothing is shown, not even a cached value.
        if (!connected || !bluetoothEnabled) return DeviceBattery(null, false)
        return resolve(livePercent, null, lowThreshold)
    }

    private fun Int?.valid(): Int? =
        takeIf { it != null && it in 0..MAX_PERCENT }
}
