package com.bravavio.aiows.android.box.recording

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.Mr20DeviceRecordingMode
import com.bravavio.aiows.android.box.device.Mr20ModeFeedback
import com.bravavio.aiows.android.box.device.Mr20ModeFeedbackEvents
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.utils.ToastHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RecordingManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "RecordingManager"
        
        @Volatile
        private var INSTANCE: RecordingManager? = null

        /** getInstance 的无创建变体,不会顺手拉起全局单例。 */
        internal fun peekInstance(): RecordingManager? = INSTANCE

        fun getInstance(context: Context): RecordingManager {
            // Double-checked locking on the volatile INSTANCE. The application context is stored
            // so no Activity context is held.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RecordingManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    // 录音状态
    private val _isRecording = MutableStateFlow(false)

    // 暂停状态
    private val _isPaused = MutableStateFlow(false)
    
    // 录音时长（毫秒）
    private val _recordingDuration = MutableStateFlow(0L)

    /** 时长没有权威起点时为 true,只能作为近似值显示。 */
    private val _durationApproximate = MutableStateFlow(false)

    /**
     * 由 MCU&RT 接管录音时,RT 不带暂停位,无法区分录音/暂停;
     * 未知持续到 MCU&STE 三态补齐。
     */
    private val _pauseStateUnknown = MutableStateFlow(false)

    private var recordingStartTime = 0L
    private var totalPausedDuration = 0L
    private var pauseStartTime = 0L
    
    private val _stopRecordingCheckPending = MutableStateFlow(false)
    
    // 协程作用域
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _bondAppModeRecovery = MutableStateFlow<BondAppModeScope?>(null)
    internal val bondAppModeRecovery: StateFlow<BondAppModeScope?> = _bondAppModeRecovery.asStateFlow()
    private var bondAppModeGeneration = 0L
    private var bondModeRecoveryJob: Job? = null
    /** restore 协程等待期间对应的 scope,用于忽略重复的恢复请求。 */
    private var pendingBondModeRecoveryScope: BondAppModeScope? = null
    private var bondAppModeReceipt: BondAppRecordingReceipt<BondAppModeScope>? = null
    // 恢复 APP 模式的设备 IO;第二个参数判断恢复是否仍然有效。
    private val bondModeRestoreIo: suspend (
        DeviceSession,
        () -> Boolean
    ) -> Unit

    private fun syncRecordingRuntimeFromDevice(message: McuMessage.RecordingRuntime): Boolean {
        val nowEpochMs = System.currentTimeMillis()
        if (RecordingRuntimeSanity.exceedsWallClock(message.fileName, message.elapsedSeconds, nowEpochMs)) {
            val startMs = RecordingRuntimeSanity.parseStartEpochMs(message.fileName)
            val ceilingSec = startMs?.let { (nowEpochMs - it) / 1000 }
            Log.w(
                TAG,
                "[RT对账] 拒绝采纳:设备自报已录${message.elapsedSeconds}s > 墙钟上限${ceilingSec}s" +
                    "(文件${DiagnosticToken.fileToken(message.fileName)}起算),疑似固件时长翻倍bug,时长维持近似降级"
            )
            /**
             * RT 时长异常只代表时长不可信,录音本身仍在进行,
             * 不能因此忽略整帧让录音保持停止。
             */
            if (!_isRecording.value) {
                // Takes over only when no recording is known. An already running recording keeps
                // its timer, and only the duration becomes approximate.
                cancelPauseResumeWait("MCU&RT(脏时长)接管设备录音")
                _pauseStateUnknown.value = true
                _isRecording.value = true
                _isPaused.value = false
                _durationApproximate.value = true
                _recordingDuration.value = 0L
                recordingStartTime = SystemClock.elapsedRealtime()
                totalPausedDuration = 0L
                pauseStartTime = 0L
                startDurationUpdateTimer()
                preemptFileSyncForRecording("MCU&RT 录音运行态(脏时长)")
            }
            // Returns true even though the duration was rejected, because the frame still proves
            // recording is in progress.
            return true
        }
        RecordingRuntimeSanity.parseStartEpochMs(message.fileName)?.let { startMs ->
            Log.i(
                TAG,
                "[RT对账] 采纳:自报${message.elapsedSeconds}s,墙钟上限${(nowEpochMs - startMs) / 1000}s(文件" +
                    "${DiagnosticToken.fileToken(message.fileName)}起算)"
            )
        }
        // Negative elapsed seconds are clamped to 0 before being converted to milliseconds.
        val elapsedMs = message.elapsedSeconds.coerceAtLeast(0L) * 1000L
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // The state counts as authoritative only if recording is known and its pause bit did not
        // come from RT. Only then can the existing paused flag be trusted.
        val authoritativeRecording = _isRecording.value && !_pauseStateUnknown.value
        val authoritativePaused = authoritativeRecording && _isPaused.value

        if (!authoritativeRecording) {
            cancelPauseResumeWait("MCU&RT 接管设备录音运行态")
            // Warns only on the transition into the pause-unknown state, not on every RT frame.
            if (!_pauseStateUnknown.value) {
                Log.w(
                    TAG,
                    "recordingState=ACTIVE_BUT_PAUSE_UNKNOWN:靠 MCU&RT 接管录音,RT 不带暂停位,待 STE 三态补齐"
                )
            }
            _pauseStateUnknown.value = true
            _isPaused.value = false
        }
        _isRecording.value = true
        _durationApproximate.value = false
        _recordingDuration.value = elapsedMs
        // Back-dates the start by the device-reported elapsed time so the local timer continues
        // from it. For example, with elapsedRealtime 100000 and 30s reported, the start is 70000.
        // It is clamped at 0 if elapsed exceeds uptime.
        recordingStartTime = (elapsedRealtime - elapsedMs).coerceAtLeast(0L)
        totalPausedDuration = 0L
        // When the state was authoritatively paused, the pause starts now and the timer stays
        // stopped; otherwise the duration keeps ticking.
        pauseStartTime = if (authoritativePaused) elapsedRealtime else 0L
        if (authoritativePaused) stopDurationUpdateTimer() else startDurationUpdateTimer()
        preemptFileSyncForRecording("MCU&RT 录音运行态")
        return true
    }

    private fun currentBondAppModeScope(): BondAppModeScope? {
        val account = AccountEpochGates.get(context).snapshot()
        // Returns no scope unless the account gate is OPEN, has no pending identity cleanup and
        // has an owner. Without a scope, receipt confirmations and consumes receive null.
        if (account.state != AccountEpochGate.State.OPEN ||
            account.pendingIdentityCleanup ||
            account.ownerFingerprint == null
        ) return null
        return BleDeviceManager.getInstance(context).currentDeviceControlSession()
            ?.let { BondAppModeScope(account, it, bondAppModeGeneration) }
    }

    internal fun invalidateBondAppModeRecovery() {
        // Bumping the generation makes every earlier BondAppModeScope unequal to new ones, so
        // stale recoveries fail their scope checks.
        bondAppModeGeneration += 1
        bondModeRecoveryJob?.cancel()
        bondModeRecoveryJob = null
        pendingBondModeRecoveryScope = null
        bondAppModeReceipt = null
        _bondAppModeRecovery.value = null
    }

    private fun showBondAppModeRecoveryFailure() {
        val manager = BleDeviceManager.getInstance(context)
        if (manager.isAppInForeground()) {
            ToastHelper.showMessage(context, R.string.bond_app_mode_recovery)
        }
    }

    private fun confirmBondAppModeStarted() {
        // A start confirmation arriving while the receipt is still PREPARED or already STOPPED
        // does not match the expected sequence, so the whole recovery is dropped.
        if (bondAppModeReceipt?.phase in setOf(
                BondAppRecordingReceipt.Phase.PREPARED,
                BondAppRecordingReceipt.Phase.STOPPED
            )) {
            invalidateBondAppModeRecovery()
            return
        }
        if (bondAppModeReceipt?.confirmStarted(currentBondAppModeScope()) == true &&
            BleDeviceManager.getInstance(context).isAppInForeground()
        ) {
            ToastHelper.showMessage(context, R.string.bond_app_recording_started)
        }
    }

    private fun confirmBondAppModeStopped() {
        val foreground = BleDeviceManager.getInstance(context).isAppInForeground()
        if (bondAppModeReceipt?.confirmStopped(currentBondAppModeScope(), foreground) == true) {
            // The UI recovery prompt is published only after the receipt accepts the stop for the
            // current scope.
            _bondAppModeRecovery.value = bondAppModeReceipt?.scope
        }
    }

    internal fun resolveBondAppModeRecovery(expected: BondAppModeScope, restore: Boolean) {
        val manager = BleDeviceManager.getInstance(context)
        val receipt = bondAppModeReceipt
            ?.takeIf { it.scope == expected && it.phase == BondAppRecordingReceipt.Phase.STOPPED }
            ?.takeIf { bondModeRecoveryStillCurrent(expected, manager) } ?: return
        // A declined restore still consumes the receipt. The prompt is cleared only if the consume
        // succeeds.
        if (!restore) {
            bondModeRecoveryJob?.cancel()
            bondModeRecoveryJob = null
            pendingBondModeRecoveryScope = null
            if (receipt.consume(
                    currentBondAppModeScope(),
                    manager.isAppInForeground(),
                    true
                )
            ) {
                bondAppModeReceipt = null
                _bondAppModeRecovery.value = null
            }
            return
        }
        // Repeated restore requests for the same scope while its job is still running are ignored,
        // so only one restore coroutine runs per scope.
        if (pendingBondModeRecoveryScope == expected &&
            bondModeRecoveryJob?.isActive == true
        ) return
        pendingBondModeRecoveryScope = expected
        // Hides the prompt as soon as the restore is queued so it cannot be answered twice.
        _bondAppModeRecovery.value = null
        bondModeRecoveryJob = coroutineScope.launch {
            fun clearPendingRecovery() {
                // Only clears the pending state when it still belongs to this job's scope; a newer
                // request may already have replaced it and must not be wiped.
                if (pendingBondModeRecoveryScope == expected) {
                    pendingBondModeRecoveryScope = null
                    bondModeRecoveryJob = null
                }
            }
            /** 等停录检查、文件传输和录音设置都空闲后再恢复 APP 模式。 */
            try {
                // Loops while the recovery is still current and this receipt is still the live
                // one; any invalidation or newer receipt ends the wait, and the leftover receipt
                // is cleared only if it is still this one.
                while (bondModeRecoveryStillCurrent(expected, manager) &&
                    bondAppModeReceipt === receipt
                ) {
                    // Polls every 50 ms until the stop check, file transfer and recording settings
                    // are all idle.
                    if (_stopRecordingCheckPending.value ||
                        fileSyncCoordinator.isFileTransferChannelBusy() ||
                        manager.isMr20RecordingSettingsInProgress()
                    ) {
                        delay(50)
                        continue
                    }
                    if (!receipt.consume(
                            currentBondAppModeScope(),
                            manager.isAppInForeground(),
                            true
                        )) {
                        /** 回执未能消费时放弃恢复。 */
                        return@launch
                    }
                    bondAppModeReceipt = null
                    // The receipt is cleared before the device IO, so a second resolve call during
                    // the restore finds no STOPPED receipt and returns early. The lambda lets the
                    // IO stop once the recovery stops being current.
                    bondModeRestoreIo(expected.session) { bondModeRecoveryStillCurrent(expected, manager) }
                    // The SMART feedback event is published only if the recovery is still current
                    // after the IO and the device reports SMART mode.
                    if (bondModeRecoveryStillCurrent(expected, manager) &&
                        manager.deviceRuntimeStatus.value.recordingMode == Mr20DeviceRecordingMode.SMART
                    ) {
                        Mr20ModeFeedbackEvents.publish(
                            Mr20ModeFeedback(expected.session, Mr20DeviceRecordingMode.SMART)
                        )
                    }
                    return@launch
                }
                if (bondAppModeReceipt === receipt) bondAppModeReceipt = null
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // The failure toast is shown only if the account, session and generation are still
                // the ones this recovery was started for.
                if (currentBondAppModeScope() == expected) showBondAppModeRecoveryFailure()
            } finally {
                clearPendingRecovery()
            }
        }
    }
}
