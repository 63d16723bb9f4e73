/*
 * Acts as the process-wide Application: it publishes itself through a static instance, then wires
 * startup hooks for locale sync, diagnostics, telemetry, crash logging, network-reset listeners
 * and account-scoped background scheduling. It also reacts to foreground and background
 * transitions. The cached recording snapshot and feedback submission both tie their data to an
 * AccountEpochToken, and drop it or refuse when the account gate no longer accepts that token or
 * the signed-in user's fingerprint differs. Feedback runs on feedbackScope, which is independent
 * of any Activity. submitFeedback captures owner and consent up front, collects a snapshot within
 * two seconds, then walks the actions from FeedbackSubmissionSequence through
 * executeFeedbackAction, carrying the diagnostics status from a Flush into later backend enqueue
 * steps.
 */
package com.bravavio.aiows.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import com.aliyun.emas.apm.performance.ApplicationInjector
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.InstallationId
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.base.AppVisibilityTracker
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceBindingProcessor
import com.bravavio.aiows.android.box.device.DeviceBindingRecoveryWorker
import com.bravavio.aiows.android.box.device.UsbTransferRequestNotifier
import com.bravavio.aiows.android.box.device.clock.DeviceClockReporter
import com.bravavio.aiows.android.box.device.clock.DeviceClockStore
import com.bravavio.aiows.android.box.device.prodemo.ProKeyedLiveRevocationWorker
import com.bravavio.aiows.android.box.filesync.BoxRecoveryWorker
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.filesync.Mr20SyncBatches
import com.bravavio.aiows.android.box.filesync.Mr20TimeCorrectionReporter
import com.bravavio.aiows.android.box.filesync.lab.TransferTrace
import com.bravavio.aiows.android.common.clientstatus.ClientStatusReporter
import com.bravavio.aiows.android.common.clientstatus.ClientStatusSync
import com.bravavio.aiows.android.common.feedback.FeedbackDiagnosticLog
import com.bravavio.aiows.android.common.feedback.FeedbackDiagnosticsStatus
import com.bravavio.aiows.android.common.feedback.FeedbackFlushFormatter
import com.bravavio.aiows.android.common.feedback.FeedbackOwner
import com.bravavio.aiows.android.common.feedback.FeedbackReportId
import com.bravavio.aiows.android.common.feedback.FeedbackSnapshotCapture
import com.bravavio.aiows.android.common.feedback.FeedbackSnapshotCollector
import com.bravavio.aiows.android.common.feedback.FeedbackSnapshotCompletion
import com.bravavio.aiows.android.common.feedback.FeedbackSnapshotEvent
import com.bravavio.aiows.android.common.feedback.FeedbackSnapshotFormatter
import com.bravavio.aiows.android.common.feedback.FeedbackSubmissionAction
import com.bravavio.aiows.android.common.feedback.FeedbackSubmissionGate
import com.bravavio.aiows.android.common.feedback.FeedbackSubmissionSequence
import com.bravavio.aiows.android.common.feedback.FeedbackUploadWorker
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.common.network.bean.FeedbackFailureContext
import com.bravavio.aiows.android.common.privacy.DiagnosticsConsent
import com.bravavio.aiows.android.common.privacy.EmasDiagnostics
import com.bravavio.aiows.android.common.privacy.MainPrivacyConsentStore
import com.bravavio.aiows.android.common.telemetry.RecordingPipelineTelemetry
import com.bravavio.aiows.android.common.telemetry.TelemetryOwner
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.subscription.SubscriptionPlatformProvider
import com.bravavio.aiows.android.trans.bean.AudioCardTask
import com.bravavio.aiows.android.upgrade.AppUpgradeManager
import com.bravavio.aiows.android.upload.AudioUploadManager
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Registered as the Application, so one instance exists per process; the init block below assigns
 * it to instance while it is being constructed.
 */
class HeraApp : Application() {

