/*
 * Reports client status to a server on behalf of the signed-in account, with each report tied to
 * that account's epoch generation and fingerprint. A Runtime created once holds an IO coroutine
 * scope, a log request store, a sampler and a reporter. Signals from startup, device changes and
 * log requests launch work that first checks the current owner; when reporter.signal returns true,
 * a single drain loop runs, guarded by an atomic flag. The public signal and observeDevice calls
 * do nothing until initialize has created the runtime.
 */
package com.bravavio.aiows.android.common.clientstatus

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.DeviceManager
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.OtherPhoneConnectionHintClient
import com.bravavio.aiows.android.common.feedback.FeedbackReportId
import com.bravavio.aiows.android.common.network.ApiClient
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

object ClientStatusSync {
    /**
     * Volatile so signal and observeDevice, which read outside the lock, see the runtime published
     * inside the synchronized block.
     */
    @Volatile
    private var runtime: Runtime? = null

    fun initialize(context: Context) {
        synchronized(this) {
            // A repeated initialize keeps the first runtime, but still re-observes the device and
            // signals STARTUP again.
            if (runtime == null) runtime = Runtime(context.applicationContext)
        }
        // A device is observed only when peekInstance returns a manager; a null result skips
        // observation.
        BleDeviceManager.peekInstance()?.let(::observeDevice)
        signal(ClientStatusReporter.Trigger.STARTUP)
    }

    // 公开入口，统一触发状态上报信号。
    fun signal(trigger: ClientStatusReporter.Trigger = ClientStatusReporter.Trigger.CHANGE) {
        runtime?.signal(trigger)
    }

    fun observeDevice(manager: BleDeviceManager) {
        runtime?.observeDevice(manager)
    }

    // 环境隔离键：服务地址的 SHA-256 十六进制摘要。
    private fun environmentKey(): String = "https://api-global.example"
        .toByteArray(Charsets.UTF_8)
        .let(MessageDigest.getInstance("SHA-256")::digest)
        .joinToString("") { "%02x".format(it) }

    /**
     * Yields null when the user is neither authenticated nor holds a non-blank refresh token, when
     * there is no user id, when the gate capture gives null, or when any step throws.
     */
    fun currentOwner(context: Context): ClientStatusOwner? = runCatching {
        val auth = HybridAuthManager.getInstance(context)
        if (!auth.isAuthenticated &&
            auth.getRefreshableSession()?.refreshToken.isNullOrBlank()
        ) return@runCatching null
        val userId = auth.currentUserId ?: return@runCatching null
        val captured = AccountEpochGates.get(context)
            .capture(AccountEpochGates.fingerprintFor(userId))
        captured?.let {
            ClientStatusOwner(environmentKey(), it.generation, it.ownerFingerprint)
        }
    }.getOrElse { null }

    fun requestOwner(context: Context, traceId: String): AccountEpochToken? = runCatching {
        val owner = currentOwner(context) ?: return@runCatching null
        val auth = HybridAuthManager.getInstance(context)
        // A token is issued only when traceId equals the current user id, so a request started for
        // another account gets null.
        if (auth.currentUserId != traceId) return@runCatching null
        AccountEpochToken(owner.generation, owner.fingerprint)
    }.getOrElse { null }

    fun recordLogRequest(
        context: Context,
        traceId: String,
        reportId: String?,
        original: AccountEpochToken?,
        result: String
    ) {
        runCatching {
            val owner = currentOwner(context) ?: return@runCatching
            // The write is dropped unless the token matches the current owner's generation and
            // fingerprint, the gate still accepts it, and the user id still equals traceId.
            if (original == null || owner.generation != original.generation ||
                owner.fingerprint != original.ownerFingerprint ||
                !AccountEpochGates.get(context).isTokenValid(original) ||
                HybridAuthManager.getInstance(context).currentUserId != traceId
            ) return@runCatching
            // A null or invalid reportId makes the record null, and that null is what gets passed
            // to write.
            val record = reportId?.takeIf(FeedbackReportId::isValid)?.let {
                ClientStatusLogRequest(result, it, Instant.now().toString())
            }
            // The runtime's store is reused only when the runtime was built from this same
            // application context; otherwise a new store is created for this call.
            val store = runtime?.takeIf { it.context === context.applicationContext }?.requests ?: ClientLogRequestStore(context)
            // The owner is passed as expected, so the launched work re-checks it before reporting.
            if (store.write(owner, record)) runtime?.signal(ClientStatusReporter.Trigger.CHANGE, owner)
        }
    }

