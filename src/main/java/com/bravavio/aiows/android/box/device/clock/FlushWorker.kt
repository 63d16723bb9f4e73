/*
 * Performs one flush of journaled clock records for a single account owner, then settles the
 * reporter's shared state. The upload runs only if the signed-in user still maps to the same owner
 * fingerprint and the captured epoch is still valid; otherwise only the cleanup runs. Under the
 * reporter's lock, the finally block releases the job slot, sets the backoff and decides whether
 * another flush is needed.
 */
package com.bravavio.aiows.android.box.device.clock

import android.os.SystemClock
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.DeviceBindingPhase
import com.bravavio.aiows.android.box.device.DeviceBindingStateStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class FlushWorker(private val reporter: DeviceClockReporter, private val owner: String, private val gate: AccountEpochGate, private val account: AccountEpochToken) {
    suspend fun run(scope: CoroutineScope) {
        var networkTouched = false
        var fullBatch = false
        try {
            val auth = HybridAuthManager.getInstance(reporter.context)
            val uid = auth.tokenManager.getCurrentSession()?.userId
            if (uid != null && AccountEpochGates.fingerprintFor(uid) == owner && gate.isTokenValid(account)) {
                val token = auth.authToken ?: return
                val delivery = DeviceClockDelivery(DeviceClockStore.get(reporter.context).journal, DeviceClockDeliveryTransport(gate, account, token) { networkTouched = true })
                // The flush gets two checks: the epoch must stay valid, and each record's device
                // must have a stored binding for this user and MAC that is BOUND with a matching
                // device id and device type.
                val accepted = delivery.flush(owner, { gate.isTokenValid(account) }, { c ->
                    val s = DeviceBindingStateStore.fromContext(reporter.context).get(uid, c.request.device_mac)
                    s != null && s.phase == DeviceBindingPhase.BOUND && s.deviceId == c.identity.deviceId && s.deviceType == c.identity.session.deviceType
                })
                // Exactly 16 accepted records triggers an immediate follow-up flush
                fullBatch = accepted == 16
                Log.d(DeviceClockReporter.TAG, "校时上下文上报完成：accepted=$accepted；未接受的记录保留待重试")
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Log.w(DeviceClockReporter.TAG, "校时上下文尚未上报，保留本地记录")
        } finally {
            val immediate = synchronized(reporter.lock) {
                // Clears the slot only if it still holds this job, since quiesce or a newer launch
                // may already have replaced it.
                if (reporter.job == scope.coroutineContext[Job]) { reporter.job = null }
                if (reporter.lastOwner == owner) {
                    if (fullBatch) {
                        reporter.nextAttempt = 0L
                    } else if (networkTouched) {
                        // A run that reached the network backs off for one minute; for example,
                        // finishing at 500000 sets the deadline to 560000. A run that never sent
                        // anything leaves the deadline unchanged.
                        reporter.nextAttempt = SystemClock.elapsedRealtime() + 60000L
                    }
                }
                val again = reporter.wakeAgain || fullBatch
                reporter.wakeAgain = false
                again
            }
            // Requested after the lock is released, because requestFlush takes the same lock and
            // may launch the next worker.
            if (immediate) reporter.requestFlush()
        }
    }
}
