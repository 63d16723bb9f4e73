/*
 * Holds process-wide state for an optional crash and logging SDK and gates every vendor call on
 * consent and account identity. startIfAllowed must run first: it stores the application context
 * and records the permit the SDK started under. canDispatch later requires that the SDK started,
 * that the caller's permit equals that one, and that consent still counts it current. User ID,
 * log, flush and visible-issue calls run under one lock via withIdentityTransition, so account
 * changes wrapped in it cannot interleave with them. Visible issues go through a one-thread worker
 * with per-key dedupe and a stored 24-hour budget.
 */
package com.bravavio.aiows.android.common.privacy

import android.app.Application
import android.content.Context
import android.util.Log
import com.aliyun.emas.apm.crash.ExceptionModel
import com.aliyun.emas.apm.crash.StackFrame
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.common.clientstatus.ClientStatusSync
import com.bravavio.aiows.android.common.telemetry.RecordingPipelineTelemetry
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object EmasDiagnostics {
    /**
     * Stays null until attach or startIfAllowed runs; until then capture returns null and every
     * dispatch path drops its call.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Only ever set to true within this object, so after the first real start attempt, later
     * startIfAllowed calls only re-register the forwarder.
     */
    @Volatile private var attempted = false
    @Volatile private var starting = false
    @Volatile private var started = false
    /**
     * Permit the start attempt ran under; canDispatch compares it by equality with the caller's
     * permit, so a permit unequal to it stops dispatch until a restart.
     */
    @Volatile private var startedPermit: DiagnosticsConsent.Permit? = null
    /**
     * Result of provider.start; log, flush and the issue log line need it true, while
     * reportVisibleIssue itself does not.
     */
    @Volatile private var remoteLog = false
    private val startLock = Any()
    private val identityLock = Any()
    private val remoteLogCalls = AtomicLong()
    private val flushCalls = AtomicLong()
    private val pendingIssues = ConcurrentHashMap.newKeySet<String>()
    /**
     * One worker thread with room for 16 queued tasks; with the thread busy and the queue full,
     * AbortPolicy throws RejectedExecutionException, which reportUserVisibleIssue turns into a
     * false result. Daemon threads and core timeout let an idle thread end after 30 seconds.
     */
    private val issueWorker = ThreadPoolExecutor(
        1, 1, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(16),
        ThreadFactory { runnable -> Thread(runnable, "HeraIssueDiagnostics").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    ).apply { allowCoreThreadTimeOut(true) }

    /**
     * Store reads are wrapped so that a failing read shows as absent or "none" in the map instead
     * of throwing.
     */
    fun status(): Map<String, Any> {
        val context = appContext
        val receipt = context?.let { runCatching { MainPrivacyConsentStore.get(it).record() }.getOrNull() }
        val inventory = io()?.startResult()?.toString() ?: "unknown"
        val mainPermission = context?.let { MainPrivacyConsentStore.permission(it).name.lowercase() } ?: "unknown"
        val mainBasis = context?.let { runCatching { MainPrivacyConsentStore.basis(it) }.getOrNull() } ?: "none"
        return mapOf(
            "sdk_start_attempted" to attempted,
            "app_started_gate" to started,
            "sdk_start_result" to inventory,
            "remote_component_registered" to remoteLog,
            "remote_dispatch_allowed" to (remoteLog && canDispatch(capture())),
            "diagnostic_permission" to mainPermission,
            "restart_required" to needsRestart(),
            "vendor_remote_ready" to "unknown",
            "diagnostic_granted" to (capture() != null),
            "permission_basis" to mainBasis,
            "main_receipt_present" to (receipt != null),
            "main_receipt_accepted" to (receipt?.accepted == true),
            "remote_log_calls" to remoteLogCalls.get(),
            "flush_calls" to flushCalls.get(),
            "delivery_ack" to false
        )
    }

    /**
     * Java monitors are reentrant, so logForAccount can call log while already holding this lock.
     */
    internal fun <T> withIdentityTransition(action: () -> T): T = synchronized(identityLock) { action() }

    fun attach(context: Context) { appContext = context.applicationContext }
    fun capture(): DiagnosticsConsent.Permit? = appContext?.let { DiagnosticsConsentStore.get(it).capture() }
    fun isCurrent(permit: DiagnosticsConsent.Permit?): Boolean = appContext
        ?.let { DiagnosticsConsentStore.get(it).isCurrent(permit) } == true
    fun hasAttempted(): Boolean = attempted
    fun isReadyForIssues(): Boolean = canDispatch(capture())
    /** True when a start was attempted but the SDK is not running under the current permit. */
    fun needsRestart(): Boolean = attempted && (!started || startedPermit != capture())
    /**
     * All four conditions must hold; a null permit always fails.
     */
    private fun canDispatch(permit: DiagnosticsConsent.Permit?): Boolean =
        started && permit != null && permit == startedPermit && isCurrent(permit)
    fun sdkState(): String = when {
        started -> "started"
        attempted -> "start_failed"
        else -> "not_started"
    }
    /**
     * Reports unknown while a start is in progress, since attempted is already true but started is
     * not yet settled.
     */
    fun inventorySdkState(): String = if (starting) "unknown" else sdkState()

    fun startIfAllowed(application: Application) {
        attach(application)
        // Snapshot of observable state, so ClientStatusSync is signalled only when this call
        // changed it, including when it throws.
        val before = Triple(attempted, started, needsRestart())
        try {
            MainPrivacyConsentStore.ensureDiagnostics(application)
            synchronized(startLock) {
                val permit = capture() ?: return@synchronized
                // A repeated call never restarts the SDK; it only re-registers the forwarder when
                // dispatch is allowed under the given permit.
                if (attempted) {
                    withIdentityTransition {
                        if (remoteLog && canDispatch(permit)) io()?.startForwarder(permit)
                    }
                    return@synchronized
                }
                val provider = io() ?: return@synchronized
                // Leaving before attempted is set keeps a later call free to try the start once
                // configuration and consent allow it.
                if (!provider.isConfigured() || !isCurrent(permit)) return@synchronized
                attempted = true
                starting = true
                // Recorded before start so canDispatch inside the start block already compares
                // against this permit.
                startedPermit = permit
                try {
                    runCatching {
                        // The start runs under the identity lock so no log, flush or issue call
                        // sees started flip midway; if consent lapsed just before, started stays
                        // false and needsRestart reports true.
                        withIdentityTransition {
                            if (!isCurrent(permit)) return@withIdentityTransition
                            remoteLog = provider.start(application)
                            started = true
                        }
                        if (isCurrent(permit)) {
                            // Reapply the signed-in account to the freshly started SDK.
                            TokenManager(application).getCurrentSession()?.userId
                                ?.takeIf(String::isNotBlank)?.let { setUserId(it, permit) }
                            // The forwarder starts only when the SDK registered remote logging and
                            // the permit is still the current one.
                            withIdentityTransition {
                                if (remoteLog && canDispatch(permit)) provider.startForwarder(permit)
                            }
                        }
                    }.onFailure {
                        // Only the exception class name is logged, keeping messages out of the
                        // device log; attempted stays true, so sdkState reports start_failed
                        // unless started was already set.
                        Log.w("EmasDiagnostics", "Optional diagnostics initialization failed: ${it.javaClass.simpleName}")
                    }
                } finally {
                    // Cleared in finally so inventorySdkState cannot stay unknown after a throwing
                    // start.
                    starting = false
                }
                // Pending telemetry is retried only when the new start can actually dispatch.
                if (canDispatch(permit)) RecordingPipelineTelemetry.retryPending()
            }
        } finally {
            if (before != Triple(attempted, started, needsRestart())) ClientStatusSync.signal()
        }
    }

    fun setUserId(
        userId: String,
        permit: DiagnosticsConsent.Permit? = capture()
    ) = withIdentityTransition {
        if (!canDispatch(permit)) return@withIdentityTransition
        val context = appContext ?: return@withIdentityTransition
        // The ID is forwarded only when it still equals the signed-in session's ID, so a late call
        // for a previous account leaves the SDK unchanged; an exception counts as a mismatch.
        if (runCatching { TokenManager(context).getCurrentSession()?.userId == userId }.getOrDefault(false)) {
            runCatching { if (isCurrent(permit)) io()?.setUserId(userId) }
        }
    }
    internal fun clearUserIdIfSignedOut(
        permit: DiagnosticsConsent.Permit? = capture()
    ) = withIdentityTransition {
        if (!canDispatch(permit)) return@withIdentityTransition
        val context = appContext ?: return@withIdentityTransition
        // An empty string clears the SDK user only when no session exists; failures are swallowed.
        runCatching { if (TokenManager(context).getCurrentSession() == null && isCurrent(permit)) io()?.setUserId("") }
    }
    /** Authority is gate-checked under the shared clear/log/flush critical section. */
    internal fun logForAccount(
        permit: DiagnosticsConsent.Permit?,
        owner: AccountEpochToken,
        level: Char,
        tag: String,
        message: String
    ) = withIdentityTransition {
        if (!canDispatch(permit)) return@withIdentityTransition
        val context = appContext ?: return@withIdentityTransition
        val session = TokenManager(context).getCurrentSession() ?: return@withIdentityTransition
        val userId = session.userId ?: return@withIdentityTransition
        // The token must belong to the account now signed in and still be valid in the epoch gate,
        // so a message captured for one account is not logged after a switch.
        if (AccountEpochGates.fingerprintFor(userId) == owner.ownerFingerprint &&
            AccountEpochGates.get(context).isTokenValid(owner)
        ) {
            log(permit, level, tag, message)
        }
    }

    fun log(
        permit: DiagnosticsConsent.Permit?,
        level: Char,
        tag: String,
        message: String
    ) = withIdentityTransition {
        // Besides the dispatch check, remoteLog must be true, meaning the SDK start reported
        // remote logging.
        if (!remoteLog || !canDispatch(permit)) return@withIdentityTransition
        runCatching { io()?.log(level, tag, message); remoteLogCalls.incrementAndGet() }
    }

    enum class LogRequest(val wireName: String) { REQUESTED("requested"), NOT_ALLOWED("not_allowed"), NOT_READY("not_ready"), FAILED("failed") }

    fun flush(
        traceId: String,
        permit: DiagnosticsConsent.Permit?,
        reportId: String? = null,
        owner: AccountEpochToken? = null
    ) {
        // Delegates and discards the LogRequest outcome; the outcome is still recorded through
        // ClientStatusSync.
        requestLogUpload(traceId, permit, reportId, owner)
    }

    fun requestLogUpload(
        traceId: String,
        permit: DiagnosticsConsent.Permit?,
        reportId: String? = null,
        originalOwner: AccountEpochToken? = null
    ): LogRequest = withIdentityTransition {
        val context = appContext
        // The recorded owner falls back to the one ClientStatusSync holds for this trace when no
        // token was passed; only a passed token is checked for validity.
        val owner = originalOwner
            ?: context?.let { com.bravavio.aiows.android.common.clientstatus.ClientStatusSync.requestOwner(it, traceId) }
        // Prove ownership before evaluating diagnostics capability.
        val sourceStillOwned = originalOwner == null ||
            (context != null && AccountEpochGates.get(context).isTokenValid(originalOwner))
        // Checks run in order, so a stale owner or non-current consent yields NOT_ALLOWED before
        // readiness is considered; e.g. current consent with remoteLog false gives NOT_READY, and
        // a throwing flush gives FAILED.
        val result = when {
            !sourceStillOwned -> LogRequest.NOT_ALLOWED
            !isCurrent(permit) -> LogRequest.NOT_ALLOWED
            !remoteLog || !canDispatch(permit) -> LogRequest.NOT_READY
            else -> {
                val provider = io()
                if (provider == null) LogRequest.NOT_READY
                else runCatching {
                    provider.flush(traceId)
                    flushCalls.incrementAndGet()
                    LogRequest.REQUESTED
                }.getOrDefault(LogRequest.FAILED)
            }
        }
        // Every outcome, refusals included, is recorded whenever a context exists, still under the
        // identity lock.
        context?.let {
            com.bravavio.aiows.android.common.clientstatus.ClientStatusSync.recordLogRequest(
                it,
                traceId,
                reportId,
                owner,
                result.wireName
            )
        }
        result
    }

    /** Rejected or stale submissions settle immediately as a failed request. */
    private fun droppedIssueFuture(): Future<Boolean> = CompletableFuture.completedFuture(false)

    /**
     * Visible-issue upload is asynchronous and rate-limited by a durable 24h budget.
     */
    fun reportUserVisibleIssue(
        issue: UserVisibleIssue,
        expectedOwnerFingerprint: String? = null,
        permit: DiagnosticsConsent.Permit? = capture(),
        expectedEpoch: Long? = null
    ): Future<Boolean> {
        // Quick checks on the caller's thread drop stale reports before queueing; each drop
        // returns an already completed false future.
        if (!canDispatch(permit)) return droppedIssueFuture()
        val context = appContext ?: return droppedIssueFuture()
        val gate = AccountEpochGates.get(context)
        val snapshot = gate.snapshot()
        // The epoch is checked against both the snapshot and the captured token, so a change
        // between snapshot and capture still drops the report.
        if (expectedEpoch != null && snapshot.generation != expectedEpoch) return droppedIssueFuture()
        val activeOwnerFingerprint = snapshot.ownerFingerprint ?: return droppedIssueFuture()
        if (expectedOwnerFingerprint != null && expectedOwnerFingerprint != activeOwnerFingerprint) {
            return droppedIssueFuture()
        }
        val owner = gate.capture(activeOwnerFingerprint) ?: return droppedIssueFuture()
        if (expectedEpoch != null && owner.generation != expectedEpoch) return droppedIssueFuture()
        // Only one report per issue key may be pending; a duplicate submitted meanwhile is dropped
        // at once, and the key is freed when the task ends or is rejected.
        if (!pendingIssues.add(issue.key)) return droppedIssueFuture()
        return try {
            issueWorker.submit(Callable<Boolean> {
                try {
                    withIdentityTransition {
                        // Queued diagnostics are never authorized by a fingerprint/generation capture alone.
                        if (!canDispatch(permit) || !gate.isTokenValid(owner)) return@withIdentityTransition false
                        val session = TokenManager(context).getCurrentSession()
                            ?: return@withIdentityTransition false
                        val userId = session.userId ?: return@withIdentityTransition false
                        // The signed-in user's fingerprint must still equal the owner seen at
                        // submission, or the queued report is abandoned.
                        if (AccountEpochGates.fingerprintFor(userId) != activeOwnerFingerprint) {
                            return@withIdentityTransition false
                        }
                        val budgetPrefs = context.getSharedPreferences(
                            "emas_visible_issue_budget_v1", Context.MODE_PRIVATE
                        )
                        val now = System.currentTimeMillis()
                        // On the first report no window is stored, so windowStart defaults to now
                        // and count to 0, and the write below starts the window at now with count
                        // 1.
                        val windowStart = budgetPrefs.getLong("window", now)
                        val count = budgetPrefs.getInt("count", 0)
                        val lastKey = "last:${issue.key}"
                        // Passes null when this key has no stored send time.
                        val lastMillis = if (budgetPrefs.contains(lastKey)) {
                            budgetPrefs.getLong(lastKey, 0L)
                        } else {
                            null
                        }
                        if (!UserVisibleIssueBudget.allows(now, windowStart, count, lastMillis) || !canDispatch(permit)) {
                            return@withIdentityTransition false
                        }
                        // Example: windowStart 25 hours before now gives 90,000,000 ms, at least
                        // 86,400,000, so the window restarts at now with count 1; at 23 hours the
                        // count becomes count + 1.
                        val resetWindow = now - windowStart >= 24L * 60L * 60L * 1000L
                        // commit writes synchronously, and the report is abandoned if it fails, so
                        // no send happens without its budget entry.
                        if (!budgetPrefs.edit()
                                .putLong("window", if (resetWindow) now else windowStart)
                                .putInt("count", if (resetWindow) 1 else count + 1)
                                .putLong(lastKey, now)
                                .commit()
                        ) {
                            return@withIdentityTransition false
                        }
                        // canDispatch has already required a non-null permit, so this cannot throw
                        // here.
                        val token = requireNotNull(permit)
                        val scope = issue.diagnosticScope(activeOwnerFingerprint, token.grantId)
                        val summary = "${issue.summary} scope=$scope"
                        // Permit and account token are rechecked before each vendor call.
                        if (remoteLog && canDispatch(permit) && gate.isTokenValid(owner)) runCatching {
                            io()?.log('W', "VisibleIssue", summary)
                            remoteLogCalls.incrementAndGet()
                        }
                        // Consent and account validity are checked again right before the vendor
                        // report; true is returned only when that call did not throw.
                        if (canDispatch(permit) && gate.isTokenValid(owner)) {
                            val provider = io()
                            if (provider != null) {
                                provider.reportVisibleIssue(summary)
                                return@withIdentityTransition true
                            }
                        }
                        false
                    }
                } catch (_: Exception) {
                    false
                } finally {
                    // Freeing the key in finally allows a later report of the same issue once this
                    // one is done.
                    pendingIssues.remove(issue.key)
                }
            })
        } catch (_: RejectedExecutionException) {
            // A rejected submission frees its key so the issue can be reported again.
            pendingIssues.remove(issue.key)
            droppedIssueFuture()
        }
    }

    private fun io(): EmasSdkIo? {
        val context = appContext ?: return null
        // A test override from SdkProcessingTestSeam replaces the real SDK access when present;
        // without a context, null makes every caller treat the SDK as unavailable.
        return SdkProcessingTestSeam.ioIfOverridden(context) ?: RealEmasSdkIo
    }
}

internal fun requireSdkStarted(result: Boolean) {
    // check throws IllegalStateException with this message when result is false.
    check(result) { "EMAS SDK start did not succeed" }
}

/**
 * Builds a custom exception model for one visible issue: a single synthetic stack frame and the
 * exception name both carry the grouping key, and the summary becomes the reason.
 */
internal fun userVisibleIssueException(
    summary: String,
): ExceptionModel {
    // The grouping key goes into both the frame symbol and the exception name
    // so reports group by issue category.
    val groupingKey = userVisibleIssueGroupingKey(summary)
    val frame = StackFrame.Builder()
        .setSymbol("com.bravavio.aiows.android.common.privacy.EmasDiagnostics.$groupingKey")
        .setFile("EmasDiagnostics.kt")
        .setLine(1)
        .build()
    // Custom, urgent report that never quits the app.
    return ExceptionModel.Builder()
        .setName("HeraUserVisibleIssue.$groupingKey")
        .setReason(summary)
        .setStackTrace(listOf(frame))
        .setCustom(true)
        .setUrgent(true)
        .setQuitApp(false)
        .build()
}