    companion object {
        /**
         * Renaming the generated getter to current() keeps it from clashing on the JVM with the
         * explicit getInstance() below. Because the property is lateinit, reading it before
         * construction throws UninitializedPropertyAccessException.
         */
        @get:JvmName("current")
        lateinit var instance: HeraApp
            private set
        fun getInstance(): HeraApp = instance
    }

    /**
     * Pairs the cards with the token of the account that produced them, so a later read can check
     * that the same account is still signed in.
     */
    private data class RecordingSnapshot(
        val owner: AccountEpochToken,
        val cards: List<AudioCardTask.Card>
    )

    /**
     * Volatile lets getLastAudioRecordData read the latest reference without the lock. Every write
     * goes through recordingSnapshotLock.
     */
    @Volatile
    private var recordingSnapshot: RecordingSnapshot? = null
    private val recordingSnapshotLock = Any()

    /**
     * Returns a fresh mutable copy only when all four checks pass: a session exists, it has a
     * userId, the gate still accepts the snapshot's token, and that userId's fingerprint equals
     * the token's. Otherwise it returns null but keeps the snapshot. For example, after sign-out
     * the session is null, so callers get null even though the cards remain until
     * clearLastAudioRecordData runs.
     */
    fun getLastAudioRecordData(): MutableList<AudioCardTask.Card>? {
        return recordingSnapshot?.takeIf { snapshot ->
            val session = tokenManager.getCurrentSession()
            session != null &&
                session.userId != null &&
                AccountEpochGates.get(this).isTokenValid(snapshot.owner) &&
                snapshot.owner.ownerFingerprint == AccountEpochGates.fingerprintFor(session.userId)
        }?.cards?.toMutableList()
    }

    /**
     * A null owner is ignored without a log. The gate, session and fingerprint checks run inside
     * the lock, so a concurrent clear cannot land between a check and the write. data.toList()
     * stores a new list, so later edits to the caller's list do not change the snapshot.
     */
    fun publishLastAudioRecordData(data: List<AudioCardTask.Card>, owner: AccountEpochToken?) {
        if (owner == null) return
        synchronized(recordingSnapshotLock) {
            if (!AccountEpochGates.get(this).isTokenValid(owner)) return
            val session = tokenManager.getCurrentSession() ?: return
            val currentUserId = session.userId ?: return
            if (AccountEpochGates.fingerprintFor(currentUserId) != owner.ownerFingerprint) return
            recordingSnapshot = RecordingSnapshot(owner, data.toList())
        }
    }

    /**
     * Takes the same lock as publish, so a clear cannot be overwritten by a publish that had
     * already passed its checks.
     */
    fun clearLastAudioRecordData() {
        synchronized(recordingSnapshotLock) {
            recordingSnapshot = null
        }
    }
    
    /**
     * 用户ID
     */
    var userId: String? = null
    
    /**
     * 标记是否是首次加载设备信息
     */
    var isFirstLoadDeviceInfo = true

    /**
     * lazy defers construction until first use. That is after attachBaseContext, which makes
     * applicationContext usable; the init block runs earlier than that.
     */
    private val tokenManager: TokenManager by lazy {
        TokenManager(applicationContext)
    }
    /**
     * SupervisorJob keeps one failed feedback coroutine from cancelling the others. The scope is
     * never cancelled here, so a submission keeps running after the screen that started it is
     * gone.
     */
    private val feedbackScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * ApplicationInjector start and end calls bracket the whole method, so everything between them
     * is timed as part of onCreate.
     */
    override fun onCreate() {
        ApplicationInjector.onCreateStart()
        super.onCreate()

        // Resyncs application resources on every Activity create and resume, so each screen sees
        // resources for the currently resolved locale.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                AppLocaleResolver.syncApplicationResources(this@HeraApp)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                AppLocaleResolver.syncApplicationResources(this@HeraApp)
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        EmasDiagnostics.attach(this)

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO) // 强制浅色模式

        Log.i("HeraApp", "🚀 Application started - App launch event triggered")
        
        // 初始化 SharedPreferencesUtil
        SharedPreferencesUtil.init(applicationContext)

