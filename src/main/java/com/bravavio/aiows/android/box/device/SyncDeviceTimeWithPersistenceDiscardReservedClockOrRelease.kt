/*
 * Cleans up clock state after an unsent sync. A reserved context is discarded from the journal on
 * the IO dispatcher; otherwise a claimed untracked slot is released for the identity.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.device.clock.DeviceClockContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BleDeviceManager.discardReservedClockOrRelease(
    clockContext: Ref.ObjectRef<DeviceClockContext?>,
    untrackedClaimed: Ref.BooleanRef,
    expectedIdentity: DeviceSessionIdentity
) {
    val reserved = clockContext.element
    if (reserved != null) withContext(Dispatchers.IO) {
        discardClockFromJournal(reserved)
    } else if (untrackedClaimed.element) {
        deviceClockTracker.releaseUnsubmittedUntracked(expectedIdentity)
    }
}