    private class Runtime(val context: Context) {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val requests = ClientLogRequestStore(context)
        private val sampler = ClientStatusSampler(context, requests)
        private val reporter = ClientStatusReporter(
            ClientStatusStore(context), { currentOwner(context) },
            { sampler.sample(it) }, { owner, snapshot ->
                if (currentOwner(context) != owner) ClientStatusReporter.Result.Stop else {
                    try {
                        val response = ApiClient.getApiService()
                            .reportClientStatus(snapshot, AccountEpochToken(owner.generation, owner.fingerprint))
                            .execute()
                        val ack = response.body()?.data
                        when {
                            response.isSuccessful && response.body()?.success == true && ack != null -> ClientStatusReporter.Result.Ack(ack)
                            // Because && binds tighter than ||, 408 and any 5xx except 501 give
                            // Retry; for example, 503 retries, while 501 and 404 give Stop.
                            response.code() == 408 || response.code() >= 500 && response.code() != 501 -> ClientStatusReporter.Result.Retry
                            else -> ClientStatusReporter.Result.Stop
                        }
                    } catch (_: Throwable) {
                        // Any thrown error, including network failures, is treated as retryable.
                        ClientStatusReporter.Result.Retry
                    }
                }
            }, sampler::online, { Thread.sleep(it) }
        )
        /**
         * This flag keeps at most one drain running at a time.
         */
        private val sending = AtomicBoolean()
        private var device: BleDeviceManager? = null
        private var deviceJob: Job? = null

        fun signal(trigger: ClientStatusReporter.Trigger, expected: ClientStatusOwner? = null) {
            // Only FOREGROUND carries a timestamp, and for that trigger the owner comes from a
            // gate snapshot taken before the launch, which must be OPEN and have a fingerprint.
            val foregroundAt = if (trigger == ClientStatusReporter.Trigger.FOREGROUND) System.currentTimeMillis() else null
            val owner = if (foregroundAt != null) {
                AccountEpochGates.get(context).snapshot().takeIf { snap -> snap.ownerFingerprint != null && snap.state == AccountEpochGate.State.OPEN }
                    ?.let { snap ->
                        ClientStatusOwner(environmentKey(), snap.generation, snap.ownerFingerprint!!)
                    }
            } else expected
            scope.launch {
                // Read as (foreground with no owner) or (owner set but no longer current); a
                // non-foreground signal without an expected owner goes ahead.
                if (foregroundAt != null && owner == null || owner != null && currentOwner(context) != owner) return@launch
                // Wrapped separately so a failing telemetry retry does not stop the reporter
                // signal below.
                runCatching {
                    if (trigger in setOf(
                            ClientStatusReporter.Trigger.STARTUP,
                            ClientStatusReporter.Trigger.FOREGROUND,
                            ClientStatusReporter.Trigger.RECOVERY
                        )
                    ) {
                        DeviceManager.retryPendingTelemetry(context)
                    }
                }
                runCatching {
                    if (reporter.signal(trigger, foregroundAt)) schedule()
                }
            }
        }

        private fun schedule() {
            if (!sending.compareAndSet(false, true)) return
            scope.launch {
                val targetOwner = reporter.currentState()?.owner
                // If drain throws, this pre-drain generation stays in place for the rescheduling
                // check.
                var drainGeneration = reporter.currentState()?.generation ?: 0L
                try {
                    drainGeneration = reporter.drain()
                } finally {
                    // The flag is cleared before the check so the recursive schedule can claim it.
                    // For example, if drain returned 5 and the state is dirty at generation 6,
                    // another drain starts.
                    sending.set(false)
                    reporter.currentState()
                        ?.takeIf { it.dirty && (it.owner != targetOwner || it.generation > drainGeneration) }
                        ?.let { schedule() }
                }
            }
        }

        // 监听 BLE 连接、当前设备和绑定列表的变化，任一变化都触发状态上报。
        @Synchronized
        fun observeDevice(manager: BleDeviceManager) {
            // The same manager is ignored, so collection is not restarted; a different manager
            // cancels the previous job.
            if (device === manager) return
            device = manager
            deviceJob?.cancel()
            deviceJob = scope.launch {
                // combine emits only after all three flows have produced a value, and again on
                // each later change from any of them.
                combine(manager.connectionState, manager.activeDeviceRef, manager.boundDevicesState) { _, _, _ -> Unit
                }.collect {
                    // The connected hint is sent only while a device control session exists.
                    if (manager.currentDeviceControlSession() != null) {
                        manager.activeBoundSummary()?.deviceId?.let(OtherPhoneConnectionHintClient::connected)
                    }
                    signal(ClientStatusReporter.Trigger.CHANGE)
                }
            }
        }
    }
}
