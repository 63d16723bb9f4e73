/*
 * Handles a time sync that was never sent. It first cleans up the reserved clock state through the
 * shared Ref holders. After a short pause, it retries the sync only if the same session is still
 * current.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.device.clock.DeviceClockContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun BleDeviceManager.discardUnsentSyncTime(
    expectedIdentity: DeviceSessionIdentity,
    submitted: Ref.BooleanRef,
    pendingMr20Identity: Ref.ObjectRef<DeviceSessionIdentity?>,
    clockSession: Ref.ObjectRef<DeviceSession?>,
    clockContext: Ref.ObjectRef<DeviceClockContext?>,
    untrackedClaimed: Ref.BooleanRef,
    requestedSession: DeviceSession,
    capturedClock: DeviceClockContext,
    profile: DeviceProfile
) {
    // A false result ends here with no retry.
    if (!syncDeviceTimeWithPersistenceDiscardReservedClock(
            submitted,
            pendingMr20Identity,
            clockSession,
            clockContext,
            untrackedClaimed,
            expectedIdentity
        )
    ) return
    // 放弃后稍等，再确认仍是同一会话才重新同步时间
    delay(500L)
    // Checks the identity, requested session, captured clock and profile again, because the
    // connection may have changed during the pause.
    val confirmedRetry = syncDeviceTimeWithPersistenceStillCurrent(
        expectedIdentity,
        requestedSession,
        capturedClock,
        profile
    )
    if (confirmedRetry) syncDeviceTime(expectedIdentity)
}