        // 传输追踪的归属：仅在账户闸门处于 OPEN 且有指纹时给出归属令牌
        TransferTrace.install {
            // Yields an owner only while the gate is OPEN and has a fingerprint. In any other gate
            // state, traces are recorded with no owner.
            val current = AccountEpochGates.get(this).snapshot()
            val fingerprint = current.ownerFingerprint
            if (current.state == AccountEpochGate.State.OPEN && fingerprint != null) {
                AccountEpochToken(current.generation, fingerprint)
            } else null
        }
        DiagnosticToken.initialize(applicationContext)
        MainPrivacyConsentStore.restoreLegacyDiagnosticsAtStartup(this)
        MainPrivacyConsentStore.ensureDiagnostics(this)
        // Runs on IO so reading or creating the installation identifier does not block the main
        // thread. Only IOException is caught and logged.
        feedbackScope.launch(Dispatchers.IO) {
            try {
                InstallationId.get(applicationContext)
            } catch (_: IOException) {
                Log.w("HeraApp", "Installation identifier persistence failed")
            }
        }
        // Uses the same OPEN-plus-fingerprint rule as the transfer trace, producing a
        // TelemetryOwner instead of a token.
        TelemetryReporter.attachOwnershipSource {
            val current = AccountEpochGates.get(this).snapshot()
            val fingerprint = current.ownerFingerprint
            if (current.state == AccountEpochGate.State.OPEN && fingerprint != null) {
                TelemetryOwner(current.generation, fingerprint)
            } else null
        }
        TelemetryReporter.init()
        RecordingPipelineTelemetry.init(this)
        registerAppLifecycleCallbacks()
        ClientStatusSync.initialize(this)
        UsbTransferRequestNotifier.install(this)
        Log.i("HeraApp", "=== app onCreate · version=4.4.3 ===")

