package com.bravavio.aiows.android.box.recording

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
class RecordingManager private constructor(context: Context) {

    companion object {
        private const val TAG = "RecordingManager"

        @Volatile
        private var instance: RecordingManager? = null

        internal fun peekInstance(): RecordingManager? = instance

        fun getInstance(context: Context): RecordingManager {
            // Double-checked locking on the volatile field creates the instance once. The
            // application context is stored so that no Activity is retained.
            return instance ?: synchronized(this) {
                instance ?: RecordingManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /** 录音控制命令绑定的那次 BLE 连接会话。 */
    private var recordingControlSession: DeviceSession? = null
    private val recordingAuthorityTimeoutMs: Long
    private val recordingStatusGeneration = AtomicLong(0L)
    private var recordingStatusQueryPresentationJob: kotlinx.coroutines.Job? = null
    private var deferredRecordingStatusSession: DeviceSession? = null
    @Volatile
    private var unansweredCardStatusQuery: RecordingStatusQuery? = null
    private val _recordingStatusQueries = MutableStateFlow<RecordingStatusQuery?>(null)

    private fun observeAcceptedStatusQuery(
        session: DeviceSession,
        client: BleClient,
        generation: Long,
    ) {
        val manager = BleDeviceManager.getInstance(context)
        // The query is recorded only if the session and client are still current and the client's
        // transport epoch still matches the session. Otherwise a write that landed after a
        // reconnect is ignored.
        if (
            manager.currentDeviceControlSession() != session ||
            manager.bleClient !== client ||
            client.currentSessionEpoch() != session.transportEpoch
        ) {
            return
        }

        // Only Hera Clip queries carry a wire serial. For other device types the serial is null
        // and replies are matched by session alone.
        val wireSerial = client.latestCardStatusSubmission().takeIf {
            session.ref.type == DeviceType.HERA_CLIP
        }
        val query = RecordingStatusQuery(
            session = session,
            client = client,
            deadlineElapsedRealtimeMs = SystemClock.elapsedRealtime() + recordingAuthorityTimeoutMs,
            generation = generation,
            wireSerial = wireSerial
        )
        // Replacing the presented query cancels the previous expiry job, so an older timer cannot
        // clear the newer query.
        recordingStatusQueryPresentationJob?.cancel()
        if (session.ref.type == DeviceType.HERA_CLIP) {
            // The unanswered card query is kept separately from the presented query, so it
            // survives the presentation timeout and still gates further card status writes.
            unansweredCardStatusQuery = query
        }
        _recordingStatusQueries.value = query
        recordingStatusQueryPresentationJob = coroutineScope.launch {
            kotlinx.coroutines.delay(recordingAuthorityTimeoutMs)
            // The identity check keeps this timer from clearing a query that was replaced after it
            // started.
            if (_recordingStatusQueries.value === query) {
                _recordingStatusQueries.value = null
            }
        }
    }

    private fun observeStatusQueryResponse(sourceSession: DeviceSession?) {
        sourceSession ?: return

        val cardQuery = unansweredCardStatusQuery
        if (sourceSession.ref.type == DeviceType.HERA_CLIP) {
            // Hera Clip 的回复只在与未回复查询的会话和提交序列都一致时才被接受。
            val replySerial = BleDeviceManager.getInstance(context)
                .bleClient
                ?.currentCardStatusReply() ?: return
            // A reply is accepted only when an unanswered query exists for the same session and
            // carries the same wire serial. A stale or foreign reply returns without clearing
            // either the query or the presented state.
            if (cardQuery == null || cardQuery.session != sourceSession || cardQuery.wireSerial != replySerial) {
                return
            }
            unansweredCardStatusQuery = null
        }

        // Replies from a session other than the presented one leave the presented query in place.
        val current = _recordingStatusQueries.value ?: return
        if (current.session != sourceSession) return
        _recordingStatusQueries.value = null
        recordingStatusQueryPresentationJob?.cancel()
        recordingStatusQueryPresentationJob = null
    }

    /**
     * 仅在会话、client 与状态代际仍一致且网关接受时写入卡片录音状态查询；
     * 写入提交后开始观察对应的回复。
     */
    internal fun submitCardRecordingStatusQuery(
        session: DeviceSession,
        client: BleClient,
        command: ByteArray,
        ownedFileBoundary: () -> Boolean = { false },
        didSubmit: () -> Unit = {}
    ): Boolean {
        val manager = BleDeviceManager.getInstance(context)
        val expectedGeneration = recordingStatusGeneration.get()
        var lastRejection: String? = null
        // The gate is evaluated inside beforeWrite, so every session, client and generation check
        // runs at write time rather than when the call starts. A generation bump between the call
        // and the write makes the write rejected.
        val submitted = client.writeGuarded(
            data = command,
            beforeWrite = {
                val recordingSessionSame = recordingControlSession == session
                val currentSessionSame = manager.currentDeviceControlSession() == session
                val clientSame = manager.bleClient === client &&
                    bleClient === client
                val generationSame = recordingStatusGeneration.get() == expectedGeneration
                val unansweredForClient = unansweredCardStatusQuery
                    ?.belongsTo(session, client) == true
                val fileBusy = fileSyncCoordinator.isFileTransferChannelBusy()
                val boundaryOwned = ownedFileBoundary()
                val accepted = RecordingSessionGate.acceptsCardStatusQuery(
                    requestSession = session,
                    activeRecordingSession = recordingControlSession,
                    currentControlSession = manager.currentDeviceControlSession(),
                    sessionMatchesCurrentClient = clientSame,
                    statusGenerationCurrent = generationSame,
                    unansweredStatusQueryForClient = unansweredForClient,
                    fileTransferChannelBusy = fileBusy,
                    ownedFileBoundary = { boundaryOwned }
                )
                if (!accepted) {
                    // lastRejection keeps the log to one line per distinct rejection reason when
                    // beforeWrite is evaluated repeatedly with the same outcome.
                    val rejection = "recordingSame=$recordingSessionSame " +
                        "currentSame=$currentSessionSame clientSame=$clientSame " +
                        "generationSame=$generationSame unanswered=$unansweredForClient " +
                        "fileBusy=$fileBusy boundaryOwned=$boundaryOwned"
                    if (lastRejection != rejection) {
                        lastRejection = rejection
                        Log.i(TAG, "card_recording_status_query_rejected $rejection")
                    }
                }
                accepted
            },
            rejectedWrite = {
                // 文件传输通道繁忙时只延后本轮状态确认。
                if (fileSyncCoordinator.isFileTransferChannelBusy()) {
                    // The status check is deferred only when the channel is busy. Other rejections
                    // drop this round with no deferral.
                    deferRecordingStatusForBusyChannel(session)
                }
            },
            afterWrite = {
                if (deferredRecordingStatusSession == session) deferredRecordingStatusSession = null
                observeAcceptedStatusQuery(session, client, expectedGeneration)
                Log.i(TAG, "card_recording_status_query_submitted")
                didSubmit()
            }
        )
        return submitted
    }

    private fun deferRecordingStatusForBusyChannel(session: DeviceSession?) {
        // A deferral is recorded only while recording authority is pending, and only for the
        // session that is both the recording session and the current control session.
        if (!_recordingAuthorityPending.value || session == null) return
        if (recordingControlSession != session ||
            BleDeviceManager.getInstance(context).currentDeviceControlSession() != session
        ) return

        deferredRecordingStatusSession = session
    }

    /** 应用上下文 */
    @SuppressLint("StaticFieldLeak")
    private val context: Context = context

    /** RecordingManager 内部协程作用域 */
    private val coroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ==================== 录音相关 ====================

    /** 录音状态 */
    private val _isRecording = MutableStateFlow(false)

    private val _recordingAuthorityPending = MutableStateFlow(false)

    /** bleClient引用 */
    private var bleClient: BleClient? = null

    private fun initializeBoxSdk() {
        try {
            val manager = BleDeviceManager.getInstance(context)

            // 1. 监听当前设备在线事件 -> 缓存 BleClient 引用
            coroutineScope.launch {
                manager.currentDeviceOnlineActions.collect { event ->
                    if (event == null) {
                        bleClient = null
                    } else {
                        // The client is cached only when the online session matches the recording
                        // session and the current control session. Any other online event drops
                        // the cached client.
                        bleClient = event.session.takeIf {
                            it == recordingControlSession && manager.currentDeviceControlSession() == it
                        }?.let {
                            event.client
                        }
                    }
                }
            }

            // 2. 监听当前设备控制会话变化 -> 清理本地状态
            coroutineScope.launch {
                manager.currentDeviceControlSessions.collect { event ->
                    if (event == null || event.session != recordingControlSession) {
                        bleClient = null
                        recordingControlSession = null
                        resetRecordingStatus()
                    }
                }
            }

            // 3. 设置录音监听器
            coroutineScope.launch {
                _isRecording.collect { isRecording ->
                    fileSyncCoordinator.setRecordingInProgress(isRecording)
                }
            }

            Log.d(TAG, "RecordingManager Box SDK 初始化完成")
        } catch (e: Exception) {
            Log.e(TAG, "RecordingManager Box SDK 初始化失败", e)
        }
    }
}
