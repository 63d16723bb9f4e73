package com.bravavio.aiows.android.box.device

import android.os.SystemClock
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.clock.ClockSyncIdentity
import com.bravavio.aiows.android.box.device.clock.DeviceClockContext
import com.bravavio.aiows.android.box.device.clock.DeviceClockReporter
import com.bravavio.aiows.android.box.device.clock.DeviceClockStore
import com.bravavio.aiows.android.box.device.clock.DeviceClockWriteSnapshot
import com.bravavio.aiows.android.box.device.clock.cleanupUnsubmittedClockRequest
import com.bravavio.aiows.android.box.filesync.Mr20SessionStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sets the device's clock to the phone's time. For a bound device the sync is first reserved in the
 * clock journal, confirmed by the device's acknowledgement (or expired after 10 s) and then reported
 * to the server; an unbound device is set once per session without a record.
 */
internal suspend fun BleDeviceManager.syncDeviceTimeWithPersistence(
    requestedSession: DeviceSession,
    expectedIdentity: DeviceSessionIdentity
) {
    val profile = DeviceProfileRegistry.profileFor(requestedSession.ref.type) ?: return
    val submitted = Ref.BooleanRef()
    val pendingMr20Identity = Ref.ObjectRef<DeviceSessionIdentity?>()
    val clockSession = Ref.ObjectRef<DeviceSession?>()
    val clockContext = Ref.ObjectRef<DeviceClockContext?>()
    val untrackedClaimed = Ref.BooleanRef()
    val identity = clockSyncIdentityOf(requestedSession, expectedIdentity)
    identity?.let(deviceClockTracker::abandonPreviousSession)?.let { saveDeviceClockResult(it) }
    val snapshot = DeviceClockWriteSnapshot(Instant.now(), ZoneId.systemDefault(), SystemClock.elapsedRealtime())
    val captured = identity?.let { deviceClockTracker.prepare(it, snapshot.instant, snapshot.zone, snapshot.elapsedMs) }
    try {
        if (!runtimeStatusStore.markTimeRequest(expectedIdentity)) return
        pendingMr20Identity.element = expectedIdentity
        if (captured == null) {
            untrackedClaimed.element = deviceClockTracker.claimUntracked(expectedIdentity)
            if (!untrackedClaimed.element) return
        } else {
            val journal = DeviceClockStore.get(context).journal
            val reserved = withContext(Dispatchers.IO) {
                journal.reserve(captured) { accountEpochGate.isTokenValid(captured.identity.account) }
            }
            if (!reserved) return
            clockContext.element = captured
        }
        // 预留耗时过长时快照已不新鲜，放弃本次写入并稍后重试
        if (!postHandshakeTaskStillValid("时间校准", expectedIdentity) ||
            !snapshot.isFresh(Instant.now(), ZoneId.systemDefault(), SystemClock.elapsedRealtime())
        ) return
        captured?.let { deviceClockTracker.arm(it); clockSession.element = requestedSession }
        // MR20 录音会话按本次校时判断文件时间是否可信
        if (requestedSession.ref.type == DeviceType.MR20) Mr20SessionStore.clockRequested(
            context, requestedSession.ref.mac, requestedSession.toString(),
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH-mm-ss").format(snapshot.instant.atZone(snapshot.zone)), snapshot.zone.id, captured
        )
        val localTime = captured?.request?.local_time
            ?: DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(snapshot.instant.atZone(snapshot.zone))
        submitted.element = bleClient?.write((profile.protocol ?: deviceProtocol).buildSetTime(localTime)) == true
    } finally {
        if (captured != null) {
            discardUnsentSyncTime(expectedIdentity, submitted, pendingMr20Identity, clockSession, clockContext, untrackedClaimed, requestedSession, captured, profile)
        } else {
            syncDeviceTimeWithPersistenceDiscardReservedClock(submitted, pendingMr20Identity, clockSession, clockContext, untrackedClaimed, expectedIdentity)
        }
    }
    if (captured != null && submitted.element) expireClockSyncAfterDelay(captured)
}