        // 全局未捕获异常 handler：捕获所有线程（含 BLE 回调、worker、后台线程崩溃）并写入 logcat
        // 然后再交由默认 handler 处理（让系统显示 "App has stopped" 对话框并走原有崩溃链路）。
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Chains to the handler that was installed before. runCatching keeps a failed log call
        // from skipping the delegation, so the previous crash path still runs. If there was no
        // previous handler, only the log happens.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { Log.e("AppCrash", "uncaught on thread ${thread.name}", throwable) }
            defaultHandler?.uncaughtException(thread, throwable)
        }
        initEmasMonitor()
        // Skips the subscription SDK entirely when the platform reports it unavailable. The userId
        // read is wrapped so that a session failure passes null instead of aborting configuration.
        if (SubscriptionPlatformProvider.platform.isAvailable) {
            // 订阅 SDK 初始化。
            // 用 Throwable 而非 Exception —— 捕获 ExceptionInInitializerError、StackOverflowError 等。
            try {
                SubscriptionPlatformProvider.platform.configure(
                    this,
                    runCatching { tokenManager.getCurrentSession()?.userId }.getOrNull(),
                )
            } catch (e: Throwable) {
                Log.e("HeraApp", "订阅 SDK 初始化失败", e)
            }
        }

        // 网络栈整体重建后重新 heartbeat
        NetworkManager.getInstance(this).addResetListener("ClientStatus") {
            ClientStatusSync.signal(ClientStatusReporter.Trigger.RECOVERY)
        }
        // 边录边传：API 网络恢复后也尝试续传待处理录音（仅在已登录时）。
        NetworkManager.getInstance(this).addResetListener("BoxRecoveryWorker") {
            if (hasUsableAuthQuietly()) {
                BoxRecoveryWorker.scheduleOnApiNetworkRecovery(this)
            }
        }
        NetworkManager.getInstance(this).addResetListener("DeviceBindingProcessor") {
            if (hasUsableAuthQuietly()) {
                DeviceBindingProcessor.getInstance(this).process("api_network_restored")
            }
        }
        // MR20 时间同步回执：网络栈恢复后扫一遍积压的待同步回执。未登录/已登出时跳过。
        NetworkManager.getInstance(this).addResetListener("Mr20TimeCorrection") {
            if (hasUsableAuthQuietly()) {
                Mr20TimeCorrectionReporter.get(this).requestFlush()
                DeviceClockReporter.get(this).requestFlush()
            }
        }
        // MR20-B 同步批次上报：API 网络恢复后唤醒；同样只在已登录时做。
        NetworkManager.getInstance(this).addResetListener("Mr20SyncBatches") {
            if (hasUsableAuthQuietly()) {
                Mr20SyncBatches.wake(this)
            }
        }

        // 启动期账户态维护 Worker 的入队/调度在后台线程执行，避免拖慢冷启动。
        // 整体由 runCatching 保护，防止抛出未捕获异常导致启动期闪退。
        Thread {
            runCatching {
                // 未登录时跳过账户态维护 Worker 的入队。
                if (hasUsableAuthQuietly()) {
                    DeviceBindingRecoveryWorker.schedule(this)
                    AudioUploadManager.getInstance(this).scheduleUploadWork()
                    BoxRecoveryWorker.scheduleOnAppForeground(this)
                    Mr20TimeCorrectionReporter.get(this).requestFlush()
                    Mr20SyncBatches.wake(this)
                    // A clock record still reserved when the last process died is recovered as unconfirmed, then the unsent ones go out.
                    ProxyAuthManager.getInstance(this).tokenManager.getCurrentSession()?.userId?.let { AccountEpochGates.fingerprintFor(it) }?.let { owner ->
                        AccountEpochGates.get(this).capture(owner)?.let { token ->
                            DeviceClockStore.get(this).journal.recoverReserved(owner) { AccountEpochGates.get(this).isTokenValid(token) }
                        }
                    }
                    // Called after recovery, so records just recovered as unconfirmed can be
                    // picked up by the flush.
                    DeviceClockReporter.get(this).requestFlush()
                } else {
                    Log.i("HeraApp", "no usable auth at startup, skip account-scoped work scheduling")
                }
            }.onFailure { error ->
                Log.e("HeraApp", "startup background init failed", error)
            }
        }.start()
        ApplicationInjector.onCreateEnd()
    }

    /**
     * Moves device-binding processing off the main thread that runs onActivityStarted. A failure
     * is only logged.
     */
    private fun processDeviceBindingOnForeground() {
        Thread {
            runCatching {
                DeviceBindingProcessor.getInstance(this).process("app_foreground")
            }.onFailure { error ->
                Log.e("HeraApp", "device binding foreground trigger failed", error)
            }
        }.start()
    }

    /**
     * Any exception from the auth check counts as not authenticated, so the callers just skip
     * their account-scoped work.
     */
    private fun hasUsableAuthQuietly(): Boolean = runCatching { ProxyAuthManager.getInstance(this).isAuthenticated() }.getOrDefault(false)

    // 全局生命周期监听：App 前后台切换回调
    private fun registerAppLifecycleCallbacks() {
        // The tracker's state lives in this callback object, so start and stop counts are kept for
        // the whole process.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private val visibility = AppVisibilityTracker()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) {
                when (visibility.onStarted()) {
                    // The first foreground skips BoxRecoveryWorker and the upgrade check, which
                    // ENTER_FOREGROUND runs. The startup thread already schedules box recovery on
                    // foreground when authenticated.
                    AppVisibilityTracker.Transition.FIRST_FOREGROUND -> {
                        ClientStatusSync.signal(ClientStatusReporter.Trigger.FOREGROUND)
                        TelemetryReporter.onRecoverySignal()
                        BleDeviceManager.peekInstance()?.onAppForeground()
                        FileSyncCoordinator.peekInstance()?.onAppForeground()
                        processDeviceBindingOnForeground()
                        ProKeyedLiveRevocationWorker.resume(this@HeraApp)
                    }
                    AppVisibilityTracker.Transition.ENTER_FOREGROUND -> {
                        ClientStatusSync.signal(ClientStatusReporter.Trigger.FOREGROUND)
                        TelemetryReporter.onRecoverySignal()
                        // App 回前台时触发一次自愈检查；
                        // peekInstance 避免在尚无 manager 实例时空启动。
                        BleDeviceManager.peekInstance()?.onAppForeground()
                        FileSyncCoordinator.peekInstance()?.onAppForeground()
                        processDeviceBindingOnForeground()
                        ProKeyedLiveRevocationWorker.resume(this@HeraApp)
                        if (hasUsableAuthQuietly()) {
                            BoxRecoveryWorker.scheduleOnAppForeground(this@HeraApp)
                        }
                        // 进入前台时自动检查更新，仅在 FragmentActivity（对话框展示所需）时触发。
                        if (activity is FragmentActivity) {
                            AppUpgradeManager.checkOnForeground(activity)
                        }
                    }
                    else -> Unit
                }
            }
            // Fires on every resume, not only on foreground transitions, so moving between screens
            // also signals a client-status sync.
            override fun onActivityResumed(activity: Activity) {
                // 页面级刷新信号：App 可见期间每次 Activity 进入 resume 都同步一次客户端态。
                ClientStatusSync.signal()
            }
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) {
                // Passing isChangingConfigurations lets the tracker avoid reporting
                // ENTER_BACKGROUND for a stop caused by a configuration change such as rotation.
                // Only that transition pauses BLE and file sync and flushes telemetry.
                if (visibility.onStopped(activity.isChangingConfigurations) == AppVisibilityTracker.Transition.ENTER_BACKGROUND) {
                    BleDeviceManager.peekInstance()?.onAppBackground()
                    FileSyncCoordinator.peekInstance()?.onAppBackground()
                    TelemetryReporter.flushOnBackground()
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /**
     * 初始化 EMAS APM 性能监控（允许时）。
     */
    internal fun initEmasMonitor() {
        // Whether monitoring actually starts is decided inside EmasDiagnostics.startIfAllowed.
        EmasDiagnostics.startIfAllowed(this)
    }

    /** 推送远程日志到 EMAS */
    internal fun pushRemoteLog(
        traceId: String,
        permit: DiagnosticsConsent.Permit?,
        reportId: String? = null,
        owner: AccountEpochToken? = null,
    ) {
        // Forwards all four values unchanged. The defaults leave reportId and owner null.
        EmasDiagnostics.flush(traceId, permit, reportId, owner)
    }

    /**
     * 用当前用户 ID 推送远程日志到 EMAS
     */
    fun pushRemoteLogForCurrentUser() {
        // Uses consent captured at call time. The trace id falls back to "anonymous" when there is
        // no usable userId. No reportId or owner is sent.
        pushRemoteLog(currentFeedbackTraceId(), EmasDiagnostics.capture())
    }

    /** Keeps feedback completion independent from the UI lifecycle that began submission. */
    fun submitFeedback(
        note: String?,
        failureContext: FeedbackFailureContext? = null,
        screenshot: ByteArray? = null,
        expectedOwner: AccountEpochToken? = null,
        onWorkQueued: ((UUID) -> Unit)? = null,
        onEnqueued: ((Boolean) -> Unit)? = null,
    ) {
        // Permit, note, report id, trace id and owner are all captured on the calling thread
        // before the coroutine launches, so a sign-out or consent change afterwards cannot alter
        // what this submission belongs to.
        val permit = EmasDiagnostics.capture()
        val normalized = FeedbackSubmissionGate.normalizedNote(note)
        // A missing or invalid report id in failureContext is replaced by a newly created one.
        val clientReportId = failureContext?.reportId?.takeIf(FeedbackReportId::isValid)
            ?: FeedbackReportId.create()
        val traceId = currentFeedbackTraceId()
        val owner = FeedbackOwner.capture(this, traceId)
        feedbackScope.launch {
            // Rejects the submission if the owner is no longer current, or if a caller-supplied
            // expectedOwner differs from the captured one. The caller then gets onEnqueued(false)
            // on the main thread.
            if (!FeedbackOwner.isCurrent(this@HeraApp, traceId, owner) ||
                expectedOwner != null && owner != expectedOwner
            ) {
                withContext(Dispatchers.Main) { onEnqueued?.invoke(false) }
                return@launch
            }
            val startedAt = SystemClock.elapsedRealtime()
            FeedbackSnapshotFormatter.formatOrNull(clientReportId, FeedbackSnapshotEvent.BEGIN)
                ?.let { FeedbackDiagnosticLog.write(it, permit) }
            // The collector gets 2000 ms. A thrown failure becomes an empty capture whose missing
            // set names the exception, for example collector_IllegalStateException.
            // CancellationException is rethrown so the timeout can still cancel the collection.
            val capture = withTimeoutOrNull(2_000) {
                runCatching { FeedbackSnapshotCollector(this@HeraApp).collect(clientReportId) }
                    .getOrElse { failure ->
                        if (failure is CancellationException) throw failure
                        FeedbackSnapshotCapture(
                            lines = emptyList(),
                            missing = setOf("collector_${failure::class.java.simpleName}"),
                        )
                    }
            }
            // A null capture means the limit was hit. For example, a capture returning missing
            // {"a"} in time yields {"a"} with timedOut false, while an overrun yields {"timeout"},
            // no lines, and timedOut true.
            val timedOut = capture == null
            val completion = FeedbackSnapshotCompletion(
                elapsedMs = SystemClock.elapsedRealtime() - startedAt,
                missing = capture?.missing.orEmpty() + if (timedOut) setOf("timeout") else emptySet(),
                timedOut = timedOut,
            )
            // Stays null until an action returns a status, which only a Flush does. An
            // EnqueueBackend before any Flush keeps its note unchanged; after one, the note gets
            // the diagnostics text appended within budget.
            var status: FeedbackDiagnosticsStatus? = null
            FeedbackSubmissionSequence.afterSnapshot(
                clientReportId = clientReportId,
                traceId = traceId,
                note = normalized,
                snapshotLines = capture?.lines.orEmpty(),
                completion = completion,
            ).forEach { action ->
                val effectiveAction = if (action is FeedbackSubmissionAction.EnqueueBackend) {
                    status?.let { diagnostics ->
                        action.copy(
                            note = diagnostics.appendWithinBudget(action.note, clientReportId),
                        )
                    } ?: action
                } else {
                    action
                }
                // Built only when the caller passed a failureContext. Its reportId is forced to
                // this submission's id, and a null status maps diagnosticLog to "unavailable".
                val backendFailure = failureContext?.let { context ->
                    context.copy(
                        reportId = clientReportId,
                        diagnosticLog = when (status?.logRequest) {
                            FeedbackDiagnosticsStatus.LogRequest.REQUESTED -> "requested"
                            FeedbackDiagnosticsStatus.LogRequest.FAILED -> "failed"
                            FeedbackDiagnosticsStatus.LogRequest.NOT_ALLOWED -> "disabled"
                            else -> "unavailable"
                        },
                    )
                }
                // A null result keeps the previous status, so non-Flush actions do not erase it.
                status = executeFeedbackAction(
                    action = effectiveAction,
                    originalUserId = traceId,
                    owner = owner,
                    diagnosticsPermit = permit,
                    failureContext = backendFailure,
                    screenshot = screenshot,
                    onWorkQueued = onWorkQueued,
                    onEnqueued = onEnqueued,
                ) ?: status
            }
        }
    }

    /**
     * Returns the session userId, or "anonymous" when the session, the userId, or the lookup
     * itself fails, or the id is blank.
     */
    private fun currentFeedbackTraceId(): String =
        runCatching { tokenManager.getCurrentSession()?.userId }
            .getOrNull()
            .orEmpty()
            .ifBlank { "anonymous" }

    private suspend fun executeFeedbackAction(
        action: FeedbackSubmissionAction,
        originalUserId: String,
        owner: AccountEpochToken?,
        diagnosticsPermit: DiagnosticsConsent.Permit?,
        failureContext: FeedbackFailureContext? = null,
        screenshot: ByteArray? = null,
        onWorkQueued: ((UUID) -> Unit)? = null,
        onEnqueued: ((Boolean) -> Unit)? = null,
    ): FeedbackDiagnosticsStatus? {
        // Ownership is rechecked before each action, so a sign-out partway through the sequence
        // makes the remaining actions do nothing and return null.
        if (!FeedbackOwner.isCurrent(this, originalUserId, owner)) return null
        when (action) {
            is FeedbackSubmissionAction.WriteDiagnostic -> {
                FeedbackDiagnosticLog.write(action.line, diagnosticsPermit)
            }
            is FeedbackSubmissionAction.WriteFeedbackBody -> {
                EmasDiagnostics.log(diagnosticsPermit, 'I', "Feedback", action.note)
            }
            is FeedbackSubmissionAction.Flush -> {
                FeedbackFlushFormatter.formatOrNull(
                    action.clientReportId,
                    action.stage,
                    DiagnosticToken.traceToken(action.traceId),
                )?.let { FeedbackDiagnosticLog.write(it, diagnosticsPermit) }
                // The three values are converted between enum types by name through valueOf, so
                // the names on both sides must match or an IllegalArgumentException is thrown. The
                // SDK state is uppercased first. The machine segment is written only when
                // non-null.
                return EmasDiagnostics.withIdentityTransition {
                    FeedbackDiagnosticsStatus(
                        permission = MainPrivacyConsentStore.permission(this)
                            .name
                            .let { FeedbackDiagnosticsStatus.Permission.valueOf(it) },
                        sdk = EmasDiagnostics.sdkState()
                            .uppercase()
                            .let { FeedbackDiagnosticsStatus.Sdk.valueOf(it) },
                        logRequest = EmasDiagnostics.requestLogUpload(
                            action.traceId,
                            diagnosticsPermit,
                            action.clientReportId,
                            owner,
                        ).name.let { FeedbackDiagnosticsStatus.LogRequest.valueOf(it) },
                    )
                }.also { status ->
                    status.machineSegment(action.clientReportId)
                        ?.let { FeedbackDiagnosticLog.write(it, diagnosticsPermit) }
                }
            }
            is FeedbackSubmissionAction.EnqueueBackend -> {
                // Set from the onQueued callback. enqueue runs on IO, and any exception from it
                // counts as not queued.
                var queuedWorkId: UUID? = null
                val queued = withContext(Dispatchers.IO) {
                    runCatching {
                        FeedbackUploadWorker.enqueue(
                            context = this@HeraApp,
                            note = action.note,
                            traceId = action.traceId,
                            clientReportId = action.clientReportId,
                            diagnosticsPermit = diagnosticsPermit,
                            owner = owner,
                            failureContext = failureContext,
                            screenshot = screenshot,
                            onQueued = { queuedWorkId = it },
                        )
                    }.getOrDefault(false)
                }
                // onWorkQueued fires only when the work was queued and an id was reported.
                // onEnqueued always gets the result, on the main thread.
                withContext(Dispatchers.Main) {
                    if (queued) queuedWorkId?.let { onWorkQueued?.invoke(it) }
                    onEnqueued?.invoke(queued)
                }
            }
        }
        return null
    }

    init {
        ApplicationInjector.constructorStart()
        // Runs during construction, before attachBaseContext and onCreate, so instance is
        // available to anything those steps call.
        instance = this;
        ApplicationInjector.constructorEnd()
    }

    override fun attachBaseContext(base: Context) {
        // The ApplicationInjector calls wrap the base attach so its timing is measured.
        ApplicationInjector.attachBaseContextStart()
        super.attachBaseContext(base)
        ApplicationInjector.attachBaseContextEnd()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Keeps application resources in step with the resolved locale after a system
        // configuration change, such as the device language changing.
        AppLocaleResolver.syncApplicationResources(this)
    }

}
