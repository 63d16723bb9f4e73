package com.bravavio.aiows.android.box.device

/**
 * Scan progress; a scan stopped while still scanning counts as failed, so only a
 * finished scan may show an empty result.
 */
enum class DevicePairingScanState {
    WAITING_FOR_BLUETOOTH,
    WAITING_FOR_READINESS,
    STARTING,
    SCANNING,
    FINISHED,
    FAILED;

    val canShowEmpty: Boolean
        get() = this == FINISHED

    val canResumeAfterReadinessChange: Boolean
        get() = this == WAITING_FOR_BLUETOOTH || this == WAITING_FOR_READINESS

    /**
     * Losing Bluetooth always waits for it again; a scan interrupted mid-run becomes FAILED so it
     * never shows an empty result.
     */
    fun stopped(bluetoothReady: Boolean): DevicePairingScanState = when {
        !bluetoothReady -> WAITING_FOR_BLUETOOTH
        this == SCANNING -> FAILED
        else -> this
    }
}
