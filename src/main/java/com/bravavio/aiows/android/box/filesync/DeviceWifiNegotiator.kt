/*
 * Gets the device's Wi-Fi hotspot ready for file sync by sending APP&WIFIO, APP&WIFI and repeated
 * APP&WIFIS commands and waiting for the matching MCU replies. The waiting coroutine stores a
 * CompletableDeferred in a field, and onWifiOn, onWifiInfo and onWifiState complete it when a
 * reply arrives. prepareDeviceHotspot runs the steps DeviceWifiPrepPlanner picks, then
 * awaitWifiReady polls the Wi-Fi state until WifiReadyGateJudge reaches a decision.
 * beginBatchPreparation runs both as one shared job per import attempt, guarded by batchLock and a
 * token, and resetBatchPreparation retires that job and blocks further commands. Valid credentials
 * are saved and armed, and the first state-2 reply after arming hands them once to the sync
 * listener.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.ralsanix.ai.box.sdk.repository.RecorderRepository
import com.bravavio.aiows.android.common.log.TransferResult
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

/**
 * The providers are called each time they are needed, not captured once. transferCommandSender
 * receives the command description, the admission check and the action to run. When wireCommand is
 * set, it replaces the repository path entirely.
 */
internal class DeviceWifiNegotiator(
    private val recorderRepositoryProvider: () -> RecorderRepository?,
    private val syncListenerProvider: () -> DeviceFileSyncManager.SyncListener?,
    private val hotspotBoundProvider: () -> Boolean,
    private val transferCommandSender: (
        String,
        () -> Boolean,
        () -> Unit,
    ) -> Boolean,
    private val diagnosticObserver: (String, TransferResult, Long, String, Boolean) -> Unit =
        { _, _, _, _, _ -> },
    private val saveCredentials: (String, String) -> Unit = { ssid, pwd ->
        SharedPreferencesUtil.deviceWifiSsid = ssid
        SharedPreferencesUtil.deviceWifiPassword = pwd
    },
    private val storedCredentials: () -> Pair<String, String> = {
        SharedPreferencesUtil.deviceWifiSsid to SharedPreferencesUtil.deviceWifiPassword
    },
    private val wireCommand: ((String) -> Boolean)? = null,
) {
    // ABORTED means an abort reason was present. DEVICE_NOT_READY covers a failed send, a
    // credentials timeout and rejected credentials.
    enum class HotspotPrepOutcome { PREPARED, ABORTED, DEVICE_NOT_READY }

    // BLE_WON is returned only when polling stops on an abort reason while additionalAbortReason
    // is null. All other give-ups return DEVICE_NOT_READY.
    enum class WifiReadyOutcome { READY, BLE_WON, DEVICE_NOT_READY }

    // batchLock guards batchPreparation, batchPreparationToken and batchIdentity. liveAdmission
    // also reads them under this lock.
    private val batchLock = Any()
    private var batchPreparation: Deferred<WifiReadyOutcome>? = null
    // Compared by identity, so a later batch with an equal identity still gets a new token and
    // invalidates the old admission.
    private var batchPreparationToken: Any? = null
    private var batchIdentity: ImportTaskIdentity? = null
    // Read by sendTransferCommand. The default is false, so prepareDeviceHotspot or awaitWifiReady
    // called without an active batch cannot send any command.
    @Volatile private var preparationAdmission: () -> Boolean = { false }
    // Each deferred is set while a coroutine waits and cleared afterwards. A reply that arrives
    // while the field is null only updates state.
    @Volatile private var wifiOnDeferred: CompletableDeferred<Unit>? = null
    @Volatile private var wifiInfoDeferred: CompletableDeferred<Pair<String, String>>? = null
    @Volatile private var wifiInfoResponse: Pair<String, String>? = null
    // Recomputed for every WifiInfo frame. fetchHotspotCredentials reads it because invalid frames
    // still complete the deferred.
    @Volatile private var wifiCredentialFrameValid = false
    @Volatile private var wifiStateDeferred: CompletableDeferred<Int>? = null
    @Volatile private var lastWifiState: Int? = null
    @Volatile private var reachedPhoneJoinStage = false
    // Together with connectHotspotOnState2Armed, this makes the listener hand-off one-shot: armed
    // and not yet requested is the only state in which state 2 triggers it.
    @Volatile private var hotspotConnectRequested = false
    @Volatile private var connectHotspotOnState2Armed = false
    // Zero means no run has started, and notifyDiagnostic then reports an elapsed time of 0.
    @Volatile private var diagnosticStartedAtMs = 0L
    // Limits the WIFIS START diagnostic to once per resetLastWifiState.
    @Volatile private var wifisStartEmitted = false

    fun hasBatchPreparation(): Boolean = synchronized(batchLock) { batchPreparation != null }

    // Calling this again with the same attempt returns the running Deferred. A different attempt
    // while a preparation exists fails the check with IllegalStateException.
    fun beginBatchPreparation(
        identity: ImportTaskIdentity,
        scope: CoroutineScope,
        admitted: () -> Boolean,
        bleAvailable: () -> Boolean,
    ): Deferred<WifiReadyOutcome> = synchronized(batchLock) {
        batchPreparation?.let { existing ->
            check(batchIdentity?.sameAttempt(identity) == true) {
                "another Card batch owns hotspot preparation"
            }
            return existing
        }
        // A fresh token per batch lets liveAdmission turn false as soon as resetBatchPreparation
        // clears the token, even while the job is still running.
        val token = Any()
        batchPreparationToken = token
        batchIdentity = identity
        // Admission stays valid only while this batch still owns the preparation.
        val liveAdmission = {
            synchronized(batchLock) {
                batchPreparationToken === token && batchIdentity?.sameAttempt(identity) == true
            } && admitted()
        }
        // Published so that sendTransferCommand, called deep inside the preparation, checks this
        // batch's live admission.
        preparationAdmission = liveAdmission
        lateinit var preparation: Deferred<WifiReadyOutcome>
        // The lazy start lets batchPreparation be stored before start() sets the body running.
        preparation = scope.async(start = CoroutineStart.LAZY) {
            try {
                // Once admission is lost, each step's abort check sees the reason "Card batch
                // retired" and returns ABORTED.
                val hotspot = prepareDeviceHotspot({
                    if (liveAdmission()) null else "Card batch retired"
                })
                when (hotspot) {
                    HotspotPrepOutcome.PREPARED -> awaitWifiReady(
                        bleAlreadyDone = { false },
                        bleAvailable = bleAvailable,
                        cancelled = { !liveAdmission() },
                    )
                    // An aborted hotspot preparation is reported to the caller the same way as a
                    // device that is not ready.
                    HotspotPrepOutcome.ABORTED,
                    HotspotPrepOutcome.DEVICE_NOT_READY -> WifiReadyOutcome.DEVICE_NOT_READY
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that a cancel from resetBatchPreparation ends the job, instead of
                // being turned into a failure diagnostic.
                throw cancelled
            } catch (error: Exception) {
                // Other exceptions land here, including the IllegalStateException that
                // stopPollingOrThrow throws when BLE drops. They become a recoverable FAILURE
                // diagnostic and DEVICE_NOT_READY.
                notifyDiagnostic(
                    state = "batch_preparation",
                    result = TransferResult.FAILURE,
                    reason = error.javaClass.simpleName,
                    recoverable = true,
                )
                WifiReadyOutcome.DEVICE_NOT_READY
            }
        }
        batchPreparation = preparation
        preparation.start()
        preparation
    }

    fun onWifiInfo(message: McuMessage.WifiInfo) {
        // Logs only the lengths, the segment count and a printable check, never the SSID or
        // password text.
        Log.i(
            TAG,
            "收到WiFi信息: ssidLen=${message.ssid.length} pwdLen=${message.pwd.length} " +
                "报文段数=${message.rawSegmentCount}(正常=4,>4 说明密码含 & 被截断) " +
                "密码全为可打印ASCII=${message.pwd.all { it.code in 0x20..0x7E }}"
        )
        wifiCredentialFrameValid = CardWifiCredentialRepair.valid(message)
        // On an invalid frame, arming is cancelled but the waiter is still woken, so it does not
        // sit out the full 10000 ms. The cleared flag then makes fetchHotspotCredentials reject
        // the frame.
        if (!wifiCredentialFrameValid) {
            connectHotspotOnState2Armed = false
            wifiInfoDeferred?.let { deferred ->
                if (!deferred.isCompleted) deferred.complete(message.ssid to message.pwd)
            }
            return
        }
        // Credentials are saved before arming, so the stored pair that the bound path later reads
        // matches what was armed.
        saveCredentials(message.ssid, message.pwd)
        notifyDiagnostic(
            state = "wifi",
            result = TransferResult.SUCCESS,
            reason = "credentials_received",
        )
        armHotspotConnectOnState2(message.ssid, message.pwd)
        wifiInfoDeferred?.let { deferred ->
            if (!deferred.isCompleted) {
                deferred.complete(message.ssid to message.pwd)
            }
        }
    }

    fun onWifiState(message: McuMessage.WifiState) {
        Log.d(TAG, "收到WiFi状态: ${message.state}")
        // The previous state is kept so that the diagnostic fires only on the first state or a
        // change. Repeated polls that return the same state emit nothing new.
        val previousState = lastWifiState
        lastWifiState = message.state
        if (previousState == null || previousState != message.state) {
            val malformed = WifiReadyGateJudge.isMalformed(message.state)
            notifyDiagnostic(
                state = "wifis_${message.state}",
                result = if (malformed) TransferResult.FAILURE else TransferResult.SUCCESS,
                reason = if (malformed) "malformed_state" else "state_changed",
                recoverable = malformed,
            )
        }
        // The warning is logged for every malformed reply, even a repeated one. Counting the
        // streak happens in awaitWifiReady.
        if (WifiReadyGateJudge.isMalformed(message.state)) {
            Log.w(TAG, "收到协议外的畸形 WIFIS 回包(state=${message.state}),固件缺陷,按畸形计数")
        }
        wifiStateDeferred?.let { deferred ->
            if (!deferred.isCompleted) deferred.complete(message.state)
        }
        // States 6 and 7 are only logged here. Whether polling stops is decided by
        // WifiReadyGateJudge.
        if (message.state == 6 || message.state == 7) {
            Log.i(
                TAG,
                "WiFi 状态非就绪(0603): state=${message.state}(${if (message.state == 7) "自动关闭" else "密码修改成功待复位关机"})",
            )
        }
        // Does nothing unless credentials were armed and not yet handed to the listener.
        if (message.state == 2) {
            triggerHotspotConnectIfReady("MCU&WIFIS&2")
        }
    }

    fun onWifiOn(message: McuMessage.WifiOn) {
        Log.d(TAG, "收到WiFi开启确认")
        notifyDiagnostic(
            state = "wifio",
            result = TransferResult.SUCCESS,
            reason = "ack_received",
        )
        // Only a waiter that is still pending is completed. A late or duplicate ack is ignored.
        wifiOnDeferred?.let { deferred ->
            if (!deferred.isCompleted) deferred.complete(Unit)
        }
    }

    fun lastWifiState(): Int? = lastWifiState

    fun reachedPhoneJoinStage(): Boolean = reachedPhoneJoinStage

    // After this call, the next state reply emits a change diagnostic again and the WIFIS START
    // diagnostic can fire once more.
    fun resetLastWifiState() {
        lastWifiState = null
        reachedPhoneJoinStage = false
        diagnosticStartedAtMs = 0L
        wifisStartEmitted = false
    }

    private fun notifyDiagnostic(
        state: String,
        result: TransferResult,
        reason: String,
        recoverable: Boolean = false,
    ) {
        // runCatching keeps an exception from the observer from breaking the reply handlers or the
        // polling loop. Example: a start at 1000 and a clock reading of 1750 report 750. If the
        // clock goes backwards, the value is clamped to 0.
        runCatching {
            val elapsedMs = diagnosticStartedAtMs
                .takeIf { it > 0L }
                ?.let { (System.currentTimeMillis() - it).coerceAtLeast(0L) }
                ?: 0L
            diagnosticObserver(state, result, elapsedMs, reason, recoverable)
        }
    }

    private fun sendTransferCommand(
        description: String,
        command: (RecorderRepository) -> Unit,
    ): Boolean {
        // The current admission lambda is captured once. It is checked before sending and again on
        // the wireCommand path, and it is also passed to transferCommandSender. The method returns
        // false when admission fails, when there is no repository, or when the sender refuses.
        val admission = preparationAdmission
        if (!admission()) return false
        wireCommand?.let { sender ->
            return if (admission()) sender(description) else false
        }
        val repository = recorderRepositoryProvider()
        if (repository == null) {
            Log.w(TAG, "[配网] 无 RecorderRepository，无法发送 $description")
            return false
        }
        return transferCommandSender(description, admission) { command(repository) }
    }

    suspend fun prepareDeviceHotspot(
        abortReason: () -> String?,
        forceReopen: Boolean = false,
    ): HotspotPrepOutcome {
        // Starts the elapsed-time clock used by every diagnostic in this run.
        diagnosticStartedAtMs = System.currentTimeMillis()
        val bound = hotspotBoundProvider()
        // Passing false, whether unbound or forced, makes the planner choose the steps. The loop
        // stops at the first outcome other than PREPARED.
        val steps = DeviceWifiPrepPlanner.steps(bound && !forceReopen)
        Log.d("DeviceFileSyncManager", "[配网] hotspotBound=$bound forceReopen=$forceReopen → 指令序列 $steps")
        for (step in steps) {
            when (step) {
                DeviceWifiPrepPlanner.Step.OPEN_AP -> {
                    openDeviceApAndAwaitAck(abortReason).let { if (it != HotspotPrepOutcome.PREPARED) return it }
                }
                DeviceWifiPrepPlanner.Step.FETCH_CREDENTIALS -> {
                    fetchHotspotCredentials(abortReason).let { if (it != HotspotPrepOutcome.PREPARED) return it }
                }
                DeviceWifiPrepPlanner.Step.POLL_WIFI_STATE -> {
                    // On the already-bound path no APP&WIFI is sent, so the stored credentials are
                    // armed instead. This lets the next state-2 reply still trigger the phone
                    // join.
                    if (DeviceWifiPrepPlanner.Step.FETCH_CREDENTIALS !in steps) {
                        val (ssid, pwd) = storedCredentials()
                        armHotspotConnectOnState2(ssid, pwd)
                        Log.i(TAG, "[配网] 手机已绑定设备热点,跳过 APP&WIFIO / APP&WIFI,直接进 WIFIS 门禁")
                    }
                    // Reaching the poll step ends preparation. The caller then runs awaitWifiReady
                    // itself.
                    return HotspotPrepOutcome.PREPARED
                }
            }
        }
        return HotspotPrepOutcome.PREPARED
    }

    private suspend fun openDeviceApAndAwaitAck(abortReason: () -> String?): HotspotPrepOutcome {
        abortReason()?.let {
            Log.d(TAG, "[配网] 发 APP&WIFIO 前中止($it)")
            return HotspotPrepOutcome.ABORTED
        }
        Log.d(TAG, "[配网] 发送 APP&WIFIO 开设备 AP(不预查 WIFIS,对齐 Demo)")
        // Clearing both flags lets new credentials and a new state-2 reply trigger the listener
        // again after the AP is reopened.
        hotspotConnectRequested = false
        connectHotspotOnState2Armed = false
        val ackDeferred = CompletableDeferred<Unit>()
        wifiOnDeferred = ackDeferred
        if (!sendTransferCommand("APP&WIFIO") { repo -> repo.wifiOn() }) {
            wifiOnDeferred = null
            // When a send fails, an active abort reason is reported as ABORTED, not as
            // DEVICE_NOT_READY.
            return if (abortReason() != null) HotspotPrepOutcome.ABORTED else HotspotPrepOutcome.DEVICE_NOT_READY
        }
        notifyDiagnostic("wifio", TransferResult.START, "command_accepted")
        val acked = awaitReplyOrAbort(ackDeferred, WIFI_ON_ACK_TIMEOUT_MS, abortReason) != null
        wifiOnDeferred = null
        abortReason()?.let {
            Log.d(TAG, "[配网] 等 MCU&WIFIO 期间中止($it)")
            return HotspotPrepOutcome.ABORTED
        }
        // A missing ack is not fatal. The flow goes on to request credentials and records only a
        // recoverable TIMEOUT.
        if (!acked) {
            Log.w(TAG, "[配网] MCU&WIFIO 未在 5000ms 内到达,仍继续发 APP&WIFI")
            notifyDiagnostic(
                "wifio",
                TransferResult.TIMEOUT,
                "ack_timeout",
                recoverable = true,
            )
        }
        return HotspotPrepOutcome.PREPARED
    }

    private suspend fun fetchHotspotCredentials(abortReason: () -> String?): HotspotPrepOutcome {
        abortReason()?.let {
            Log.d(TAG, "[配网] 发 APP&WIFI 前中止($it)")
            return HotspotPrepOutcome.ABORTED
        }
        Log.d(TAG, "[配网] 发送 APP&WIFI 获取 SSID/PWD")
        val infoDeferred = CompletableDeferred<Pair<String, String>>()
        wifiInfoDeferred = infoDeferred
        // Both fields are cleared before sending, so a stale response or validity flag from an
        // earlier frame cannot let this request pass.
        wifiInfoResponse = null
        wifiCredentialFrameValid = false
        if (!sendTransferCommand("APP&WIFI") { repo -> repo.wifiInfo() }) {
            wifiInfoDeferred = null
            return if (abortReason() != null) HotspotPrepOutcome.ABORTED else HotspotPrepOutcome.DEVICE_NOT_READY
        }
        notifyDiagnostic("wifi", TransferResult.START, "command_accepted")
        val wifiInfo = awaitReplyOrAbort(infoDeferred, WIFI_INFO_TIMEOUT_MS, abortReason)
        wifiInfoDeferred = null
        // Checked before the null test, so a wait that ended because of an abort is reported as
        // ABORTED, not as a timeout.
        abortReason()?.let {
            Log.d(TAG, "[配网] 等 MCU&WIFI 期间中止($it)")
            return HotspotPrepOutcome.ABORTED
        }
        if (wifiInfo == null) {
            Log.w(TAG, "[配网] WiFi信息查询超时(10000ms),设备侧不配合,本批放弃 WiFi 加速")
            notifyDiagnostic(
                "wifi",
                TransferResult.TIMEOUT,
                "credentials_timeout",
                recoverable = true,
            )
            return HotspotPrepOutcome.DEVICE_NOT_READY
        }
        // Password must be 8..63 printable ASCII characters.
        if (!wifiCredentialFrameValid || wifiInfo.first.isBlank() ||
            !(wifiInfo.second.length in 8..63 && wifiInfo.second.all { it.code in 0x20..0x7E })
        ) {
            return HotspotPrepOutcome.DEVICE_NOT_READY
        }
        Log.d(TAG, "[配网] 已缓存设备WiFi信息(ssidLen=${wifiInfo.first.length}),等待 WIFIS&2 后触发手机接入")
        return HotspotPrepOutcome.PREPARED
    }

    suspend fun awaitWifiReady(
        bleAlreadyDone: () -> Boolean = { false },
        bleAvailable: () -> Boolean = { true },
        cancelled: () -> Boolean = { false },
        additionalAbortReason: () -> String? = { null },
    ): WifiReadyOutcome {
        // additionalAbortReason is called first on every check. Its reason is returned only when
        // BLE is not done, the user has not cancelled and BLE is still available.
        fun abortReason(): String? {
            val additional = additionalAbortReason()
            if (bleAlreadyDone()) return "本文件已由 BLE 传完"
            if (cancelled()) return "用户已取消同步"
            if (!bleAvailable()) return "BLE 控制通道已断开"
            return additional
        }

        Log.d(TAG, "[WIFIS门禁] 开始串行轮询 APP&WIFIS 直到 &1(分段预算: 到&2 30000ms + 到&1 40000ms)")
        // Cleared so that callers reading reachedPhoneJoinStage see only this run's progress.
        reachedPhoneJoinStage = false
        var phaseStartMs = System.currentTimeMillis()
        var malformedStreak = 0
        var inPhoneJoinStage = false
        var apReopenAttempts = 0
        while (true) {
            if (stopPollingOrThrow(bleAvailable, ::abortReason)) return abortedOutcome(additionalAbortReason)

            // The budget is measured per phase. The clock restarts on the first entry to the
            // phone-join stage and on each AP reopen.
            val elapsedInPhase = System.currentTimeMillis() - phaseStartMs
            if (WifiReadyGateJudge.budgetExceeded(inPhoneJoinStage, elapsedInPhase)) {
                Log.w(TAG, "[WIFIS门禁] ${if (inPhoneJoinStage) "手机接入" else "AP 启动"}阶段超预算" +
                    "(${elapsedInPhase}ms > ${WifiReadyGateJudge.budgetMs(inPhoneJoinStage)}ms),回退 BLE")
                connectHotspotOnState2Armed = false
                return WifiReadyOutcome.DEVICE_NOT_READY
            }

            // Each poll gets a fresh deferred. The field is cleared after the wait, so a reply
            // arriving between polls completes nothing.
            val wifiStateDef = CompletableDeferred<Int>()
            wifiStateDeferred = wifiStateDef
            if (!sendTransferCommand("APP&WIFIS") { repo -> repo.wifiState() }) {
                wifiStateDeferred = null
                if (stopPollingOrThrow(bleAvailable, ::abortReason)) return abortedOutcome(additionalAbortReason)
                Log.w(TAG, "[WIFIS门禁] 无法发送 APP&WIFIS，设备控制通道不可用")
                return WifiReadyOutcome.DEVICE_NOT_READY
            }
            if (!wifisStartEmitted) {
                wifisStartEmitted = true
                notifyDiagnostic("wifis", TransferResult.START, "command_accepted")
            }
            // Waits up to 2000 ms for each state. A timeout or abort gives null, which is still
            // passed to the judge.
            val state = awaitReplyOrAbort(wifiStateDef, WIFI_READY_RESP_TIMEOUT_MS, ::abortReason)
            wifiStateDeferred = null
            if (stopPollingOrThrow(bleAvailable, ::abortReason)) return abortedOutcome(additionalAbortReason)

            if (WifiReadyGateJudge.entersPhoneJoinStage(state, inPhoneJoinStage)) {
                reachedPhoneJoinStage = true
                phaseStartMs = System.currentTimeMillis()
                inPhoneJoinStage = true
                Log.i(TAG, "[WIFIS门禁] 收到首个 &2(设备 AP 已就绪),换用手机接入阶段预算并重新计时")
            }

            // The streak is stored only on the REOPEN_AP and POLL_AGAIN branches, because every
            // other decision returns.
            val nextCount = WifiReadyGateJudge.nextMalformedStreak(malformedStreak, state)
            when (WifiReadyGateJudge.decide(state, nextCount)) {
                WifiReadyGateJudge.Decision.READY -> {
                    connectHotspotOnState2Armed = false
                    Log.i(TAG, "[WIFIS门禁] MCU&WIFIS&1 设备侧 WiFi 就绪,允许 startSocket + APP&U&WIFI")
                    return WifiReadyOutcome.READY
                }
                WifiReadyGateJudge.Decision.ABORT_MALFORMED -> {
                    Log.w(TAG, "[WIFIS门禁] 连续 $nextCount 次畸形 WIFIS 回包(固件缺陷,设备大概率已异常),放弃 WiFi 切换、回退 BLE")
                    connectHotspotOnState2Armed = false
                    return WifiReadyOutcome.DEVICE_NOT_READY
                }
                WifiReadyGateJudge.Decision.REOPEN_AP -> {
                    // Example: after two reopens, attempt is 3, and the judge decides whether a
                    // third reopen is allowed.
                    val attempt = apReopenAttempts + 1
                    if (!WifiReadyGateJudge.reopenAllowed(attempt)) {
                        Log.w(TAG, "[WIFIS门禁] state=$state(关闭/自动关闭),已重开 $apReopenAttempts 次仍回到关闭态,设备 AP 反复自动关不健康,放弃 WiFi 切换、回退 BLE")
                        connectHotspotOnState2Armed = false
                        return WifiReadyOutcome.DEVICE_NOT_READY
                    }
                    Log.d(TAG, "[WIFIS门禁] state=$state(关闭/自动关闭),重发 APP&WIFIO 并重进「AP 启动」阶段计时(第 $attempt/0 次重开)")
                    if (!sendTransferCommand("APP&WIFIO(reopen)") { repo -> repo.wifiOn() }) {
                        if (stopPollingOrThrow(bleAvailable, ::abortReason)) return abortedOutcome(additionalAbortReason)
                        Log.w(TAG, "[WIFIS门禁] AP 重开指令未发送，放弃 WiFi 切换")
                        connectHotspotOnState2Armed = false
                        return WifiReadyOutcome.DEVICE_NOT_READY
                    }
                    // The timestamp is taken before the 500 ms pause, so the pause counts against
                    // the new AP-start phase budget.
                    val now = System.currentTimeMillis()
                    delay(500)
                    phaseStartMs = now
                    // A reopened AP must reach state 2 again before the phone-join budget applies.
                    inPhoneJoinStage = false
                    malformedStreak = nextCount
                    apReopenAttempts = attempt
                }
                WifiReadyGateJudge.Decision.ABORT_DEVICE_UNAVAILABLE -> {
                    Log.w(TAG, "[WIFIS门禁] state=$state 非文件同步可用态(改密码/OTA/待复位),放弃 WiFi 切换、回退 BLE")
                    connectHotspotOnState2Armed = false
                    return WifiReadyOutcome.DEVICE_NOT_READY
                }
                WifiReadyGateJudge.Decision.POLL_AGAIN -> {
                    Log.d(TAG, "[WIFIS门禁] state=$state,500ms 后重发 APP&WIFIS")
                    delay(WIFI_READY_POLL_INTERVAL_MS)
                    malformedStreak = nextCount
                }
            }
        }
    }

    // Loss of BLE throws rather than returning. Inside a batch, the catch in beginBatchPreparation
    // turns that into DEVICE_NOT_READY. Every stop path also disarms the state-2 trigger.
    private fun stopPollingOrThrow(
        bleAvailable: () -> Boolean,
        abortReason: () -> String?,
    ): Boolean {
        if (!bleAvailable()) {
            connectHotspotOnState2Armed = false
            throw IllegalStateException("BLE 控制通道已断开,终止 WIFIS 门禁")
        }
        val reason = abortReason() ?: return false
        Log.d(TAG, "[WIFIS门禁] $reason,停止 WIFIS 轮询")
        connectHotspotOnState2Armed = false
        return true
    }

    // Example: a user cancel with no additional reason gives BLE_WON. The same cancel while
    // additionalAbortReason returns text gives DEVICE_NOT_READY.
    private fun abortedOutcome(additionalAbortReason: () -> String?): WifiReadyOutcome =
        if (additionalAbortReason() != null) WifiReadyOutcome.DEVICE_NOT_READY else WifiReadyOutcome.BLE_WON

    // Polls instead of awaiting so an abort is noticed before the timeout runs out.
    private suspend fun <T> awaitReplyOrAbort(
        deferred: CompletableDeferred<T>,
        timeoutMs: Long,
        abortReason: () -> String?,
    ): T? {
        // With 20 ms checks, a 5000 ms wait makes roughly 250 completion and abort checks.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (deferred.isCompleted) return deferred.await()
            if (abortReason() != null) return null
            delay(REPLY_POLL_INTERVAL_MS)
        }
        // The final check catches a reply that was completed during the last delay.
        return if (deferred.isCompleted) deferred.await() else null
    }

    fun resetBatchPreparation() {
        // The token is cleared first, under the lock, so liveAdmission is already false when the
        // job is cancelled and any in-flight send is refused.
        synchronized(batchLock) {
            batchPreparationToken = null
            batchIdentity = null
            preparationAdmission = { false }
            batchPreparation?.cancel()
            batchPreparation = null
        }
        resetLastWifiState()
        hotspotConnectRequested = false
        connectHotspotOnState2Armed = false
        wifiInfoResponse = null
        wifiCredentialFrameValid = false
    }

    private fun armHotspotConnectOnState2(ssid: String, pwd: String) {
        // An empty SSID is never armed, so state 2 cannot hand an empty network to the listener.
        if (ssid.isEmpty()) {
            Log.w(TAG, "无 SSID,无法 arm WIFIS&2 触发手机接入")
            return
        }
        val wlanInfo = ssid to pwd
        // Example: if the same pair arrives again after the listener already got it, nothing is
        // re-armed, so a repeated frame does not trigger a second join. A different pair resets
        // the request and re-arms.
        val sameCredentialConsumed = hotspotConnectRequested &&
            wifiInfoResponse == wlanInfo
        wifiInfoResponse = wlanInfo
        if (sameCredentialConsumed) return
        hotspotConnectRequested = false
        connectHotspotOnState2Armed = true
        Log.d(
            TAG,
            "WiFi凭据已缓存(ssidLen=${ssid.length}, hasPwd=${pwd.isNotEmpty()}),等待 WIFIS&2 触发手机连接热点",
        )
    }

    private fun triggerHotspotConnectIfReady(reason: String) {
        val wlanInfo = wifiInfoResponse
        // requested is set and the trigger disarmed before the listener is called, so a state-2
        // reply that re-enters this method cannot fire it twice.
        if (connectHotspotOnState2Armed && !hotspotConnectRequested && wlanInfo != null) {
            val (ssid, pwd) = wlanInfo
            hotspotConnectRequested = true
            connectHotspotOnState2Armed = false
            Log.i(TAG, "设备进入 WIFIS&2,触发App端WiFi连接($reason): ssidLen=${ssid.length}, hasPwd=${pwd.isNotEmpty()}")
            syncListenerProvider()?.onWifiInfoReceived(ssid, pwd)
        }
    }

    // Every value is in milliseconds. REPLY_POLL_INTERVAL_MS sets how quickly awaitReplyOrAbort
    // notices a reply or an abort.
    private companion object {
        const val TAG = "DeviceFileSyncManager"
        const val WIFI_ON_ACK_TIMEOUT_MS = 5_000L
        const val WIFI_INFO_TIMEOUT_MS = 10_000L
        const val WIFI_READY_RESP_TIMEOUT_MS = 2_000L
        const val WIFI_READY_POLL_INTERVAL_MS = 500L
        const val REPLY_POLL_INTERVAL_MS = 20L
    }
}
