/*
 * Wraps a BleDeviceManager as a no-argument predicate that reports mr20RecordingQueryWindowOpen.
 */
package com.bravavio.aiows.android.box.device

private class CompletePendingDefaultVadProbe(
    private val receiver: BleDeviceManager
) : (() -> Boolean) {
    override fun invoke(): Boolean =
        receiver.mr20RecordingQueryWindowOpen()
}