/** The account, server device id and session a sync is recorded under; null while the device is not bound to the signed-in account. */
internal fun BleDeviceManager.clockSyncIdentityOf(session: DeviceSession, identity: DeviceSessionIdentity): ClockSyncIdentity? {
    val userId = currentUserId() ?: return null
    val account = accountEpochGate.capture(AccountEpochGates.fingerprintFor(userId))
        ?.takeIf { it.generation == session.accountEpoch } ?: return null
    val binding = DeviceBindingStateStore.fromContext(context).get(userId, session.ref.mac) ?: return null
    if (binding.phase != DeviceBindingPhase.BOUND || binding.deviceType != session.ref.type) return null
    return ClockSyncIdentity(account, binding.deviceId ?: return null, identity)
}

/** The device acknowledged the time: the armed sync of this session is confirmed and saved. */
internal fun BleDeviceManager.confirmDeviceClock(session: DeviceSession) {
    val confirmed = deviceClockTracker.confirm(clockSyncIdentityOf(session, identityOf(session)), SystemClock.elapsedRealtime()) ?: return
    val syncId = confirmed.request.clock_sync_id
    Mr20SessionStore.clockAcknowledged(context, session.ref.mac, session.toString(), syncId)
    coroutineScope.launch {
        if (saveDeviceClockResult(confirmed)) Mr20SessionStore.clockConfirmed(context, session.ref.mac, session.toString(), syncId)
    }
}

/** Completes the reserved journal entry with [result] and asks the reporter to send it; true once saved. */
internal suspend fun BleDeviceManager.saveDeviceClockResult(result: DeviceClockContext): Boolean {
    val saved = withContext(Dispatchers.IO) {
        DeviceClockStore.get(context).journal.complete(result) { accountEpochGate.isTokenValid(result.identity.account) }
    }
    if (saved) DeviceClockReporter.get(context).requestFlush()
    return saved
}

/**
 * Clears what an unsent sync left behind (the pending time request, the armed sync, the reserved
 * entry or the untracked claim); true only when a reservation or claim was there to discard.
 */
internal suspend fun BleDeviceManager.syncDeviceTimeWithPersistenceDiscardReservedClock(
    submitted: Ref.BooleanRef,
    pendingMr20Identity: Ref.ObjectRef<DeviceSessionIdentity?>,
    clockSession: Ref.ObjectRef<DeviceSession?>,
    clockContext: Ref.ObjectRef<DeviceClockContext?>,
    untrackedClaimed: Ref.BooleanRef,
    expectedIdentity: DeviceSessionIdentity
): Boolean {
    val held = clockContext.element != null || untrackedClaimed.element
    return cleanupUnsubmittedClockRequest(
        submitted.element,
        clearPending = {
            pendingMr20Identity.element?.let(runtimeStatusStore::cancelTimeRequest)
            if (clockSession.element != null) clockContext.element?.let(deviceClockTracker::writeFailed)
        },
        discard = { discardReservedClockOrRelease(clockContext, untrackedClaimed, expectedIdentity) },
        onFailure = { Log.w(DeviceClockReporter.TAG, "未发送的校时记录清理失败") }
    ) && held
}

/** The retry still belongs to the same control session, account and time-sync capable device. */
internal fun BleDeviceManager.syncDeviceTimeWithPersistenceStillCurrent(
    expectedIdentity: DeviceSessionIdentity,
    requestedSession: DeviceSession,
    capturedClock: DeviceClockContext,
    profile: DeviceProfile
): Boolean = profile.capabilities.timeSync && currentDeviceControlSession() == requestedSession &&
    identityOf(requestedSession) == expectedIdentity && accountEpochGate.isTokenValid(capturedClock.identity.account)
