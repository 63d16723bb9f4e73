package com.bravavio.aiows.android.box.recording

import android.content.Context
import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.connection.ConnectionManager
import com.ralsanix.ai.box.sdk.realtime.RealtimeRecorder
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.Mr20DeviceProtocol
import com.bravavio.aiows.android.common.service.RecordingChannelPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RecordingManager private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: RecordingManager? = null

        internal fun peekInstance(): RecordingManager? = instance

        fun getInstance(context: Context): RecordingManager =
            instance ?: synchronized(this) {
                instance ?: RecordingManager(context.applicationContext).also { instance = it }
            }
    }

    /**
     * SupervisorJob keeps one failed timer coroutine from cancelling the rest; Main runs the
     * StateFlow updates on the UI thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var bleClient: BleClient? = null
    private var connectionManager: ConnectionManager? = null

    // 实时录音
    private var realtimeRecorder: RealtimeRecorder? = null

    private var bondAppModeReceipt: BondAppRecordingReceipt<BondAppModeScope>? = null
    private var homeStartGeneration = 0L
    private val _recordingAuthorityPending = MutableStateFlow(false)
    private val recordingAuthority = RecordingAuthorityTracker(
        stopEpoch = recordingEpoch::value,
        pendingAuthority = _recordingAuthorityPending
    )

    private val _isRecording = MutableStateFlow(false)
    private val _isStopping = MutableStateFlow(false)
    private val _stopRecordingCheckPending = MutableStateFlow(false)
    private val _homeStartPending = MutableStateFlow(false)
    val homeStartPending: StateFlow<Boolean> = _homeStartPending.asStateFlow()

    /** 最近一次确认的录音时长（毫秒），首页发起新的起录时清零。 */
    var lastConfirmedDurationMs: Long = 0L
        private set

    // ==================== 录音控制 ====================

    private fun bondModeRecoveryStillCurrent(expected: BondAppModeScope, manager: BleDeviceManager): Boolean =
        currentBondAppModeScope() == expected &&
            manager.isAppInForeground() &&
            !_recordingAuthorityPending.value &&
            !_isRecording.value &&
            !_isStopping.value &&
            !_homeStartPending.value

    /** 判断当前设备的录音存储空间是否已满。 */
    fun currentDeviceStorageFull(): Boolean {
        val manager = BleDeviceManager.getInstance(context)
        val isMr20 = manager.currentDevice.value?.deviceType == DeviceType.MR20
        val deviceFree = manager.deviceRuntimeStatus.value.storage?.freeMb
        return RecordingChannelPolicy.storageFull(
            isMr20 = isMr20,
            deviceFreeSpaceMb = deviceFree,
            fallbackAppFreeSpaceMb = fileSyncCoordinator.fileSyncManager.currentRecordingFreeSpaceMb()
        )
    }

    /**
     * 首页发起开始录音。
     *
     * 非 MR20 设备直接发送开始录音指令；MR20 设备先准备 App 录音模式，再在准入条件仍成立时写入起录指令。
     * 发出后等待设备回执，3 秒内未确认则向设备重新查询录音状态。
     *
     * @return `true` 表示起录指令已发出；`false` 表示当前连接/设备状态不允许开始录音或发送失败。
     */
    suspend fun requestHomeRecordingStart(
        expected: DeviceSession,
        admission: () -> Boolean = { true }
    ): Boolean {
        val manager = BleDeviceManager.getInstance(context)
        if (manager.currentDeviceControlSession() != expected ||
            !manager.isControlLinkReady() ||
            manager.isOtaInProgress() ||
            manager.isDeviceUnbindInProgress() ||
            manager.isMr20RecordingSettingsInProgress() ||
            currentDeviceStorageFull() ||
            fileSyncCoordinator.isFileTransferChannelBusy() ||
            _recordingAuthorityPending.value ||
            _isRecording.value ||
            _isStopping.value ||
            _homeStartPending.value ||
            _stopRecordingCheckPending.value ||
            !recordingControlAccess().remoteStartStop
        ) {
            return false
        }
        if (expected.ref.type != DeviceType.MR20) {
            var sent = false
            // The flag and generation are set before startRecording runs, so a receipt arriving
            // during the send is matched to this wait rather than dropped.
            beginHomeRecordingWait(expected) { sent = startRecording() }
            // A send that never went out clears pending at once instead of waiting 3 seconds; the
            // timer still fires but sees pending false and exits.
            if (!sent) {
                _homeStartPending.value = false
                Log.w("RecordingManager", "首页起录指令未发出，按失败返回")
                return false
            }
            return true
        }
        // Any earlier App-mode recovery is dropped first, so the scope read next belongs to this
        // start and not to a stale attempt.
        invalidateBondAppModeRecovery()
        val scope = currentBondAppModeScope()?.takeIf { it.session == expected } ?: return false
        // The gate is checked again at each stage of the MR20 flow, because preparing App mode is
        // asynchronous and foreground, link, storage or scope may change meanwhile.
        val gate: () -> Boolean = {
            admission() &&
                currentBondAppModeScope() == scope &&
                manager.isAppInForeground() &&
                manager.isControlLinkReady() &&
                !manager.isOtaInProgress() &&
                !manager.isDeviceUnbindInProgress() &&
                !currentDeviceStorageFull() &&
                !fileSyncCoordinator.isFileTransferChannelBusy() &&
                !_stopRecordingCheckPending.value &&
                recordingControlAccess().remoteStartStop
        }
        return try {
            // createReceipt 为 true 时为本次起录新建回执
            manager.prepareMr20AppRecordingStart(expected, gate) { createReceipt ->
                if (!gate() || _recordingAuthorityPending.value || _isRecording.value || _isStopping.value) {
                    false
                } else {
                    // A receipt is only made when the prepare step asks for one; otherwise the
                    // existing bondAppModeReceipt for the scope is kept.
                    if (createReceipt) bondAppModeReceipt = BondAppRecordingReceipt(scope)
                    val client = manager.bleClient
                    val sent = client != null && client.writeGuarded(
                        Mr20DeviceProtocol().buildStartRecord(),
                        {
                            gate() &&
                                !_recordingAuthorityPending.value &&
                                !_isRecording.value &&
                                !_isStopping.value
                        },
                        {
                            // The failure handler acts only if the scope is unchanged, so a late
                            // failure cannot clear pending or show an error for a newer session.
                            if (currentBondAppModeScope() == scope) {
                                invalidateBondAppModeRecovery()
                                _homeStartPending.value = false
                                showBondAppModeRecoveryFailure()
                            }
                        },
                        { bondAppModeReceipt?.armStart(scope) }
                    )
                    if (sent) beginHomeRecordingWait(expected)
                    else {
                        invalidateBondAppModeRecovery()
                        showBondAppModeRecoveryFailure()
                    }
                    sent
                }
            }
        } catch (error: CancellationException) {
            invalidateBondAppModeRecovery()
            throw error
        } catch (error: Exception) {
            invalidateBondAppModeRecovery()
            showBondAppModeRecoveryFailure()
            false
        }
    }

    private fun beginHomeRecordingWait(expected: DeviceSession, dispatch: () -> Unit = {}) {
        // The confirmed duration resets at every home start so an older recording's time is not
        // shown for the new one.
        lastConfirmedDurationMs = 0L
        homeStartGeneration += 1
        val generation = homeStartGeneration
        _homeStartPending.value = true
        dispatch()
        coroutineScope.launch {
            delay(3_000)
            // Only the most recent start may act: a later call bumps homeStartGeneration, so an
            // older 3-second timer finds a different generation and does nothing, even if pending
            // is true again.
            if (_homeStartPending.value && homeStartGeneration == generation) {
                _homeStartPending.value = false
                // Pending is cleared before the session check, so a timeout after the device
                // changed still releases the home-start flag but queries nothing for the old
                // session.
                if (BleDeviceManager.getInstance(context).currentDeviceControlSession() != expected) return@launch
                invalidateBondAppModeRecovery()
                if (expected.ref.type == DeviceType.MR20) showBondAppModeRecoveryFailure()
                // After an unconfirmed start, authority is marked pending and the device is
                // queried, so the start gate stays closed until the device reports its real
                // recording state.
                recordingAuthority.requireCommandConfirmation()
                _recordingAuthorityPending.value = true
                refreshRecordingStatusFromDevice()
            }
        }
    }

    /**
     * 发送开始录音指令
     *
     * @return 指令是否已发出（设备未开放起录、已在录音中或设备未连接时返回 false）。
     */
    fun startRecording(): Boolean {
        if (!recordingControlAccess().remoteStartStop) {
            Log.w("RecordingManager", "当前设备未开放 App 主动起录，domain 层拒绝请求")
            return false
        }

        if (_isRecording.value) {
            Log.w("RecordingManager", "已经在录音中")
            return false
        }

        // 确保bleClient和realtimeRecorder已初始化
        if (bleClient == null) {
            Log.e("RecordingManager", "设备未连接，尝试重新获取BleClient")
            // 尝试重新获取BleClient
            val manager = BleDeviceManager.getInstance(context)
            bleClient = manager.bleClient
            connectionManager = manager.connectionManager
            if (bleClient == null) {
                Log.e("RecordingManager", "设备未连接，无法开始录音")
                return false
            }
            Log.d("RecordingManager", "重新获取BleClient成功")
            // 重新设置监听器
            setupBleClientListener()
        }

        // 如果realtimeRecorder还未初始化，尝试初始化
        if (realtimeRecorder == null) {
            Log.d("RecordingManager", "RealtimeRecorder未初始化，重新初始化")
            setupBleClientListener()
        }

        Log.d("RecordingManager", "请求设备开始录音")

        // 发送开始录音指令
        return sendStartRecordingCommand()
    }

    /**
     * 暂停/继续录音
     */
    fun pauseRecording(): Boolean = requestPauseResume(PauseResumeArbiter.Pending.PAUSE)

    fun resumeRecording(): Boolean = requestPauseResume(PauseResumeArbiter.Pending.RESUME)

}
