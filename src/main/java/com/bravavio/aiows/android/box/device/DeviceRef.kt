package com.bravavio.aiows.android.box.device

/** One concrete device: its MAC and its known device type. */
data class DeviceRef(val mac: String, val type: DeviceType) {
    /**
     * Rejects blank MACs and unknown types at construction, though normalizedMac can still be
     * null.
     */
    init {
        require(mac.isNotBlank())
        require(type != DeviceType.UNKNOWN)
    }

    val normalizedMac: String = DeviceBindingState.normalizeMac(mac)
}
