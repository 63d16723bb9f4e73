/*
 * Runs background uploads of device clock records from a per-process singleton and allows at most
 * one flush worker at a time. requestFlush does one of three things: it marks a rerun for the
 * running worker, schedules a delayed retry while the nextAttempt deadline lies ahead, or launches
 * a FlushWorker bound to the current user's account epoch. job, delayedJob, nextAttempt, lastOwner
 * and wakeAgain are read and written under lock, which FlushWorker also takes when it finishes.
 * quiesce cancels and waits for any running or pending work.
 */
package com.bravavio.aiows.android.box.device.clock

import android.content.Context
import android.os.SystemClock
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

class DeviceClockReporter private constructor(internal val context: Context) {

    internal val lock = Object()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal var job: Job? = null
    private var delayedJob: Job? = null
    /**
     * Elapsed-realtime deadline in milliseconds before which no new flush starts; zero means no
     * backoff.
     */
    internal var nextAttempt = 0L
    /**
     * Owner fingerprint of the most recently launched worker; a finishing worker updates the
     * backoff only if this still matches its own owner.
     */
    internal var lastOwner: String? = null
    internal var wakeAgain = false

    suspend fun quiesce() {
        // Snapshot and clear under the lock, then cancel outside it, because cancelAndJoin
        // suspends and cannot be called inside a synchronized block.
        val jobs = synchronized(lock) {
            listOfNotNull(job, delayedJob).also {
                job = null
                delayedJob = null
                wakeAgain = false
            }
        }
        jobs.forEach { it.cancelAndJoin() }
    }

    fun requestFlush() {
        synchronized(lock) {
            if (job != null) { wakeAgain = true; return }
            val now = SystemClock.elapsedRealtime()
            if (nextAttempt > now) {
                // Still backing off: retry once the backoff window has passed
                if (delayedJob?.isActive != true) {
                    delayedJob = scope.launch { DelayedFlush(this@DeviceClockReporter, now).run() }
                }
                return
            }
            nextAttempt = 0L
            // With no signed-in session or no captured epoch, nothing is launched and the request
            // is silently dropped.
            val userId = HybridAuthManager.getInstance(context).tokenManager.getCurrentSession()?.userId ?: return
            val owner = AccountEpochGates.fingerprintFor(userId)
            val account = AccountEpochGates.get(context).capture(owner) ?: return
            // Started lazily so that `job` is assigned before the worker can compare against it
            val newJob = scope.launch(start = CoroutineStart.LAZY) { FlushWorker(this@DeviceClockReporter, owner, AccountEpochGates.get(context), account).run(this) }
            job = newJob
            lastOwner = owner
            newJob.start()
        }
    }

    companion object {
        @Volatile private var instance: DeviceClockReporter? = null
        internal const val TAG = "DeviceClockSync"
        fun get(context: Context): DeviceClockReporter = instance ?: synchronized(this) { instance ?: DeviceClockReporter(context.applicationContext).also { instance = it } }
        suspend fun quiesceExisting() { instance?.quiesce() }
    }
}
