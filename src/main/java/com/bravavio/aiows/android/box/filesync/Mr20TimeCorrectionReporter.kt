/*
 * A process-wide reporter flushes pending MR20 time corrections to the server, running at most one
 * flush coroutine at a time. requestFlush checks test mode, session, account epoch token and
 * network, then does one of three things: marks a rerun, waits out the retry floor for the account
 * and server on a timer, or launches runFlush under a fresh flight id. runFlush builds a runtime
 * whose commits and currency checks depend on that flight id, the captured token and BASE_URL, and
 * delivers through file storage, the API transport and the card cache. lock guards flight, job,
 * wakeAgain, timer and the retry floor, and quiesce clears all of them and cancels running work.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.os.SystemClock
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.proxy.UserSession
import com.bravavio.aiows.android.box.device.DeviceBindingPhase
import com.bravavio.aiows.android.box.device.DeviceBindingStateStore
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.clock.DeviceClockStore
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingSessionResult
import com.bravavio.aiows.android.common.network.bean.RecordingSessionTimeConfirmationRequest
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import retrofit2.HttpException

class Mr20TimeCorrectionReporter private constructor(private val context: Context) {
    /**
     * SupervisorJob keeps a failing flush or timer coroutine from cancelling the scope for later
     * ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private val retryFloor = Mr20TimeRetryFloor()

    /**
     * Id of the flush that owns the shared state; once it changes or is cleared, the older flush
     * is no longer current and skips its end bookkeeping.
     */
    private var flight: UUID? = null
    private var job: Job? = null
    /**
     * Set when a request arrives during a flush; the finishing flush reads and resets it and calls
     * requestFlush once, so any number of such requests collapse into one follow-up.
     */
    private var wakeAgain = false
    /**
     * At most one pending delayed retry.
     */
    private var timer: Job? = null

    fun requestFlush() {
        // These gates run outside the lock and return silently, so a request without test-mode
        // off, a session, a captured token and network is simply dropped until the next call.
        if (DeviceTransferLocalTestMode.enabled) return
        val accountEpochGate = AccountEpochGates.get(context)
        val session = HybridAuthManager.getInstance(context).refreshableSession ?: return
        val account = AccountEpochGates.fingerprintFor(session.userId)
        val token = accountEpochGate.capture(account) ?: return
        if (!NetworkManager.isApiNetworkAvailable(context)) return
        val environment = ApiClient.BASE_URL
        synchronized(lock) {
            // A running flush only gets a rerun mark here; it never runs alongside a second flush.
            if (job?.isActive == true) {
                wakeAgain = true
                return
            }
            // Wait out the retry floor for this account and server before flushing again.
            val floor = retryFloor.remaining("$account|$environment", SystemClock.elapsedRealtime())
            // The floor key joins account and server, so each BASE_URL has its own floor.
            if (floor > 0L) {
                scheduleLocked(floor)
                return
            }
            // A pending timer is dropped because the flush starts now.
            timer?.cancel()
            timer = null
            val id = UUID.randomUUID()
            flight = id
            wakeAgain = false
            // The lazy start keeps the coroutine from running before job holds its handle; its
            // final bookkeeping also takes this lock, so it always sees this job and id.
            job = scope.launch(start = CoroutineStart.LAZY) {
                runFlush(
                    account = account,
                    session = session,
                    environment = environment,
                    reporter = this@Mr20TimeCorrectionReporter,
                    account0 = token,
                    gate = accountEpochGate,
                    id = id
                )
            }
            job?.start()
        }
    }

    /**
     * One flush: delivers the owner's pending corrections while this flight, the account token and
     * the server stay current. A failed flush moves the retry floor; a request that arrived during
     * the flush starts the next one.
     */
    private suspend fun runFlush(
        account: String,
        session: UserSession,
        environment: String,
        reporter: Mr20TimeCorrectionReporter,
        account0: AccountEpochToken,
        gate: AccountEpochGate,
        id: UUID
    ) {
        // The runtime and every commit recheck this, so changing the token, server or flight stops
        // the flush between steps.
        val isCurrent = Mr20TimeCorrectionCurrentCheck(gate, account0, environment, reporter, id)
        try {
            val runtime = Mr20TimeCorrectionRuntime(
                owner = account,
                userId = session.userId,
                environment = environment,
                isCurrent = isCurrent,
                commit = Mr20TimeCommit { admit, action ->
                    var committed = false
                    // The action runs only inside the gate's commit for the captured token and
                    // only while the flush is current and admit agrees; committed stays false when
                    // either check fails.
                    gate.commitIfCurrent(account0) {
                        if (isCurrent() && admit()) {
                            action()
                            committed = true
                        }
                    }
                    committed
                },
                binding = { binding(session.userId, it) }
            )
            // flush returns the delivered result, which is only logged; a thrown exception takes
            // the failure path below.
            val delivered = Mr20TimeCorrectionDelivery(
                storage = Mr20TimeCorrectionFileStorage(context),
                history = { owner -> DeviceClockStore.get(context).journal.history(owner) },
                transport = transport(account0),
                onVerified = Mr20TimeCorrectionCache(context, account0)::apply
            ).flush(runtime)
            Log.i(TAG, "flush done: delivered=$delivered")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so quiesce can end the flush without it counting as a
            // failure or moving the retry floor.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "flush failed: ${e.javaClass.simpleName}")
            synchronized(lock) {
                // Only the flush that is still the flight moves the floor; one cleared by quiesce
                // leaves the reset floor alone.
                if (flight == id) retryFloor.failed("$account|$environment", SystemClock.elapsedRealtime())
            }
        }
        val again = synchronized(lock) {
            // A flush that lost its flight returns here, leaving flight, job and wakeAgain to
            // whichever owner replaced it.
            if (flight != id) return
            flight = null
            job = null
            wakeAgain.also { wakeAgain = false }
        }
        // Called outside the lock because requestFlush takes it; after a failure the new request
        // finds a floor above zero and schedules a timer rather than flushing at once.
        if (again) requestFlush()
    }

    /** True while [id] is the running flight. */
    internal fun isFlight(id: UUID): Boolean = synchronized(lock) { flight == id }

    /**
     * Both calls send the token captured for this flush, not whatever session is current later.
     */
    private fun transport(token: AccountEpochToken) = object : Mr20TimeCorrectionTransport {
        override suspend fun card(cardId: String): Mr20TimeRemote<CardVo> = remote {
            val response = ApiClient.apiService.getCard(cardId, token).await()
            // A failed response with no error object becomes Failure(null, null).
            if (response.success) Mr20TimeRemote.Success(response.data)
            else Mr20TimeRemote.Failure(response.error?.http_status, response.error?.code)
        }

        override suspend fun confirm(
            sessionId: String,
            request: RecordingSessionTimeConfirmationRequest,
        ): Mr20TimeRemote<RecordingSessionResult> = remote {
            val response = ApiClient.apiService.confirmRecordingSessionTime(sessionId, request, token).await()
            val data = response.data
            // A success with null data also becomes a failure, carrying whatever error is present.
            if (response.success && data != null) Mr20TimeRemote.Success(data)
            else Mr20TimeRemote.Failure(response.error?.http_status, response.error?.code)
        }
    }

    /** An HTTP error becomes a failure with its status; other errors reach the flush. */
    private suspend fun <T> remote(call: suspend () -> Mr20TimeRemote<T>): Mr20TimeRemote<T> =
        try {
            call()
        } catch (e: HttpException) {
            Mr20TimeRemote.Failure(e.code(), null)
        }

    /**
     * The caller must hold lock; an active timer is kept as it is, even when the new delay is
     * shorter.
     */
    private fun scheduleLocked(delayMs: Long) {
        if (timer?.isActive == true) return
        timer = scope.launch {
            delay(delayMs)
            // timer is cleared before the request so that requestFlush can schedule a fresh one if
            // the floor has not yet expired.
            synchronized(lock) { timer = null }
            requestFlush()
        }
    }

    private fun binding(userId: String, record: Mr20TimeCorrectionRecord): Mr20TimeCorrectionRuntime.Binding {
        // No stored state for the user and the record's MAC means the binding is not known yet, so
        // the record waits.
        val state = DeviceBindingStateStore.fromContext(context).peek(userId, record.mac)
            ?: return Mr20TimeCorrectionRuntime.Binding.WAITING
        // A non-MR20 device, or one being unbound or blocked, retires the record for good.
        if (
            state.deviceType != DeviceType.MR20 ||
            state.phase in setOf(
                DeviceBindingPhase.UNBIND_PENDING_DEVICE,
                DeviceBindingPhase.UNBIND_PENDING_SERVER,
                DeviceBindingPhase.BLOCKED
            )
        ) return Mr20TimeCorrectionRuntime.Binding.RETIRED
        return when {
            state.deviceId == null || state.serverEnvironment == null -> {
                Mr20TimeCorrectionRuntime.Binding.WAITING
            }
            // A device or server that differs from the record's origin retires it; for example, a
            // BOUND state with the same server but another device id gives RETIRED, and with
            // matching ids gives CURRENT.
            state.deviceId != record.origin.deviceId ||
                state.serverEnvironment != record.origin.environment -> {
                Mr20TimeCorrectionRuntime.Binding.RETIRED
            }
            state.phase == DeviceBindingPhase.BOUND -> {
                Mr20TimeCorrectionRuntime.Binding.CURRENT
            }
            else -> Mr20TimeCorrectionRuntime.Binding.WAITING
        }
    }

    suspend fun quiesce() {
        // State, including the retry floor, is reset under the lock first, so the cancelled flush
        // sees itself as no longer current.
        val active = synchronized(lock) {
            listOfNotNull(job, timer).also {
                flight = null
                job = null
                timer = null
                wakeAgain = false
                retryFloor.clear()
            }
        }
        // Joining happens outside the lock because the cancelled flush takes the lock in its last
        // step, and joining while holding it could deadlock.
        active.forEach { it.cancelAndJoin() }
    }

    companion object {
        private const val TAG = "MR20TimeCorrection"

        @Volatile
        private var instance: Mr20TimeCorrectionReporter? = null

        /**
         * Double-checked locking on the volatile field; the application context is kept rather
         * than the caller's context.
         */
        fun get(context: Context): Mr20TimeCorrectionReporter = instance ?: synchronized(this) {
            instance ?: Mr20TimeCorrectionReporter(
                context.applicationContext
            ).also { instance = it }
        }

        /** A flush stays current while its token, its server and its flight do. */
        internal fun current(
            gate: AccountEpochGate,
            account: AccountEpochToken,
            environment: String,
            reporter: Mr20TimeCorrectionReporter,
            id: UUID
        ): Boolean = gate.isTokenValid(account) && ApiClient.BASE_URL == environment && reporter.isFlight(id)

        /**
         * Quiesces only an existing instance and never creates one.
         */
        suspend fun quiesceExisting() {
            instance?.quiesce()
        }
    }
}
