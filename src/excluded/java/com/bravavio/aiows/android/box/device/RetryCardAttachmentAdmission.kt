/*
 * Captures an ownership check, previous session, manager and device so that
 * retryCompletedCardAttachmentAdmitted can be called later as a no-argument Boolean function,
 * re-evaluated on each invoke.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.device.model.BleDeviceInfo

internal class RetryCardAttachmentAdmission(
    private val stillOwned: () -> Boolean,
    private val previous: DeviceSession,
    private val manager: BleDeviceManager,
    private val device: BleDeviceInfo
) : () -> Boolean {
    override fun invoke() = retryCompletedCardAttachmentAdmitted(stillOwned, previous, manager, device)
}
