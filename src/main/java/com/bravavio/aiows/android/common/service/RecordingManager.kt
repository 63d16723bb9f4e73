/*
 * Process-wide singleton that lets UI code drive PhoneRecordingService through its static command
 * helpers and a bound connection. init stores the application context and setCallback registers
 * the listener; startRecording sends the start command and binds with auto-create.
 * bindExistingRecording binds without creating the service and checks the recording's owner. On
 * connection the service receives a forwarding callback, so events reach whichever listener is
 * current. Stop, discard and release unbind and clear the service reference; queries return false,
 * zero, null or empty while no service is connected.
 */
package com.bravavio.aiows.android.common.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.trans.bean.AudioCardTask

/**
 * RecordingManager - 录音管理器
 * 负责管理 PhoneRecordingService 的生命周期和提供统一的录音接口
 */
class RecordingManager private constructor() {

    companion object {
        private const val TAG = "RecordingManager"
        
        // 单例实例
        @Volatile
        private var cachedInstance: RecordingManager? = null
        
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the re-check inside synchronized keeps two first callers from each creating one.
         */
        fun getInstance(): RecordingManager {
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: RecordingManager().also { cachedInstance = it }
            }
        }
    }

    // 录音服务
    private var recordingService: PhoneRecordingService? = null
    /**
     * Set to true as soon as bindService accepts a bind, before onServiceConnected runs, so it can
     * be true while recordingService is still null; it guards every unbindService call.
     */
    private var isServiceBound = false
    /**
     * Holds the application context from init; it is null before init and after release, and then
     * every command returns without acting.
     */
    private var context: Context? = null

    // 回调接口
    interface RecordingCallback {
        fun onRecordingStarted()
        fun onRecordingStopped(cardVo: CardVo?)
        fun onRecordingPaused()
        fun onRecordingResumed()
        fun onTranscriptionResult(result: AudioCardTask.Card)
        fun onRecordingTime(formattedTime: String, time: Long)
        fun onError(error: String)
        /**
         * Methods with empty default bodies are optional for implementers; only the first seven
         * must be overridden.
         */
        fun onTranscriptionInterrupted(reason: String) {}
        fun onCardCreated(cardVo: CardVo) {}
        fun onCardRestored(cardVo: CardVo) {}
        /**
         * Recording was saved locally; by default this is treated as a stop without a card.
         */
        fun onRecordingSavedLocally(reason: String) {
            onRecordingStopped(null)
        }
        /**
         * 建卡失败。[willRetry] 表示是否还会自动重试。
         */
        fun onCardCreateFailed(message: String, willRetry: Boolean = true) {}
        /**
         * 录音开始时建卡失败。
         */
        fun onInitialCardCreateFailed(message: String) {}
        /**
         * 麦克风被占用。
         */
        fun onMicrophoneBusy(reason: String) {}
        /**
         * 检测到静音。
         */
        fun onSilenceDetected() {}
        /**
         * 疑似空录音，等待用户决定。
         */
        fun onEmptyRecordingSuspected() {}
        /**
         * 转录语言被服务改变。[listStale] 表示语言列表可能已过期。
         */
        fun onTranscribeLanguageChanged(listStale: Boolean) {}
    }

    private var callback: RecordingCallback? = null
    /**
     * Owner awaiting verification from a bind that must not create the service; it is consumed in
     * onServiceConnected so the ownership check runs once per such bind.
     */
    private var returnBindingOwner: AccountEpochToken? = null
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d(TAG, "PhoneRecordingService connected")
            val binder = service as PhoneRecordingService.RecordingBinder
            val connectedService = binder.getService()
            // Read and clear the pending owner before checking, so a later auto-create connection
            // is not checked against a stale owner.
            val returnOwner = returnBindingOwner
            returnBindingOwner = null
            // When the recording no longer belongs to the returning owner, the connection is
            // dropped at once and the listener receives the concurrent-identity error text instead
            // of recording events.
            if (
                returnOwner != null &&
                !connectedService.canReturnToRecording(returnOwner)
            ) {
                context?.unbindService(this)
                isServiceBound = false
                recordingService = null
                callback?.onError(
                    context?.getString(R.string.account_identity_concurrent_title).orEmpty()
                )
                return
            }
            recordingService = connectedService
            isServiceBound = true
            
            // 设置回调
            recordingService?.setCallback(object : PhoneRecordingService.RecordingCallback {
                override fun onRecordingStarted() {
                    Log.d(TAG, "Recording started")
                    callback?.onRecordingStarted()
                }

                override fun onRecordingSavedLocally(reason: String) {
                    callback?.onRecordingSavedLocally(reason)
                }

                override fun onRecordingStopped(cardVo: CardVo?) {
                    Log.d(TAG, "Recording stopped with cardVo: ${cardVo?.card_id}")
                    callback?.onRecordingStopped(cardVo)
                }

                override fun onRecordingPaused() {
                    Log.d(TAG, "Recording paused")
                    callback?.onRecordingPaused()
                }

                override fun onRecordingResumed() {
                    Log.d(TAG, "Recording resumed")
                    callback?.onRecordingResumed()
                }

                override fun onTranscriptionResult(result: AudioCardTask.Card) {
                    Log.d(TAG, "Transcription result: ${result.content}")
                    callback?.onTranscriptionResult(result)
                }

                override fun onRecordingTime(formattedTime: String, time: Long) {
                    callback?.onRecordingTime(formattedTime, time)
                }

                override fun onError(error: String) {
                    Log.e(TAG, "Recording error: $error")
                    // 先读取初始化失败标志，因为回调方可能在通知中解绑并清空 recordingService
                    val wasInitializing = recordingService?.hasInitializationFailed() ?: false
                    callback?.onError(error)
                    // The isServiceBound test skips a second unbindService when the listener
                    // already stopped or released the manager during onError; unbinding a
                    // connection that is no longer registered throws IllegalArgumentException.
                    if (wasInitializing && isServiceBound) {
                        Log.i(TAG, "Unbinding after recording initialization failure")
                        context?.unbindService(serviceConnection)
                        isServiceBound = false
                        recordingService = null
                    }
                }

                override fun onTranscriptionInterrupted(reason: String) {
                    Log.w(TAG, "Transcription interrupted: $reason")
                    callback?.onTranscriptionInterrupted(reason)
                }

                override fun onCardCreateFailed(message: String, willRetry: Boolean) {
                    Log.w(TAG, "Card create failed: $message")
                    callback?.onCardCreateFailed(message, willRetry)
                }

                override fun onCardCreated(cardVo: CardVo) {
                    Log.d(TAG, "Card created on start: ${cardVo.card_id}")
                    callback?.onCardCreated(cardVo)
                }

                override fun onCardRestored(cardVo: CardVo) {
                    callback?.onCardRestored(cardVo)
                }

                override fun onInitialCardCreateFailed(message: String) {
                    Log.w(TAG, "Initial card create failed: $message")
                    callback?.onInitialCardCreateFailed(message)
                }

                override fun onMicrophoneBusy(reason: String) {
                    Log.w(TAG, "Microphone busy: $reason")
                    callback?.onMicrophoneBusy(reason)
                }

                override fun onSilenceDetected() {
                    callback?.onSilenceDetected()
                }

                override fun onEmptyRecordingSuspected() {
                    Log.w(TAG, "Empty recording suspected, waiting for user decision")
                    callback?.onEmptyRecordingSuspected()
                }

                override fun onTranscribeLanguageChanged(listStale: Boolean) {
                    Log.w(TAG, "Transcribe language changed by the service, listStale=$listStale")
                    callback?.onTranscribeLanguageChanged(listStale)
                }
            })
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(TAG, "PhoneRecordingService disconnected")
            // Clearing the reference makes the query methods fall back to their defaults until a
            // new connection arrives.
            recordingService = null
            isServiceBound = false
        }
    }

    /**
     * 初始化录音管理器
     */
    fun init(context: Context) {
        // Storing the application context keeps this long-lived singleton from holding an
        // Activity.
        this.context = context.applicationContext
    }

    /**
     * 设置回调
     */
    fun setCallback(callback: RecordingCallback?) {
        // Passing null drops all later events until a new listener is set.
        this.callback = callback
    }

    /**
     * 绑定进程内已启动且 ownership 校验通过的 service。
     * 绑定时不会自动创建 service。
     */
    fun bindExistingRecording(
        userId: String,
        owner: AccountEpochToken
    ): Boolean {
        val ctx = context ?: return false
        // First gate: the owner the service records for this user must equal the caller's token,
        // otherwise nothing is bound.
        if (
            PhoneRecordingService.recordingOwnerForReturn(userId) !=
            owner
        ) {
            return false
        }
        // Already bound: re-check ownership on the live service, then replay the current card and
        // a started event so a newly registered listener can rebuild its state.
        if (isServiceBound) {
            if (
                recordingService?.canReturnToRecording(owner) != true
            ) {
                return false
            }
            recordingService?.getCurrentCard()?.let {
                callback?.onCardRestored(it)
            }
            callback?.onRecordingStarted()
            return true
        }

        // Set before bindService so onServiceConnected can verify it.
        returnBindingOwner = owner
        // Flags of 0 omit BIND_AUTO_CREATE, so this bind does not create the service.
        val bindingAccepted = ctx.bindService(
            Intent(ctx, PhoneRecordingService::class.java),
            serviceConnection,
            0
        )
        // On refusal the pending owner is cleared; on acceptance the binding counts as bound
        // although the ownership check runs later. A mismatch found then is reported through
        // onError, not through this return value.
        if (!bindingAccepted) returnBindingOwner = null else isServiceBound = true
        return bindingAccepted
    }

    /**
     * 开始录音
     * @param userId 用户ID
     * @param isInternal 是否为内部场景
     * @param cardId 卡片 ID（可选）
     */
    fun startRecording(
        userId: String, 
        isInternal: Boolean = false,
        cardId: String? = null,
        accountEpoch: AccountEpochToken? = null
    ) {
        val ctx = context
        if (ctx == null) {
            Log.e(TAG, "Context not initialized")
            return
        }

        Log.d(TAG, "Starting recording for user: ${LogRedact.userId(userId)}, isInternal: $isInternal, cardId: $cardId")
        Log.d(TAG, "Context: $ctx")
        // Drops any leftover return owner so the auto-create connection below is not rejected by
        // the ownership check.
        returnBindingOwner = null
        // The start command goes out before binding, so recording starts even if the bind below is
        // refused.
        PhoneRecordingService.startRecording(
            ctx,
            userId,
            isInternal,
            cardId,
            accountEpoch
        )
        // On refusal isServiceBound keeps its earlier value, and queries return defaults because
        // no connection arrives.
        if (ctx.bindService(
            Intent(ctx, PhoneRecordingService::class.java),
            serviceConnection, Context.BIND_AUTO_CREATE
        )) {
            isServiceBound = true
        }
    }

    /**
     * 停止录音
     */
    fun stopRecording() {
        val ctx = context ?: return
        Log.d(TAG, "Stopping recording")
        // The stop command is sent before unbinding.
        PhoneRecordingService.stopRecording(ctx)

        // 解绑服务
        if (isServiceBound) {
            ctx.unbindService(serviceConnection)
            isServiceBound = false
        }
        // Cleared even when not bound, because a client's own unbindService does not trigger
        // onServiceDisconnected.
        recordingService = null
    }

    /**
     * 放弃录音
     */
    fun discardRecording() {
        val ctx = context ?: return
        Log.d(TAG, "Discarding recording")
        // Same teardown as stopRecording, using the discard command instead.
        PhoneRecordingService.discardRecording(ctx)

        // 解绑服务
        if (isServiceBound) {
            ctx.unbindService(serviceConnection)
            isServiceBound = false
        }
        recordingService = null
    }

    /**
     * 暂停录音
     */
    fun pauseRecording() {
        val ctx = context ?: return
        Log.d(TAG, "Pausing recording")
        // Pause and resume go through the static command helpers rather than the bound reference,
        // so they do not need a live connection and leave the binding unchanged.
        PhoneRecordingService.pauseRecording(ctx)
    }

    /**
     * 恢复录音
     */
    fun resumeRecording() {
        val ctx = context ?: return
        Log.d(TAG, "Resuming recording")
        PhoneRecordingService.resumeRecording(ctx)
    }

    /**
     * 检查是否正在录音
     */
    fun isRecording(): Boolean {
        // Returns false whenever no service is connected, including the window between an accepted
        // bind and onServiceConnected.
        return recordingService?.isRecording() ?: false
    }

    /**
     * 检查是否已暂停
     */
    fun isPaused(): Boolean {
        return recordingService?.isPaused() ?: false
    }

    /**
     * 获取录音输入电平
     */
    fun getRecordingInputLevel(): Float {
        return recordingService?.getRecordingInputLevel() ?: 0f
    }

    /**
     * 重试建卡
     * @return 服务未绑定时返回 false，否则返回服务的结果
     */
    fun retryCreateCard(): Boolean {
        // A false result does not tell "not bound" apart from the service's own false.
        return recordingService?.retryCreateCard() ?: false
    }

    fun hasPendingCardCreate(): Boolean {
        return recordingService?.hasPendingCreate() ?: false
    }

    /**
     * 疑似空录音时，用户选择保留录音。
     */
    fun keepEmptyRecording() {
        val ctx = context ?: return
        Log.d(TAG, "Keep empty recording")
        // Unlike restartAfterEmptyRecording, this does not rebind.
        PhoneRecordingService.keepEmptyRecording(ctx)
    }

    /**
     * 疑似空录音时，用户选择重新开始录音。
     */
    fun restartAfterEmptyRecording() {
        val ctx = context ?: return
        Log.d(TAG, "Restart after empty recording")
        PhoneRecordingService.restartAfterEmptyRecording(ctx)
        // 未绑定时重新绑定服务，onServiceConnected 内会重设回调
        if (!isServiceBound) {
            // Rebinds when an earlier teardown, such as the unbind after an initialization
            // failure, left the manager unbound; isServiceBound takes the bind result directly.
            isServiceBound = ctx.bindService(
                Intent(ctx, PhoneRecordingService::class.java),
                serviceConnection, Context.BIND_AUTO_CREATE
            )
        }
    }

    /**
     * 获取录音时长（毫秒）
     */
    fun getRecordingDuration(): Long {
        return recordingService?.getRecordingDuration() ?: 0L
    }

    /**
     * 获取消息列表
     */
    fun getMessages(): List<AudioCardTask.Card> {
        // Returns an empty list when unbound.
        return recordingService?.getMessages() ?: emptyList()
    }

    /** 当前转录语言 code */
    fun getTranscribeLanguage(): String? = recordingService?.getTranscribeLanguage()

    /** 录音中切换转录语言 */
    fun selectTranscribeLanguage(code: String): Boolean =
        recordingService?.selectTranscribeLanguage(code) ?: false

    /**
     * 转发录音时间变化
     */
    fun onRecordingTime(formattedTime: String, time: Long) {
        // Sends a time update straight to the current listener, separately from the service's own
        // forwarder.
        callback?.onRecordingTime(formattedTime, time)
    }

    /**
     * 释放资源
     */
    fun release() {
        // Cleared before the context check so a pending return check is dropped even when release
        // runs twice.
        returnBindingOwner = null
        val ctx = context ?: return
        if (isServiceBound) {
            ctx.unbindService(serviceConnection)
            isServiceBound = false
        }
        recordingService = null
        // After release, init must run again before commands act, and events are dropped until
        // setCallback is called.
        context = null
        callback = null
    }
}
