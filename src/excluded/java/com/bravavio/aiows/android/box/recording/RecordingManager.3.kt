package com.bravavio.aiows.android.box.recording

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.protocol.BleProtocolLogSanitizer
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.ralsanix.ai.box.sdk.protocol.McuMessageParser
import com.ralsanix.ai.box.sdk.realtime.RealtimeRecorder
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.common.log.DiagnosticToken
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class RecordingManager private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: RecordingManager? = null

        internal fun peekInstance(): RecordingManager? = instance

        fun getInstance(context: Context): RecordingManager {
            // Double-checked locking on the volatile instance; the application context is kept so
            // an Activity is never retained by the singleton.
            return instance ?: synchronized(this) {
                instance ?: RecordingManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private var bleClient: BleClient? = null
    private var fileTransferInterrupted = false
    private var fileTransferInterruptedTime = 0L
    private var pauseStartTime = 0L
    private var realtimeRecorder: RealtimeRecorder? = null
    private var recordingStartTime = 0L
    private var totalPausedDuration = 0L
    private val _isRecording = MutableStateFlow(false)
    private val _isPaused = MutableStateFlow(false)
    private val _recordingDuration = MutableStateFlow(0L)
    private val _durationApproximate = MutableStateFlow(false)
    private val _pauseStateUnknown = MutableStateFlow(false)
    private val coroutineScope: CoroutineScope
    private val idleAudioNotifyCount = AtomicLong(0L)
    private val _homeStartPending = MutableStateFlow(false)

    private fun setupBleClientListener() {
        // 装回调前先捕获源 client、连接世代和控制会话,回调内据此判断是否仍属同一连接
        val sourceClient = bleClient
        // The epoch is captured once here; comparing it later tells a notify from this connection
        // apart from one after a reconnect on the same client object.
        val sourceEpoch = sourceClient?.currentSessionEpoch()
        val sourceControlSession = BleDeviceManager.getInstance(context).captureRecordingCallbackSource()
        Log.d("RecordingManager", "开始设置BleClient监听器")

        // 清理旧的RealtimeRecorder
        realtimeRecorder?.let { recorder ->
            recorder.setListener(null)
            recorder.setRecordingStopCallback(null)
            recorder.release()
        }

        // 创建新的RealtimeRecorder
        realtimeRecorder = RealtimeRecorder(context)
        Log.d("RecordingManager", "RealtimeRecorder初始化完成")

        realtimeRecorder?.setListener(object : RealtimeRecorder.Listener {
            override fun onRecordingStarted(fileName: String) {
                Log.d("RecordingManager", "设备开始录音: ${DiagnosticToken.fileToken(fileName)}")
                startRecordingFromDeviceSignal("RealtimeRecorder.onRecordingStarted")
            }
            
            override fun onRecordingStopped(file: File) {
                Log.d("RecordingManager", "设备停止录音: ${DiagnosticToken.fileToken(file.name)}")
                // All duration and pause bookkeeping is reset together so the next start begins
                // from zero.
                _isRecording.value = false
                _isPaused.value = false
                _recordingDuration.value = 0L
                totalPausedDuration = 0L
                pauseStartTime = 0L
                stopDurationUpdateTimer()
                scheduleStopRecordingFileCheck("录音停止回调")
            }
            
            // Unlike a normal stop, an error does not schedule the stop-recording file check.
            override fun onRecordingError(error: String) {
                Log.e("RecordingManager", "录音错误: $error")
                _isRecording.value = false
                _isPaused.value = false
                _recordingDuration.value = 0L
                totalPausedDuration = 0L
                pauseStartTime = 0L
                stopDurationUpdateTimer()
            }
            
            override fun onAudioDataReceived(dataSize: Int) {
                // 根据音频数据接收情况更新录音时长
                updateRecordingDuration()
            }
        })

        // 初始化FileSyncCoordinator
        initializeFileSyncCoordinator()

        // 设置录音停止回调，用于自动文件检查
        realtimeRecorder?.setRecordingStopCallback(object : RealtimeRecorder.RecordingStopCallback {
            override fun onRecordingStopped(fileName: String) {
                Log.d("RecordingManager", "收到录音停止回调: ${DiagnosticToken.fileToken(fileName)}")
                scheduleStopRecordingFileCheck("录音结束")
            }
        })

        // 设置事件监听
        bleClient?.setRecordingTap(object : BleClient.Listener {
            override fun onConnected(gatt: BluetoothGatt) {
                Log.d("BLE_COMMUNICATION", "BLE设备已连接")

            }

            override fun onDisconnected() { onDisconnectedWithReason("BLE disconnected") }

            override fun onDisconnectedWithReason(reason: String) {
                // The disconnect is handled on the coroutine scope and carries the captured client
                // and session, so the handler can ignore a disconnect from an earlier connection.
                coroutineScope.launch {
                    handleBleDisconnectedWithReason(this@RecordingManager, sourceClient, sourceControlSession, reason)
                }
            }

            override fun onServicesReady() {
                Log.d("BLE_COMMUNICATION", "BLE服务已就绪")
            }

            override fun onCommandNotify(payload: ByteArray) {
                // 仅当 client、连接世代、控制会话都与装回调时一致,才把控制会话视为本回调来源
                val callbackSource = sourceControlSession?.takeIf {
                    // The session counts as this callback's source only while the manager, the
                    // device manager and the captured client still agree and the connection epoch
                    // is unchanged; otherwise callbackSource is null, so a late notify from an old
                    // connection cannot update pause capability or runtime state.
                    bleClient === sourceClient &&
                        BleDeviceManager.getInstance(context).getBleClient() === sourceClient &&
                        sourceClient?.currentSessionEpoch() == sourceEpoch &&
                        BleDeviceManager.getInstance(context).currentDeviceControlSession() == it
                }
                // The raw text is only used for parsing; logs use the sanitized form of the
                // payload.
                val commandText = String(payload, Charsets.UTF_8)
                val safeCommand = BleProtocolLogSanitizer.sanitize(payload)
                Log.d("RecordingManager", "收到设备命令: ${safeCommand.text}")
                try {
                    // 解析MCU消息
                    val mcuMessage = McuMessageParser.parse(commandText)

                    Log.d("RecordingManager", "解析MCU消息成功: ${mcuMessage.javaClass.simpleName}")

                    // 只有来自当前连接的固件版本消息才触发 Pause/Resume 能力更新。
                    if (mcuMessage is McuMessage.Firmware && callbackSource != null) {
                        updatePauseResumeCapability(mcuMessage.version)
                    }
                    
                    when (mcuMessage) {
                        is McuMessage.PauseOk -> {
                            // 设备确认暂停,交给录音状态广播处理
                            handleDeviceRecordingStateBroadcast(
                                state = PauseResumeArbiter.DeviceState.PAUSED,
                                message = mcuMessage,
                                sourceSession = callbackSource
                            )
                        }
                        is McuMessage.ResumeOk -> {
                            // 设备确认继续录音,交给录音状态广播处理
                            handleDeviceRecordingStateBroadcast(
                                state = PauseResumeArbiter.DeviceState.RECORDING,
                                message = mcuMessage,
                                sourceSession = callbackSource
                            )
                        }
                        is McuMessage.StartFile -> {
                            // 设备开始录音
                            Log.d("RecordingManager", "设备开始录音文件: ${DiagnosticToken.fileToken(mcuMessage.fileName)}")
                            // Read before startRecordingFromDeviceSignal, because that call sets
                            // _isRecording to true and the import note needs to know whether a
                            // recording was already running.
                            val wasRecording = _isRecording.value
                            // The StartFile message is forwarded to RealtimeRecorder only when the
                            // start signal was accepted, so a signal dropped after an interrupted
                            // transfer never reaches the recorder.
                            if (startRecordingFromDeviceSignal("MCU&STA", callbackSource)) {
                                noteImportLiveRecordingStart(mcuMessage.fileName, wasRecording)
                                forwardToRealtimeRecorder(mcuMessage)
                            }
                        }
                        is McuMessage.RecordingRuntime -> {
                            // 只处理来自当前连接的 RT 应答
                            if (callbackSource != null) {
                                handleDeviceRecordingRuntime(mcuMessage, "recordingTap")
                            }
                        }
                        is McuMessage.RecordingRuntimeIdle -> {
                            // An idle RT reply leaves the recording state unchanged.
                            Log.i("RecordingManager", "APP&RT 应答:设备未在录音(MCU&RT&0),不改状态")
                        }
                        is McuMessage.RecMode -> {
                            // 处理录音模式消息
                            Log.d("RecordingManager", "收到录音模式消息: ${mcuMessage.mode}")
                            when (mcuMessage.mode) {
                                "CON" -> {
                                    Log.d("RecordingManager", "设备当前录音模式为普通模式")
                                }
                                "CALL" -> {
                                    Log.d("RecordingManager", "设备当前录音模式为通话模式")
                                }
                                else -> {
                                    Log.w("RecordingManager", "未知的录音模式(parser 当前只产出 CALL/CON): ${mcuMessage.mode}")
                                }
                            }
                        }
                        is McuMessage.StopOk -> {
                            handleDeviceRecordingStopped("MCU&STO", mcuMessage, callbackSource)
                        }
                        is McuMessage.Battery -> {
                            // 电池消息在此不处理
                        }
                        is McuMessage.Space,
                        is McuMessage.UsbFileReadState -> {
                            Log.d("RecordingManager", "收到设备存储状态消息，转发给文件同步协调器: ${mcuMessage.javaClass.simpleName}")
                            handleMcuMessageForFileSync(mcuMessage, callbackSource)
                        }
                        is McuMessage.UsbFileReadRequest -> {
                            handleMcuMessageForFileSync(mcuMessage, callbackSource)
                        }
                        is McuMessage.BleUnbindOk -> {
                            // 解绑确认在此不处理
                        }
                        is McuMessage.Shut -> {
                            Log.d("BLE_COMMUNICATION", "Shut")
                            handleMcuMessageForFileSync(mcuMessage, callbackSource)
                        }
                        else -> {
                            // 交给文件同步处理
                            handleMcuMessageForFileSync(mcuMessage, callbackSource)

                            // 以下分类只影响日志输出
                            val isFileSyncMessage = mcuMessage is McuMessage.Status ||
                                                   mcuMessage is McuMessage.Dir ||
                                                   mcuMessage is McuMessage.DirSum ||
                                                   mcuMessage is McuMessage.FileInfo ||
                                                   mcuMessage is McuMessage.UploadLen ||
                                                   mcuMessage is McuMessage.UploadOver ||
                                                   mcuMessage is McuMessage.UploadErr ||
                                                   mcuMessage is McuMessage.DeleteOk ||
                                                   mcuMessage is McuMessage.DeleteErr ||
                                                   mcuMessage is McuMessage.StartFile

                            val isRecordingMessage = mcuMessage is McuMessage.RecMode ||
                                                   mcuMessage is McuMessage.PauseOk ||
                                                   mcuMessage is McuMessage.ResumeOk ||
                                                   mcuMessage is McuMessage.StopOk

                            // 将MCU消息传递给RealtimeRecorder处理
                            if (realtimeRecorder != null) {
                                Log.d("RecordingManager", "转发MCU消息给RealtimeRecorder: ${mcuMessage.javaClass.simpleName}")
                                realtimeRecorder?.handleMcuMessage(mcuMessage)
                            } else {
                                Log.e("RecordingManager", "RealtimeRecorder为null，无法处理MCU消息")
                            }

                            if (!isFileSyncMessage && !isRecordingMessage) {
                                Log.d("RecordingManager", "非文件同步和录音消息，已转发给RealtimeRecorder处理")
                            } else {
                                Log.d("RecordingManager", "文件同步或录音相关消息，已转发给RealtimeRecorder处理: ${mcuMessage.javaClass.simpleName}")
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("RecordingManager", "解析MCU消息失败: ${safeCommand.text}", e)
                }
            }

            override fun onAudioNotify(payload: ByteArray) {
                // 根据录音状态决定音频处理方式
                if (_isRecording.value) {
                    // 录音中：音频数据交给RealtimeRecorder处理
                    realtimeRecorder?.processAudioData(payload)
                } else if (getFileSyncCoordinator().isFileSyncInProgress()) {
                    // 文件同步中：音频数据交给FileSyncCoordinator处理
                    getFileSyncCoordinator().handleAudioData(payload)
                } else {
                    // 非录音/非同步的空闲态:两端都收,由各自按自身状态处理;日志按包数周期输出
                    val nIdleNotify = idleAudioNotifyCount.incrementAndGet()
                    // Logs the first idle packet and then every 500th, for example packets 1, 500,
                    // 1000, so an idle audio stream does not flood the log.
                    if (nIdleNotify == 1L || nIdleNotify % 500L == 0L) {
                        Log.d("RecordingManager", "空闲状态收到音频 notify(累计 ${nIdleNotify} 包,${payload.size}B)，交两端按自身状态处理")
                    }
                    // In the idle state both consumers receive the same payload; each decides from
                    // its own state whether to use it.
                    realtimeRecorder?.processAudioData(payload)
                    getFileSyncCoordinator().handleAudioData(payload)
                }
            }

            override fun onWriteComplete(success: Boolean) {
                Log.d("RecordingManager", "命令写入完成: $success")
            }

            override fun onMtuChanged(mtu: Int, success: Boolean) {
                super.onMtuChanged(mtu, success)
            }

            override fun onError(error: String) {
                Log.e("BLE_COMMUNICATION", "BLE错误: $error")
            }
        })
    }

    /**
     * 转发MCU消息给RealtimeRecorder
     */
    private fun forwardToRealtimeRecorder(mcuMessage: McuMessage) {
        if (realtimeRecorder != null) {
            Log.d("RecordingManager", "转发MCU消息给RealtimeRecorder: ${mcuMessage.javaClass.simpleName}")
            realtimeRecorder?.handleMcuMessage(mcuMessage)
        } else {
            Log.e("RecordingManager", "RealtimeRecorder为null，无法处理MCU消息")
        }
    }

    /**
     * 统一入口：收到设备侧的"开始录音"信号后，把App层状态切换为录音中
     *
     * 调用方：
     * 1. RealtimeRecorder.onRecordingStarted
     * 2. McuMessage.StartFile
     *
     * 文件传输刚被中断后 5 秒内的信号会被忽略并返回 false。
     * 已经是录音中时不再重复设置，只打一行日志并发布设备状态。
     */
    private fun startRecordingFromDeviceSignal(
        source: String,
        sourceSession: DeviceSession? = null
    ): Boolean {
        // 收到设备侧开始信号，清掉 HOME pending
        _homeStartPending.value = false

        // A start signal arriving less than 5000 ms after a file transfer was interrupted is
        // ignored and returns false; for example, interrupted at elapsedRealtime 10000, a signal
        // at 14000 is dropped and one at 15000 is accepted.
        if (fileTransferInterrupted && SystemClock.elapsedRealtime() - fileTransferInterruptedTime < 5000L) {
            Log.d("RecordingManager", "文件传输刚刚被中断，跳过$source 录音状态设置，避免错误设置录音状态")
            return false
        }
        confirmBondAppModeStarted()
        
        // A repeated start signal keeps the existing start time and paused total, so the displayed
        // duration is not reset; device state is still published.
        if (_isRecording.value) {
            Log.d("RecordingManager", "收到$source 开始录音信号，但App状态已经是录音中，保持当前计时")
            publishAcceptedDeviceState(sourceSession)
            return true
        }

        // Any pending pause or resume wait is cancelled first so a stale confirmation cannot apply
        // to the new recording.
        cancelPauseResumeWait("$source 开始新录音")
        _pauseStateUnknown.value = false
        _isRecording.value = true
        _isPaused.value = false
        _durationApproximate.value = false
        // Elapsed realtime is used for the start time so the duration is unaffected by wall-clock
        // changes.
        recordingStartTime = SystemClock.elapsedRealtime()
        totalPausedDuration = 0L
        pauseStartTime = 0L
        startDurationUpdateTimer()

        // 设备端已经在录音，这里只让 App 状态追上来
        preemptFileSyncForRecording("$source 开始录音信号")

        publishAcceptedDeviceState(sourceSession)
        return true
    }

}
