/*
 * Manages one Android BLE GATT connection. It connects either at once with autoConnect or after a
 * 2 s delay with a 10 s deadline, and resets the session on disconnect. Characteristic writes,
 * CCCD writes and handshake MTU requests go through one queue, and the next entry is sent only
 * after the previous one settles, times out or is flushed. A session epoch, bumped on every reset,
 * lets posted tasks and late platform callbacks check through acceptsGatt that they still belong
 * to the live GATT. An OTA token stops the queue and blocks ordinary writes so only token-bearing
 * OTA writes reach the device. A 120 s heartbeat watchdog can end the session, and card status,
 * battery/firmware and recording-command submissions are recorded so replies can be matched to
 * their requests.
 */
package com.ralsanix.ai.box.sdk.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.ralsanix.ai.box.sdk.BleConstants
import com.ralsanix.ai.box.sdk.GattProfile
import com.ralsanix.ai.box.sdk.protocol.BleProtocolLogSanitizer
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Queue, streak and timer fields carry no locks. Every enqueue path and the flush in this class
 * reach them from a post on the main Handler. Fields read from other threads are marked volatile.
 */
class BleClient(private val context: Context) {
    
    /**
     * Callback surface shared by the main listener and every tap. onMtuChanged has a no-op
     * default, so implementers may leave it out.
     */
    interface Listener {
        fun onConnected(gatt: BluetoothGatt)
        fun onServicesReady()
        fun onCommandNotify(payload: ByteArray)
        fun onAudioNotify(payload: ByteArray)
        fun onWriteComplete(success: Boolean)
        fun onDisconnected()
        fun onDisconnectedWithReason(reason: String)
        fun onError(error: String)
        fun onMtuChanged(mtu: Int, success: Boolean) = Unit
    }

    /**
     * Main listener. postTerminalError compares against it by identity, so swapping it drops
     * errors that were already posted for the old one.
     */
    internal var listener: Listener? = null
    /**
     * Read once per dispatch in dispatchProbeTap, so a tap replaced after that read still receives
     * the task already captured.
     */
    @Volatile private var probeTap: Listener? = null

    /**
     * Every timer (connect delay, connection deadline, heartbeat, write-ack timeout, pump retry)
     * and every queue mutation runs through this main-looper Handler.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Supplies the service, write and audio characteristic UUIDs and is replaced on each connect.
     * The card battery/firmware, card info and recording-receipt logic is active only while this
     * equals HERA_CLIP_GATT_PROFILE.
     */
    internal var gattProfile: GattProfile = BleConstants.HERA_CLIP_GATT_PROFILE
    /**
     * Live GATT handle for the current epoch. It is null before the first connect and after every
     * reset.
     */
    @Volatile internal var gatt: BluetoothGatt? = null

    // 会话纪元：每次断连重置时递增，迟到的旧会话回调与排队任务据此识别并丢弃
    @Volatile private var sessionEpoch = 0

    // 刚被关闭的 GATT 及其所属纪元；acceptsGatt(allowClosing = true) 仍接受它的回调
    @Volatile internal var closingGatt: Pair<BluetoothGatt, Long>? = null
    /**
     * Cleared on every reset. It gates audio-ready polling, audio CCCD retries, heartbeat refresh
     * on inbound data and file-transfer progress reports.
     */
    @Volatile internal var connected = false
    /** 服务是否已就绪 */
    @Volatile internal var servicesReady = false

    /** 协商到的 ATT MTU；null 表示尚未协商 */
    @Volatile internal var negotiatedMtu: Int? = null
    /** 最近一次 GATT 操作 status；null 表示无记录 */
    @Volatile internal var lastGattStatus: Int? = null

    /**
     * Deadline for a direct connect. With the 2 s start delay, a direct connect requested at t=0
     * creates its GATT at about t=2 s and fails at about t=12 s if it is still current.
     */
    private val connectionTimeoutMs = 10_000L
    /**
     * A non-null value means a connection deadline is pending. setAppBackgrounded and
     * canContinueConnectionInForeground read it as "setup still in progress".
     */
    internal var connectionTimeoutRunnable: Runnable? = null // 连接超时定时器
    
    // 延迟执行的建连任务
    private var pendingConnectRunnable: Runnable? = null
    /**
     * Serves as both the watchdog period and the threshold handed to bleHeartbeatTimedOut and to
     * the drain check.
     */
    private val heartbeatTimeoutMs = 120_000L
    /**
     * Wall-clock milliseconds of the last activity, refreshed by non-OTA writes, inbound data and
     * resume events, and zeroed on reset.
     */
    @Volatile private var lastHeartbeatTime = 0L

    private var heartbeatTimeoutRunnable: Runnable? = null
    
    // GATT 写为异步回调：所有写串行排队，上一笔结算后才发下一笔
    private val writeQueue = ArrayDeque<PendingGattWrite>()

    /**
     * True from the moment an entry is accepted until it settles, its ack times out or the queue
     * is flushed. While true, pumpWriteQueue returns at once.
     */
    private var writeInFlight = false
    /**
     * Entry awaiting its completion. The ack timeout and the flush inspect its subtype to decide
     * which callback to fire.
     */
    internal var inFlightWrite: PendingGattWrite? = null
    /**
     * A write whose completion has not arrived after 8 s is settled as failed, and an MTU request
     * is treated as a failed handshake.
     */
    private val writeAckTimeoutMs = 8_000L
    private var writeAckTimeoutRunnable: Runnable? = null
    // 自上次写结算以来是否出现过写完成回调超时
    internal var writeAckTimedOutSinceLastSettle = false
    // 连续被拒统计：被拒的写留在队头，由泵端退避重试
    private var pumpFailStreakStartMs = 0L
    /**
     * A value greater than zero marks the pump as recovering, which silences per-attempt logs
     * until an entry is accepted.
     */
    private var pumpFailStreakCount = 0
    /**
     * Throttles the rejection log to at most one line per second.
     */
    private var lastPumpFailLogMs = 0L
    // 写楔死检测：回调超时后持续被拒超过 writeWedgeThresholdMs 且累计 writeWedgeMinRejectCount 次，
    // 主动断连，走自愈重连
    private var wedgeRejectStartMs = 0L
    /**
     * Counts rejects only while a write ack timeout has been seen since the last accepted write;
     * it feeds the wedge test in pumpWriteQueue.
     */
    private var wedgeRejectCount = 0
    /**
     * Delay before the head entry is retried after the platform refused it.
     */
    private val writePumpRetryGapMs = 30L
    /**
     * Keeps at most one delayed retry pending, so many refusals in a row do not stack posts.
     */
    private var writePumpRetryScheduled = false
    /**
     * Both limits must be reached before the pump disconnects: at least 4 s of rejects and at
     * least 50 of them.
     */
    private val writeWedgeThresholdMs = 4_000L
    private val writeWedgeMinRejectCount = 50

    // 是否希望订阅音频通知；每次会话重置时恢复为 true
    @Volatile internal var audioNotifyDesired = true

    /** 音频 CCCD 订阅是否已完成 */
    @Volatile internal var audioNotifyReady = false

    /** WiFi 文件传输期间暂停心跳看门狗；恢复时刷新心跳 */
    @Volatile private var fileTransferWatchdogPaused = false
    /**
     * While true, the heartbeat tick only reschedules itself, and
     * canContinueConnectionInForeground reports false.
     */
    private var appBackgrounded = false

    /**
     * Counters used only in lifecycle log lines for matching GATT creations against closes.
     */
    private var gattCreatedCount = 0
    private var gattClosedCount = 0

    /**
     * Records tracked recording commands at submission (see rawWriteImmediate) and answers whether
     * a verified file exit came before recording in a given epoch.
     */
    internal val cardRecordingPreemptionReceipt = CardRecordingPreemptionReceipt()

    /**
     * Delegates to the receipt with the monotonic clock, so wall-clock changes do not affect its
     * time checks.
     */
    fun hasCardFileStopBeforeRecording(epoch: Long): Boolean =
        cardRecordingPreemptionReceipt.matches(
            epoch,
            android.os.SystemClock.elapsedRealtime()
        )

    /**
     * Marks a verified card file exit for the given epoch in the receipt.
     */
    fun noteVerifiedCardFileExit(epoch: Long) {
        cardRecordingPreemptionReceipt.onVerifiedFileExit(epoch)
    }

    /**
     * Battery and firmware queries are recognised by exact byte equality with these arrays, not by
     * prefix.
     */
    private val cardBatteryCommand = "APP&BAT".toByteArray(Charsets.UTF_8)
    private val cardFirmwareCommand = "APP&FW".toByteArray(Charsets.UTF_8)

    /** 卡电池/固件查询的提交记录 */
    internal val cardInfoQueries = CardInfoQueryTrace()

    /**
     * Per-thread serial of the battery/firmware reply being dispatched. A thread on which no value
     * was set reads null.
     */
    internal val cardInfoReplySerial = ThreadLocal<Long?>()

    /**
     * Whole-array match only. "APP&BAT" followed by any trailing byte maps to null and is written
     * as an ordinary command.
     */
    private fun cardInfoKind(bytes: ByteArray): CardInfoQueryTrace.Kind? = when {
        bytes.contentEquals(cardBatteryCommand) -> CardInfoQueryTrace.Kind.BATTERY
        bytes.contentEquals(cardFirmwareCommand) -> CardInfoQueryTrace.Kind.FIRMWARE
        else -> null
    }

    /** 当前线程正在分发的卡电池/固件查询回复序号 */
    fun currentCardOtaInfoReply(): Long? = cardInfoReplySerial.get()

    /**
     * Queues a battery or firmware query so that the platform write runs with
     * cardInfoProofDispatch set. onSubmitted receives the proof serial recorded by
     * cardInfoQueries. The result means only that the write was posted for queuing.
     */
    fun queryCardOtaInfo(
        bytes: ByteArray,
        guard: () -> Boolean,
        onSubmitted: (Long) -> Unit
    ): Boolean {
        // Any other payload, or a different GATT profile, is refused before anything is queued.
        if (cardInfoKind(bytes) == null || gattProfile != BleConstants.HERA_CLIP_GATT_PROFILE) return false
        // retryIfBusy is false, and onSubmitted forwards cardInfoQueries.lastProof only when one
        // exists.
        return writeGuardedWithDispatch(bytes, guard, onRejected = {}, onSubmitted = {
            cardInfoQueries.lastProof?.let(onSubmitted)
        }, retryIfBusy = false) { dispatch ->
            cardInfoProofDispatch = true
            // The flag is raised only around this entry's platform call. rawWriteImmediate passes
            // it to cardInfoQueries.write to mark the write as coming from this path.
            try {
                dispatch()
            } finally {
                // Cleared in finally, so a throwing dispatch cannot leave later battery/firmware
                // writes marked as coming from this path.
                cardInfoProofDispatch = false
            }
        }
    }

    /**
     * Guards pendingCardStatus. The card status submission in rawWriteImmediate and reply matching
     * both run under it, so a reply cannot be matched against a half-built request.
     */
    private val cardStatusLock = Any()
    /**
     * epoch ties the request to a session, serial identifies it to callers, and submittedAt
     * (monotonic ms) drives expiry.
     */
    private data class CardStatusRequest(val epoch: Long, val serial: Long, val submittedAt: Long)
    /**
     * At most one outstanding status query. A request left over from an older epoch is ignored by
     * every check rather than cleared.
     */
    private var pendingCardStatus: CardStatusRequest? = null
    /**
     * Serial of the last accepted status query. It increases by one per accepted write and never
     * resets across sessions.
     */
    @Volatile private var cardStatusSubmissionSerial = 0L
    /**
     * Returns the serial of the most recent status query the platform accepted.
     */
    fun latestCardStatusSubmission(): Long = cardStatusSubmissionSerial

    /**
     * Status query payload. write() and the pump use it to enforce one outstanding query per
     * epoch.
     */
    private val cardStatusCommand = "APP&STE".toByteArray(Charsets.UTF_8)
    /**
     * Reply text MCU&STE& followed by a single 0, 1 or 2. The whole trimmed string must match.
     */
    private val cardStatusReply = Regex("MCU&STE&[012]")

    /** 当前线程正在分发的卡状态回复对应的提交序号 */
    internal val cardStatusDeliverySerial = ThreadLocal<Long?>()
    /**
     * Reads the submission serial set for the calling thread's current status reply, or null when
     * none was set on this thread.
     */
    fun currentCardStatusReply(): Long? = cardStatusDeliverySerial.get()

    /**
     * True only for a request from the current epoch, so a reset releases the one-outstanding
     * limit without touching the field.
     */
    private fun cardStatusPending(): Boolean = synchronized(cardStatusLock) {
        pendingCardStatus?.epoch == currentSessionEpoch()
    }

    /**
     * A request submitted at elapsedRealtime 1 000 counts as expired from 6 000 on, and only while
     * its epoch is still current.
     */
    fun hasExpiredCardStatusRequest(): Boolean = synchronized(cardStatusLock) {
        val request = pendingCardStatus
        request != null && request.epoch == currentSessionEpoch() &&
            android.os.SystemClock.elapsedRealtime() - request.submittedAt >= 5_000L
    }

    /**
     * Matches a status reply against the pending request and consumes it. It returns that
     * request's serial, or null when the reply is malformed or the request belongs to a different
     * epoch.
     */
    internal fun consumeCardStatusReply(data: ByteArray, epoch: Long): Long? {
        // Cheap pre-check before decoding: the shortest reply "MCU&STE&1" is 9 bytes, with 'S' at
        // index 4.
        if (data.size < 9 || data[4] != 'S'.code.toByte()) return null
        // Text after the first NUL is discarded and the rest trimmed, so zero-padded or
        // whitespace-padded replies still match.
        val text = String(data, Charsets.UTF_8).substringBefore('\u0000').trim()
        if (!cardStatusReply.matches(text)) return null
        synchronized(cardStatusLock) {
            // A reply whose epoch differs leaves the pending request in place. Only a matching
            // reply clears it, so each request yields at most one serial.
            val request = pendingCardStatus?.takeIf { it.epoch == epoch } ?: return null
            pendingCardStatus = null
            return request.serial
        }
    }

    /**
     * Accepts a callback only when its epoch is current and it targets the live GATT. With
     * allowClosing, the GATT closed by the last reset is also accepted, because that reset stored
     * it paired with the new epoch.
     */
    internal fun acceptsGatt(
        candidate: BluetoothGatt,
        epoch: Long,
        allowClosing: Boolean = false
    ): Boolean = epoch == currentSessionEpoch() && (
        gatt === candidate || (
            allowClosing && closingGatt?.let { it.first === candidate && it.second == epoch } == true
        )
    )

    /** 投递到主线程执行，执行时仍须是同一纪元的同一 GATT 实例 */
    internal fun postGattCallback(
        candidate: BluetoothGatt,
        epoch: Long,
        allowClosing: Boolean = false,
        action: () -> Unit
    ) {
        // The check runs when the post executes, not when it is queued, so a reset in between
        // silently drops the action.
        main.post { if (acceptsGatt(candidate, epoch, allowClosing)) action() }
    }

    /** 投递执行时重新校验纪元与监听器 */
    internal fun postTerminalError(error: String) {
        // Epoch and listener are captured at post time. The error is delivered only if neither has
        // changed by run time, so an error from a torn-down session never reaches a new listener.
        val epoch = currentSessionEpoch()
        val currentListener = listener
        main.post {
            if (epoch == currentSessionEpoch() && currentListener === listener) {
                currentListener?.onError(error)
            }
        }
    }

    private val actionsService = java.util.UUID.fromString(
        "e49a25f8-f69a-11e8-8eb2-f2801f1b9fd1"
    )
    internal val actionsRx = java.util.UUID.fromString(
        "e49a25e0-f69a-11e8-8eb2-f2801f1b9fd1"
    )
    internal val actionsTx = java.util.UUID.fromString(
        "e49a28e1-f69a-11e8-8eb2-f2801f1b9fd1"
    )
    private val deviceInformation = java.util.UUID.fromString(
        "0000180a-0000-1000-8000-00805f9b34fb"
    )
    internal val firmwareRevision = java.util.UUID.fromString(
        "00002a26-0000-1000-8000-00805f9b34fb"
    )
    /**
     * Receives OTA notifications, write results and the revision read. It is set by
     * subscribeActionsOta or readActionsFirmwareRevision and cleared by forceEndOtaSession.
     */
    internal var actionsOtaListener: ActionsOtaListener? = null

    /** OTA 会话令牌；非 null 时普通写被拦截 */
    @Volatile internal var otaToken: Any? = null

    /**
     * Callback set for the token-based OTA path. It is kept apart from Listener so OTA traffic
     * does not pass through the normal taps.
     */
    interface ActionsOtaListener {
        fun subscribed(ok: Boolean)
        fun notification(bytes: ByteArray)
        fun written(ok: Boolean)
        fun revision(value: String?)
    }

    /** 订阅 Actions OTA 通知；返回值只表示 CCCD 写请求已提交 */
    fun subscribeActionsOta(token: Any, callback: ActionsOtaListener): Boolean {
        // The token is compared by identity, so only the object returned by the current
        // beginOtaSession is accepted.
        if (otaToken !== token) return false
        val current = gatt ?: return false
        val tx = current.getService(actionsService)
            ?.getCharacteristic(actionsTx) ?: return false
        val descriptor = tx.getDescriptor(
            java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        ) ?: return false
        // Local notification routing is enabled first. If it fails, the listener is left unchanged
        // and no CCCD write is issued.
        if (!current.setCharacteristicNotification(tx, true)) return false
        // Installed before the descriptor write, so the completion of that write has a listener to
        // reach.
        actionsOtaListener = callback
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // Writes the standard CCCD directly, bypassing the write queue, which does not dequeue
        // while an OTA token is set.
        return current.writeDescriptor(descriptor)
    }

    /** 返回 true 只表示 Android 接受了写请求 */
    fun writeActionsOta(token: Any, bytes: ByteArray): Boolean {
        // Also requires a listener from a prior subscribe or revision read.
        if (otaToken !== token || actionsOtaListener == null) return false
        val current = gatt ?: return false
        val rx = current.getService(actionsService)
            ?.getCharacteristic(actionsRx) ?: return false
        // OTA data needs the with-response write property. A write-without-response-only
        // characteristic is refused.
        if ((rx.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) return false
        // With-response write type, so each chunk produces a platform completion.
        rx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        rx.value = bytes
        return current.writeCharacteristic(rx)
    }

    /** 读取标准设备信息服务中的固件版本 */
    fun readActionsFirmwareRevision(token: Any, callback: ActionsOtaListener): Boolean {
        if (otaToken !== token) return false
        val current = gatt ?: return false
        val revision = current.getService(deviceInformation)
            ?.getCharacteristic(firmwareRevision) ?: return false
        // The revision read reports through the same listener, replacing any previous one.
        actionsOtaListener = callback
        return current.readCharacteristic(revision)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun isConnected(): Boolean = connected
    /**
     * Widens the Int counter so epochs can be stored next to the Long epochs carried by queued
     * entries and leases.
     */
    fun currentSessionEpoch(): Long = sessionEpoch.toLong()

    fun isAudioNotifyReady(): Boolean = audioNotifyReady

    /** 只读诊断快照 */
    data class DiagnosticSnapshot(
        val connected: Boolean,
        val servicesReady: Boolean,
        val mtu: Int?,
        val lastGattStatus: Int?
    )
    /**
     * Each field is read separately from a volatile, so a snapshot taken during a reset may mix
     * values from two sessions.
     */
    fun diagnosticSnapshot(): DiagnosticSnapshot = DiagnosticSnapshot(
        connected = connected,
        servicesReady = servicesReady,
        mtu = negotiatedMtu,
        lastGattStatus = lastGattStatus
    )

    /**
     * Polls every 25 ms until the audio CCCD is ready, the link drops or audio is no longer
     * wanted. A timeout yields false, and an early exit returns the current readiness.
     */
    suspend fun awaitAudioNotifyReady(timeoutMs: Long): Boolean {
        if (audioNotifyReady) return true
        return withTimeoutOrNull(timeoutMs) {
            // The loop also stops on disconnect or when audioNotifyDesired is cleared, so a
            // cancelled subscription does not hold the caller for the full timeout.
            while (connected && audioNotifyDesired && !audioNotifyReady) delay(25)
            audioNotifyReady
        } ?: false
    }
    
    /**
     * Plain field set by setOtaTap. Nothing in this class reads it.
     */
    internal var otaTap: Listener? = null
    
    fun setOtaTap(tap: Listener?) { otaTap = tap }

    /**
     * Read by dispatchCatalogTap together with catalogTapGeneration.
     */
    @Volatile internal var catalogTap: Listener? = null
    /**
     * True only while a non-null catalog tap was installed with forwarding requested. Clearing the
     * tap always clears it.
     */
    @Volatile internal var catalogForwardsRecordingControl = false
    /**
     * Bumped on every setCatalogTap so an in-progress dispatch can tell that the tap was swapped.
     */
    @Volatile private var catalogTapGeneration = 0L

    // 录音回调在独立的串行线程上分发
    private val recordingCallbackExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "BleRecordingCallback").apply { isDaemon = true }
    }

    /**
     * Recording-tap callbacks are handed to GenerationSerialDispatcher, which runs them on the
     * dedicated daemon thread above. Its error hook logs each exception thrown by a callback.
     */
    private val recordingTapDispatcher = GenerationSerialDispatcher<Listener>(
        recordingCallbackExecutor,
        onCallbackError = { e -> Log.e("BleClient", "recordingTap 回调异常: ${e.message}", e) }
    )

    /**
     * Tracks file-transfer drain progress per epoch and owner. The heartbeat tick asks it whether
     * a drain is still running.
     */
    internal val fileTransferDrainWatchdog = FileTransferDrainWatchdog()
    /**
     * Serialises tap replacement with lease binding and clearing, so an owner check and the swap
     * cannot interleave with another swap.
     */
    internal val fileTransferDrainLock = Any()
    /**
     * Current file-transfer tap, compared by identity in clearFileTransferTapIfOwned.
     */
    private var fileTransferTapListener: Listener? = null

    /** 仅当当前文件传输 tap 仍是 expected 时才清除 */
    fun clearFileTransferTapIfOwned(expected: Listener) {
        // The clear happens only if the caller still owns the tap, so a late clear from a finished
        // transfer cannot remove a newer transfer's tap.
        synchronized(fileTransferDrainLock) {
            if (fileTransferTapListener === expected) {
                setFileTransferTapWithDrainOwner(null, this)
            }
        }
    }

    fun setFileTransferTap(l: Listener?) {
        // The tap itself becomes the lease owner. Clearing passes this client as owner, but no
        // lease is bound for null.
        setFileTransferTapWithDrainOwner(l, l ?: this)
    }

    /** 设置文件传输 tap；非空时按当前纪元为 owner 绑定一份排空租约并返回 */
    fun setFileTransferTapWithDrainOwner(l: Listener?, owner: Any): FileTransferDrainLease? =
        synchronized(fileTransferDrainLock) {
            // Every call first resets the watchdog with clear(), and a non-null tap then binds a
            // fresh lease for the current epoch and owner.
            fileTransferTapListener = l
            val lease = if (l != null) fileTransferDrainWatchdog.bind(currentSessionEpoch(), owner) else null
            if (l == null) {
                fileTransferDrainWatchdog.clear()
            }
            if (l == null) {
                fileTransferTapDispatcher.setListener(null)
                fileTransferTapActive = false
            } else {
                // The active flag is raised before the dispatcher gets the listener and is cleared
                // after the listener is removed.
                fileTransferTapActive = true
                fileTransferTapDispatcher.setListener(l)
            }
            // Null whenever the tap was cleared.
            lease
        }

    /** 上报文件传输写入进展，供心跳看门狗判断是否仍在排空 */
    fun reportFileTransferAppend(
        lease: FileTransferDrainLease?,
        consumedTotal: Long,
        writtenTotal: Long
    ) {
        // Progress reports without a lease or while disconnected are dropped.
        if (lease == null || !connected) return
        fileTransferDrainWatchdog.onAppend(
            lease,
            currentSessionEpoch(),
            consumedTotal,
            writtenTotal,
            android.os.SystemClock.elapsedRealtime()
        )
    }

    /**
     * Clears only the drain tied to that lease, leaving a newer lease in place.
     */
    fun clearFileTransferDrain(lease: FileTransferDrainLease?) {
        if (lease != null) {
            fileTransferDrainWatchdog.clear(lease)
        }
    }
    
    /**
     * Raised while a file-transfer tap is installed. It is set inside the drain lock but read
     * without it.
     */
    @Volatile internal var fileTransferTapActive = false
    
    /**
     * Main-thread flag read by rawWriteImmediate. It is true only while queryCardOtaInfo's
     * dispatch wrapper is running.
     */
    private var cardInfoProofDispatch = false

    fun setRecordingTap(tap: Listener?) {
        // Replaces the recording tap inside its dispatcher, which owns the generation tracking.
        recordingTapDispatcher.setListener(tap)
    }

    /** 录音 tap 回调统一从这里分发 */
    internal fun dispatchRecordingTap(task: (Listener) -> Unit) {
        // Routes the task to the recording dispatcher and its serial thread rather than running it
        // on the caller.
        recordingTapDispatcher.dispatch(task)
    }

    /**
     * Single daemon thread, so file-transfer callbacks run in submission order and do not block
     * app exit.
     */
    private val fileTransferCallbackExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "BleFileTransferCallback").apply { isDaemon = true }
    }
    /**
     * Same pattern as the recording dispatcher, with its own thread and log tag.
     */
    private val fileTransferTapDispatcher = GenerationSerialDispatcher<Listener>(
        fileTransferCallbackExecutor,
        onCallbackError = { e -> Log.e("BleClient", "fileTransferTap 回调异常: ${e.message}", e) }
    )

    /**
     * The thread is created only on the first probe dispatch.
     */
    private val probeCallbackExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "BleProbeCallback").apply { isDaemon = true }
        }
    }

    fun setProbeTap(tap: Listener?) {
        probeTap = tap
    }

    internal fun dispatchProbeTap(task: (Listener) -> Unit) {
        // Without a probe tap the task is skipped. Otherwise the tap captured here receives it
        // even if it is replaced before the executor runs.
        val currentTap = probeTap ?: return
        probeCallbackExecutor.execute {
            try {
                task(currentTap)
            } catch (e: Throwable) {
                Log.e("BleClient", "probeTap 回调异常: ${e.message}", e)
            }
        }
    }

    /**
     * Routes the task to the file-transfer dispatcher.
     */
    internal fun dispatchFileTransferTap(task: (Listener) -> Unit) {
        fileTransferTapDispatcher.dispatch(task)
    }

    /**
     * Registry of recording-state observers fed by code elsewhere.
     */
    internal val recordingStateObservers = RecordingStateObservers()

    /**
     * Closing the returned handle unregisters the observer.
     */
    fun observeRecordingState(observer: (String, Long) -> Unit): AutoCloseable =
        recordingStateObservers.observe(observer)

    /**
     * The generation is bumped before the fields change, so a dispatch that already read the old
     * generation drops its task.
     */
    fun setCatalogTap(tap: Listener?, forwardRecordingControl: Boolean = false) {
        catalogTapGeneration += 1
        catalogForwardsRecordingControl = tap != null && forwardRecordingControl
        catalogTap = tap
    }

    /**
     * Runs synchronously on the calling thread. The task is skipped if the tap was swapped between
     * the two reads, and exceptions are logged rather than rethrown.
     */
    internal fun dispatchCatalogTap(task: (Listener) -> Unit) {
        val generation = catalogTapGeneration
        val target = catalogTap ?: return
        if (generation != catalogTapGeneration || target !== catalogTap) return
        try {
            task(target)
        } catch (e: Throwable) {
            Log.e("BleClient", "catalogTap 回调异常: ${e.message}", e)
        }
    }
    
    /**
     * 开启 OTA 会话，返回会话令牌。
     * 会话期间拦截非 OTA 写，心跳看门狗暂停。
     */
    fun beginOtaSession(): Any {
        // A fresh object on each call, so tokens from earlier sessions stop matching.
        val tok = Any()
        // The token is set before the flush, so writes enqueued in between are refused and the
        // pump stops dequeuing.
        otaToken = tok
        // Queued and in-flight writes are failed through their callbacks on the main thread.
        flushWriteQueue()
        Log.w("BleClient", "🔒 OTA 会话开启：写闸生效、看门狗暂停")
        return tok
    }
    
    /** 结束 OTA 会话：释放写闸并刷新心跳 */
    fun forceEndOtaSession() {
        // The OTA listener is dropped even when no session is open.
        actionsOtaListener = null
        // With no session open, nothing else changes and no heartbeat refresh happens.
        if (otaToken != null) {
            otaToken = null
            // Refreshed so the watchdog does not count the OTA period as silence once it resumes.
            updateHeartbeat()
            Log.w("BleClient", "🔓 OTA 会话释放：写闸释放、看门狗恢复")
        }
    }

    /** 回到前台时刷新心跳，并为尚未连上的 GATT 补上连接超时兜底 */
    fun setAppBackgrounded(backgrounded: Boolean) {
        // Repeated calls with the same state do nothing.
        if (appBackgrounded == backgrounded) return
        if (!backgrounded) {
            updateHeartbeat()
            // A GATT that exists but is neither connected nor under a deadline gets a fresh 10 s
            // deadline on return to the foreground.
            if (gatt != null && !connected && connectionTimeoutRunnable == null) {
                armConnectionDeadline(gatt, currentSessionEpoch(), "连接超时")
            }
        }
        appBackgrounded = backgrounded
    }

    /**
     * True only for the current epoch, in the foreground, with a GATT that is connected or still
     * inside its setup deadline.
     */
    fun canContinueConnectionInForeground(expectedEpoch: Long): Boolean =
        expectedEpoch == currentSessionEpoch() && !appBackgrounded && gatt != null &&
            (connected || connectionTimeoutRunnable != null)

    /** WiFi 文件传输期间暂停心跳看门狗 */
    fun setFileTransferWatchdogPaused(paused: Boolean) {
        // Repeated calls with the same value are ignored.
        if (fileTransferWatchdogPaused == paused) return
        // The heartbeat is refreshed before the flag clears, so the next tick does not see the
        // pause as a stale link.
        if (!paused) updateHeartbeat()
        fileTransferWatchdogPaused = paused
        Log.w("BleClient", if (paused) "⏸ WiFi 文件传输：看门狗暂停" else "▶ WiFi 文件传输：看门狗恢复")
    }

    /**
     * Queues an MTU request behind pending writes, so it does not overlap another GATT operation.
     * onCompleted receives (0, false) at once when there is no GATT or OTA is active, and
     * otherwise when the post finds the session changed.
     */
    fun requestMtuBeforeHandshake(mtu: Int, onCompleted: (Int, Boolean) -> Unit) {
        val current = gatt
        val epoch = currentSessionEpoch()
        if (current == null || otaToken != null) return onCompleted(0, false)
        main.post {
            // Re-checked on the main thread because a reset may happen between the call and the
            // post running.
            if (gatt !== current || epoch != currentSessionEpoch()) {
                onCompleted(0, false)
            } else {
                enqueueAndPump(PendingGattWrite.Mtu(mtu, current, epoch, onCompleted))
            }
        }
    }

    /**
     * 请求协商MTU；结果异步回调 {gatt.onMtuChanged}。
     *
     * @param mtu ATT MTU 目标值
     * @return true 表示已发出请求；false 通常为 GATT 未建立或 SDK 同步抛错
     */
    fun requestMtu(mtu: Int): Boolean {
        // Issues the request directly, outside the queue. Both a null GATT and a thrown exception
        // give false.
        val g = gatt ?: run {
            Log.e("BleClient", "❌ requestMtu 失败: GATT为空")
            return false
        }
        return try {
            g.requestMtu(mtu)
        } catch (e: Exception) {
            Log.e("BleClient", "❌ requestMtu 异常: ${e.message}")
            false
        }
    }

    /** OTA 期间请求高优先级连接参数 */
    fun requestHighConnectionPriorityForOta(): Boolean {
        // Asks the platform for high connection priority. The result says only whether the request
        // was accepted.
        val g = gatt ?: run {
            Log.e("BleClient", "❌ OTA 高优先级请求失败: GATT为空")
            return false
        }
        return try {
            val accepted = g.requestConnectionPriority(
                BluetoothGatt.CONNECTION_PRIORITY_HIGH
            )
            Log.i("BleClient", "OTA 高优先级连接请求: accepted=$accepted")
            accepted
        } catch (e: Exception) {
            Log.w("BleClient", "OTA 高优先级连接请求异常: ${e::class.java.simpleName}")
            false
        }
    }

    /** OTA 指令写：令牌匹配才直接写入，不经写队列 */
    fun writeOtaCommand(bytes: ByteArray, token: Any, withoutResponse: Boolean = false): Boolean {
        // An identity mismatch, including no session at all (otaToken null), refuses the write.
        if (token !== otaToken) {
            Log.e("BleClient", "❌ OTA 指令写令牌不匹配，拒绝")
            return false
        }
        // Goes straight to the platform, bypassing the queue that OTA mode has stopped, and does
        // not refresh the heartbeat.
        return rawWriteImmediate(bytes, suppressLog = false, isOta = true, withoutResponse = withoutResponse)
    }

    /** OTA 帧写：令牌匹配才直接写入，不打逐帧日志 */
    fun writeOtaFrame(bytes: ByteArray, token: Any, withoutResponse: Boolean = false): Boolean {
        // Same check as writeOtaCommand without the log line, since it is called once per frame.
        if (token !== otaToken) return false
        return rawWriteImmediate(bytes, suppressLog = true, isOta = true, withoutResponse = withoutResponse)
    }
    
    /** 连接设备。waitForAvailability 为 true 时立即以 autoConnect 方式建连，否则延迟 2 秒直连 */
    @JvmOverloads
    fun connect(
        device: BluetoothDevice,
        profile: GattProfile = BleConstants.HERA_CLIP_GATT_PROFILE,
        waitForAvailability: Boolean = false
    ) {
        // Starts a new session for the device.
        Log.d("BleClient", "开始连接设备: ${device.name ?: device.address}")
        
        // 强制清理旧连接
        forceDisconnect()
        // 旧连接已关闭，丢弃它的句柄
        closingGatt = null
        
        // The profile is switched only after the old session is reset, so the teardown used the
        // old profile's state.
        gattProfile = profile
        connectionTimeoutRunnable?.let { main.removeCallbacks(it) }
        // Captured after the reset, so the task belongs to the new epoch. Any reset before it runs
        // makes it drop itself.
        val epoch = sessionEpoch

        // 创建新任务
        val connectTask = Runnable {
            // Cleared first so a later reset does not try to remove a task that is already
            // running.
            pendingConnectRunnable = null // 任务执行后清空
            // Example: connect at epoch 4, then disconnect before 2 s bumps it to 5, and the
            // delayed task exits without creating a GATT.
            if (epoch != sessionEpoch) {
                // 执行前纪元已换届：不再建连
                Log.w("BleClient", "⏹ 建连任务属于旧会话(epoch=$epoch,当前=$sessionEpoch),丢弃")
                return@Runnable
            }
            Log.d("BleClient", "开始建立GATT连接")
            
            Log.d("BleClient", "直接建立GATT连接")
            connectGatt(device, waitForAvailability)
        }
        
        // The autoConnect path runs synchronously on the caller's thread. The direct path always
        // runs on the main Handler after 2 s.
        if (waitForAvailability) {
            connectTask.run()
        } else {
            // 延迟 2 秒，给硬件释放时间
            pendingConnectRunnable = connectTask
            main.postDelayed(connectTask, 2000L)
        }
    }

    /**
     * Creates an LE-transport GATT with the shared callback object. The autoConnect flag mirrors
     * waitForAvailability.
     */
    private fun connectGatt(device: BluetoothDevice, waitForAvailability: Boolean) {
        Log.d("BleClient", "建立GATT连接")
        gatt = device.connectGatt(
            context,
            waitForAvailability, // autoConnect
            callback,
            BluetoothDevice.TRANSPORT_LE
        )
        // Counter used only in the lifecycle log.
        gattCreatedCount++
        Log.d("BleClient", "GATT 生命周期: created=$gattCreatedCount closed=$gattClosedCount epoch=$sessionEpoch " +
            "client=${System.identityHashCode(this@BleClient)} gatt=${System.identityHashCode(gatt)}")
        // autoConnect 可能无限期等待设备出现，只为直连设置超时
        if (!waitForAvailability) {
            // Only direct connects are bounded by a deadline.
            armConnectionDeadline(gatt, currentSessionEpoch(), "连接超时")
        }
    }

    /**
     * Replaces any earlier deadline, so at most one is pending. The new deadline is bound to this
     * GATT and epoch.
     */
    internal fun armConnectionDeadline(expectedGatt: BluetoothGatt?, epoch: Long, error: String) {
        connectionTimeoutRunnable?.let(main::removeCallbacks)
        // The runnable carries its own GATT and epoch, so it does nothing if it fires after a
        // reset or reconnect.
        val deadline = Runnable { failConnectionSetup(expectedGatt, epoch, error) }
        connectionTimeoutRunnable = deadline
        main.postDelayed(deadline, connectionTimeoutMs)
    }

    // 仅当纪元与 GATT 实例都未变化时才结束本轮连接
    internal fun failConnectionSetup(expectedGatt: BluetoothGatt?, epoch: Long, error: String) {
        // A deadline firing after the session moved on, or aimed at a different GATT, is ignored.
        if (epoch != currentSessionEpoch() || gatt !== expectedGatt) return
        Log.w("BleClient", "$error，结束本轮连接")
        // The session is reset before the error is posted, so the error captures the new epoch and
        // is still delivered.
        disconnectAndResetSession()
        postTerminalError(error)
    }

    /**
     * Same effect as forceDisconnect apart from the log tag.
     */
    fun disconnect() {
        Log.d("BLE_COMMUNICATION", "断开BLE连接")
        disconnectAndResetSession()
    }

    /** 断开并重置会话：递增纪元、关闭 GATT、清空写队列与各类状态 */
    fun disconnectAndResetSession() {
        // Ends the session. Afterwards gatt is null, the epoch is one higher, every timer is
        // cancelled and queued writes are failed through their callbacks.
        fileTransferDrainWatchdog.clear()
        // Cleared first, so concurrent readers stop seeing a live link before anything else is
        // torn down.
        connected = false
        // 纪元递增后，飞行中的旧纪元回调都会被 acceptsGatt/isStaleGattCallback 丢弃
        sessionEpoch++
        closingGatt = gatt?.let { it to currentSessionEpoch() }
        // A delayed connect that has not run yet is cancelled.
        pendingConnectRunnable?.let {
            main.removeCallbacks(it)
        }
        pendingConnectRunnable = null
        // The connection deadline and heartbeat timers are dropped as well, so neither can fire
        // into the next session.
        connectionTimeoutRunnable?.let { main.removeCallbacks(it) }
        connectionTimeoutRunnable = null
        heartbeatTimeoutRunnable?.let { main.removeCallbacks(it) }
        heartbeatTimeoutRunnable = null
        
        // 断开并关闭 GATT，记入已关闭集合以免再次关闭
        gatt?.let { g ->
            try {
                // disconnect then close. Adding the handle to the orphan set keeps
                // isStaleGattCallback from closing it a second time.
                g.disconnect()
                g.close()
                gattClosedCount++
                orphanClosedGatts.add(g)
            } catch (e: Exception) {
                Log.w("BleClient", "断开连接时出错: ${e.message}")
            }
        }
        // Nulled even if close threw, so the next session always starts without a handle.
        gatt = null
        // The flush is bound to the new epoch, so it still runs unless yet another reset happens
        // before the post executes.
        flushWriteQueue()
        writePumpRetryScheduled = false
        servicesReady = false
        negotiatedMtu = null
        lastHeartbeatTime = 0L
        // Audio is wanted again by default in the next session, but not ready until its CCCD write
        // succeeds.
        audioNotifyDesired = true
        audioNotifyReady = false
        // Any OTA session ends with the link. The old token stops matching, and the queue may
        // dequeue again.
        otaToken = null
        fileTransferWatchdogPaused = false
        
        Log.d("BleClient", "会话已重置: epoch=$sessionEpoch created=$gattCreatedCount " +
            "closed=$gattClosedCount client=${System.identityHashCode(this@BleClient)}")
    }
    
    /** 强制断开所有连接 */
    fun forceDisconnect() {
        Log.d("BleClient", "强制断开所有连接")
        disconnectAndResetSession()
    }
    
    // ── 心跳管理方法 ──
    
    internal fun startHeartbeatMonitoring() {
        // The heartbeat starts counting from now. Any earlier watchdog runnable is removed, so
        // only one is ever pending.
        lastHeartbeatTime = System.currentTimeMillis()
        heartbeatTimeoutRunnable?.let { main.removeCallbacks(it) }
        val hb = Runnable {
            // OTA、WiFi 文件传输或应用在后台时不判超时，只重排下一轮
            if (otaToken != null || fileTransferWatchdogPaused || appBackgrounded) {
                // While OTA, a file-transfer pause or the background state applies, the tick only
                // reschedules itself and never judges staleness.
                main.postDelayed(heartbeatTimeoutRunnable!!, heartbeatTimeoutMs)
                return@Runnable
            }
            val now = System.currentTimeMillis()
            val stale = now - lastHeartbeatTime
            // bleHeartbeatTimedOut receives the silence age, the 120 s threshold and whether the
            // file-transfer drain watchdog still sees progress in this epoch.
            val timedOut = bleHeartbeatTimedOut(
                stale,
                heartbeatTimeoutMs,
                fileTransferDrainWatchdog.isDraining(
                    currentSessionEpoch(),
                    android.os.SystemClock.elapsedRealtime(),
                    heartbeatTimeoutMs
                )
            )
            if (timedOut) {
                Log.w("BleClient", "心跳超时，连接可能已断开")
                // The disconnect bumps the epoch before the error is posted, so the error carries
                // the new epoch and still reaches the listener.
                disconnect()
                postTerminalError("心跳超时")
                // Recording and file-transfer taps are told the reason through their serial
                // dispatchers.
                dispatchRecordingTap { it.onDisconnectedWithReason("心跳超时,主动断连") }
                dispatchFileTransferTap { it.onDisconnectedWithReason("心跳超时,主动断连") }
            } else {
                main.postDelayed(heartbeatTimeoutRunnable!!, heartbeatTimeoutMs)
            }
        }
        // Stored so the reschedules inside the tick and the reset can find the same runnable.
        heartbeatTimeoutRunnable = hb
        main.postDelayed(hb, heartbeatTimeoutMs)
    }
    
    internal fun updateHeartbeat() {
        lastHeartbeatTime = System.currentTimeMillis()
    }

    /** 已消费的入站数据视为链路存活 */
    fun noteInboundConsumed() {
        // Inbound data refreshes the heartbeat only while connected, so late data after a drop
        // cannot revive the timestamp.
        if (connected) updateHeartbeat()
    }

    /**
     * Plain command write with no settle callback.
     */
    fun write(bytes: ByteArray): Boolean = write(bytes, onSettled = null)

    /** 入队前先检查 guard；出队提交前会再次检查 */
    fun writeGuarded(bytes: ByteArray, guard: () -> Boolean, onRejected: () -> Unit): Boolean =
        writeGuarded(bytes, guard, onRejected, null)

    /**
     * Overload chain. Each level fills the next optional callback with null.
     */
    fun writeGuarded(
        bytes: ByteArray,
        guard: () -> Boolean,
        onRejected: () -> Unit,
        onSubmitted: (() -> Unit)?
    ): Boolean = writeGuarded(bytes, guard, onRejected, onSubmitted, null)

    /**
     * Guarded write with acknowledgement. beforePlatformWrite must also pass at dequeue, and
     * retryIfBusy is passed to attemptGuardedGattWrite.
     */
    fun writeGuarded(
        bytes: ByteArray,
        guard: () -> Boolean,
        onRejected: () -> Unit,
        onSubmitted: (() -> Unit)?,
        onAcknowledged: ((Boolean, Int?) -> Unit)?,
        retryIfBusy: Boolean = false,
        beforePlatformWrite: (() -> Boolean)? = null
    ): Boolean = enqueueGuardedCharacteristic(
        bytes = bytes,
        guard = guard,
        onRejected = onRejected,
        onSubmitted = onSubmitted,
        onAcknowledged = onAcknowledged,
        retryIfBusy = retryIfBusy,
        beforePlatformWrite = beforePlatformWrite,
        platformWrite = null
    )

    /** platformWrite 包裹真正的平台写调用，由调用方决定在什么上下文中执行 */
    fun writeGuardedWithDispatch(
        bytes: ByteArray,
        guard: () -> Boolean,
        onRejected: () -> Unit,
        onSubmitted: () -> Unit,
        retryIfBusy: Boolean,
        platformWrite: (() -> Boolean) -> Boolean
    ): Boolean = enqueueGuardedCharacteristic(
        bytes = bytes,
        guard = guard,
        onRejected = onRejected,
        onSubmitted = onSubmitted,
        onAcknowledged = null,
        retryIfBusy = retryIfBusy,
        beforePlatformWrite = null,
        platformWrite = platformWrite
    )

    /**
     * Shared enqueue for guarded writes. true means only that the entry was posted, and a session
     * change before the post runs reports onRejected instead.
     */
    private fun enqueueGuardedCharacteristic(
        bytes: ByteArray,
        guard: () -> Boolean,
        onRejected: () -> Unit,
        onSubmitted: (() -> Unit)?,
        onAcknowledged: ((Boolean, Int?) -> Unit)?,
        retryIfBusy: Boolean,
        beforePlatformWrite: (() -> Boolean)?,
        platformWrite: ((() -> Boolean) -> Boolean)?
    ): Boolean {
        // OTA mode and a missing GATT refuse the write synchronously, with no callback.
        if (otaToken != null || gatt == null) return false
        // The guard is checked here first. pumpWriteQueue checks it again right before the
        // platform call, since it may have changed while the entry waited.
        if (!guard()) return false
        // gatt is read again because it is volatile and a reset may have cleared it after the
        // check above.
        val current = gatt ?: return false
        val epoch = currentSessionEpoch()
        main.post {
            if (!acceptsGatt(current, epoch)) {
                onRejected()
            } else {
                enqueueAndPump(PendingGattWrite.Characteristic(
                    bytes, null, guard, onRejected, onSubmitted,
                    retryIfBusy, onAcknowledged, beforePlatformWrite, platformWrite
                ))
            }
        }
        return true
    }

    /** 与 writeGuarded 相同，但 GATT 忙时保留在队头重试 */
    fun writeGuardedRetryable(
        bytes: ByteArray,
        guard: () -> Boolean,
        onRejected: () -> Unit,
        onSubmitted: () -> Unit
    ): Boolean {
        // Same checks as enqueueGuardedCharacteristic in one step, with retryIfBusy fixed to true.
        if (otaToken != null || gatt == null || !guard()) return false
        val current = gatt ?: return false
        val epoch = currentSessionEpoch()
        main.post {
            if (!acceptsGatt(current, epoch)) onRejected()
            else enqueueAndPump(PendingGattWrite.Characteristic(
                bytes, null, guard, onRejected, onSubmitted, retryIfBusy = true
            ))
        }
        return true
    }

    /** 与{@link #write(byte[])}相同；写入结算后（成功/失败/被丢弃）调用{@code onSettled} */
    fun write(bytes: ByteArray, onSettled: (() -> Unit)?): Boolean {
        // A status query while one is outstanding in this epoch is refused at once, with no
        // callback.
        if (bytes.contentEquals(cardStatusCommand) && cardStatusPending()) return false
        if (otaToken != null) {
            Log.w("BleClient", "⛔ OTA 进行中，拦截非 OTA 指令写（${bytes.size}字节）")
            return false
        }
        val current = gatt
        if (current == null) {
            Log.e("BleClient", "❌ 发送指令失败: GATT为空")
            return false
        }
        val epoch = currentSessionEpoch()
        main.post {
            // When the session changed before queuing, onSettled still fires, so callers waiting
            // on it are always released.
            if (!acceptsGatt(current, epoch)) onSettled?.invoke()
            else enqueueAndPump(
                PendingGattWrite.Characteristic(bytes, onSettled, onRejected = null, onSubmitted = null)
            )
        }
        return true
    }

    /**
     * Every queued entry goes through here, and it always triggers a pump attempt.
     */
    private fun enqueueAndPump(pending: PendingGattWrite) {
        writeQueue.addLast(pending)
        pumpWriteQueue()
    }

    /**
     * Sends the head entry if nothing is in flight. On acceptance the entry moves to in-flight
     * under an 8 s ack timer. On refusal it stays at the head for a retry 30 ms later, or is
     * dropped when its guard rejects it or it is an MTU request.
     */
    private fun pumpWriteQueue() {
        // Strict one-at-a-time: nothing is sent while an earlier operation awaits completion.
        if (writeInFlight || writeQueue.isEmpty()) return
        // OTA 会话期间不出队
        if (otaToken != null) return
        val pending = writeQueue.first()
        val isCardStatus = pending is PendingGattWrite.Characteristic &&
            pending.bytes.contentEquals(cardStatusCommand)
        // A status query that sat in the queue while another was submitted is dropped through
        // onRejected/onSettled instead of waiting.
        if (isCardStatus && cardStatusPending()) {
            dropGuardedWrite(pending as PendingGattWrite.Characteristic)
            return
        }
        // 上一轮被拒后的重试：压制逐条日志
        val recovering = pumpFailStreakCount > 0
        // The result is null for entries without a guard and for non-characteristic entries. Those
        // take the plain raw-write or descriptor/MTU branches below.
        val guardedResult = (pending as? PendingGattWrite.Characteristic)?.let { characteristic ->
            characteristic.guard?.let { guard ->
                // guard 与 beforePlatformWrite 都放行才提交
                val acquireSubmit = { guard() && (characteristic.beforePlatformWrite?.invoke() ?: true) }
                // attemptGuardedGattWrite's result decides: REJECTED drops the entry, SUBMITTED
                // counts as accepted, and any other value leaves the entry at the head as a
                // refused attempt.
                attemptGuardedGattWrite(acquireSubmit, characteristic.retryIfBusy) {
                    submitCharacteristicWrite(characteristic, suppressLog = recovering, isCardStatus = isCardStatus)
                }
            }
        }
        if (guardedResult == GuardedGattWriteResult.REJECTED) {
            dropGuardedWrite(pending as PendingGattWrite.Characteristic)
            return
        }
        // MTU entries count as accepted only while they still target the live GATT and epoch and
        // the platform takes the request.
        val accepted = when (pending) {
            is PendingGattWrite.Characteristic -> guardedResult == GuardedGattWriteResult.SUBMITTED ||
                (guardedResult == null && rawWriteImmediate(pending.bytes, suppressLog = recovering, isOta = false))
            is PendingGattWrite.Descriptor -> rawDescriptorWriteImmediate(pending, suppressLog = recovering)
            is PendingGattWrite.Mtu -> pending.gatt === gatt &&
                pending.epoch == currentSessionEpoch() &&
                requestMtu(pending.requestedMtu)
        }
        if (accepted) {
            if (recovering) Log.w("BleClient", "GATT 写恢复: 被拒 ${pumpFailStreakCount} 次/" +
                (android.os.SystemClock.elapsedRealtime() - pumpFailStreakStartMs) +
                "ms 后重新受理: ${describeGattWrite(pending)}")
            // Success ends both the refusal streak and any wedge count.
            resetPumpFailureTracking()
            // A fresh acceptance clears the timeout marker, so wedge detection starts over after
            // this write.
            writeAckTimedOutSinceLastSettle = false
            writeQueue.removeFirst()
            writeInFlight = true
            inFlightWrite = pending
            scheduleWriteAckTimeout()
            // 卡状态查询的 onSubmitted 已在真正提交时调用
            if (pending is PendingGattWrite.Characteristic && !isCardStatus) {
                pending.onSubmitted?.invoke()
            }
        } else {
            // A refused MTU request is not retried. It fails with (0, false), and the next entry
            // is tried immediately.
            if (pending is PendingGattWrite.Mtu) {
                writeQueue.removeFirst()
                pending.onCompleted(0, false)
                pumpWriteQueue()
                return
            }
            val rejectedAt = SystemClock.elapsedRealtime()
            val streak = pumpFailStreakCount
            if (streak == 0) {
                pumpFailStreakStartMs = rejectedAt
            }
            pumpFailStreakCount = streak + 1
            // The wedge test applies only when the write characteristic exists, so refusals caused
            // by missing services are not counted.
            val writeReady = gatt?.getService(gattProfile.service)
                ?.getCharacteristic(gattProfile.write) != null
            // 写特征在手且出现过写回调超时：持续被拒视为写管道楔死
            if (writeReady && writeAckTimedOutSinceLastSettle) {
                val wedgeCount = wedgeRejectCount
                if (wedgeCount == 0) {
                    wedgeRejectStartMs = rejectedAt
                }
                val rejects = wedgeCount + 1
                wedgeRejectCount = rejects
                val wedgedFor = rejectedAt - wedgeRejectStartMs
                // Example: rejects starting at t=10 000 ms and retried about every 30 ms pass 50
                // after roughly 1.5 s, so the disconnect comes at the first refusal at or after
                // t=14 000.
                if (wedgedFor >= writeWedgeThresholdMs && rejects >= writeWedgeMinRejectCount) {
                    Log.e("BleClient",
                        "🧱 GATT 写楔死: 回调超时后连续被拒 $rejects 次/${wedgedFor}ms(busy 锁无法自释放),主动断连触发自愈重连")
                    // Reset before the error is posted so it carries the new epoch. Taps then
                    // learn the reason through their dispatchers.
                    disconnect()
                    postTerminalError("GATT 写楔死,已主动断连自愈")
                    dispatchRecordingTap { it.onDisconnectedWithReason("GATT 写楔死,主动断连自愈") }
                    dispatchFileTransferTap { it.onDisconnectedWithReason("GATT 写楔死,主动断连自愈") }
                    return
                }
            }
            // 被拒日志每秒最多一条
            if (rejectedAt - lastPumpFailLogMs >= 1000L) {
                lastPumpFailLogMs = rejectedAt
                Log.w("BleClient", "GATT 写持续被拒 ${rejectedAt - pumpFailStreakStartMs}ms(累计 $pumpFailStreakCount 次," +
                    "就绪=$writeReady,超时指纹=$writeAckTimedOutSinceLastSettle)")
            }
            // 被拒的写留在队头，间隔 writePumpRetryGapMs 后重试
            if (!writePumpRetryScheduled) {
                writePumpRetryScheduled = true
                main.postDelayed({ writePumpRetryScheduled = false; pumpWriteQueue() }, writePumpRetryGapMs)
            }
        }
    }

    /** guard 放行后的实际提交；有 platformWrite 时交给它包裹执行 */
    private fun submitCharacteristicWrite(
        pending: PendingGattWrite.Characteristic,
        suppressLog: Boolean,
        isCardStatus: Boolean
    ): Boolean {
        // The submit lambda carries onSubmitted into rawWriteImmediate only for status queries, so
        // it runs under the status lock once the platform accepts.
        val submit = {
            rawWriteImmediate(
                pending.bytes,
                suppressLog = suppressLog,
                isOta = false,
                onCardStatusSubmitted = if (isCardStatus) pending.onSubmitted else null
            )
        }
        // When platformWrite is present it decides how and where submit runs, and its result
        // stands for acceptance.
        return pending.platformWrite?.invoke(submit) ?: submit()
    }

    /** 丢弃队头写：通知调用方被拒并继续下一笔 */
    private fun dropGuardedWrite(head: PendingGattWrite.Characteristic) {
        // The entry is removed before the callbacks run, so a callback that enqueues sees a
        // consistent queue.
        writeQueue.removeFirst()
        resetPumpFailureTracking()
        // onRejected runs before onSettled, and the pump then moves to the next entry.
        head.onRejected?.invoke()
        head.onSettled?.invoke()
        pumpWriteQueue()
    }

    private fun resetPumpFailureTracking() {
        pumpFailStreakStartMs = 0L
        pumpFailStreakCount = 0
        wedgeRejectStartMs = 0L
        wedgeRejectCount = 0
    }

    // 写完成回调超时：MTU 请求超时结束本轮连接，其他写按失败结算并放行下一笔
    private fun scheduleWriteAckTimeout() {
        // Only one ack timer is pending at a time. It is cancelled when the write settles or the
        // queue is flushed.
        cancelWriteAckTimeout()
        writeAckTimeoutRunnable = Runnable {
            val currentMtu = inFlightWrite as? PendingGattWrite.Mtu
            if (currentMtu != null) {
                cancelWriteAckTimeout()
                inFlightWrite = null
                Log.w("BleClient", "握手 MTU 回调超时，结束本轮连接")
                // The caller is notified and the link dropped only if the MTU request still
                // belongs to the live GATT and epoch. In every case the in-flight marks are
                // cleared, and no pump happens here.
                if (currentMtu.gatt === gatt && currentMtu.epoch == currentSessionEpoch()) {
                    currentMtu.onCompleted(0, false)
                    if (currentMtu.gatt === gatt) disconnect()
                }
                writeInFlight = false
                return@Runnable
            }
            Log.w("BleClient", "⏱ 写完成回调超时(${writeAckTimeoutMs}ms),放行下一笔写")
            // Marks the pipeline as suspect, which turns later refusals into wedge-counting
            // rejects until the next accepted write.
            writeAckTimedOutSinceLastSettle = true
            // An ordinary write that times out is settled as failed, which also releases the
            // queue.
            onWriteSettled(false)
        }.also { main.postDelayed(it, writeAckTimeoutMs) }
    }

    private fun cancelWriteAckTimeout() {
        writeAckTimeoutRunnable?.let { main.removeCallbacks(it) }
        writeAckTimeoutRunnable = null
    }

    /** 写结果已出：释放写队列。成功/失败都放行下一笔，避免单次失败卡死后续发送 */
    internal fun onWriteSettled(success: Boolean, gattStatus: Int? = null) {
        // Clears the in-flight state before any callback runs, so a callback that enqueues can be
        // pumped straight away.
        cancelWriteAckTimeout()
        writeInFlight = false
        val finishedWrite = inFlightWrite
        inFlightWrite = null
        try {
            // Descriptor entries get the success flag. MTU entries get negotiatedMtu (0 if unset)
            // only while still current.
            if (finishedWrite is PendingGattWrite.Descriptor) finishedWrite.onCompleted(success)
            if (finishedWrite is PendingGattWrite.Mtu &&
                finishedWrite.gatt === gatt &&
                finishedWrite.epoch == currentSessionEpoch()
            ) {
                finishedWrite.onCompleted(negotiatedMtu ?: 0, success)
            }
            (finishedWrite as? PendingGattWrite.Characteristic)
                ?.onAcknowledged
                ?.invoke(success, gattStatus)
            // onSettled is non-null only for characteristic entries.
            finishedWrite?.onSettled?.invoke()
        } catch (e: Throwable) {
            Log.e("BleClient", "写结算回调异常: ${e.message}")
        }
        // Success and failure both release the next entry.
        pumpWriteQueue()
    }

    /** 清空待写与飞行中的写并通知调用方 */
    internal fun flushWriteQueue() {
        // 绑定发起时的纪元：执行时纪元已变化则跳过
        val flushEpoch = currentSessionEpoch()
        // Runs on the main thread like every other queue mutation.
        main.post {
            // A flush queued before a newer reset is skipped, leaving that newer session's state
            // to its own flush.
            if (flushEpoch != currentSessionEpoch()) return@post
            val inFlight = inFlightWrite
            // State is cleared before any callback runs, so callbacks that enqueue start from an
            // empty queue.
            inFlightWrite = null
            val pending = writeQueue.toList()
            writeQueue.clear()
            writeInFlight = false
            cancelWriteAckTimeout()
            resetPumpFailureTracking()
            writeAckTimedOutSinceLastSettle = false
            try {
                if (inFlight is PendingGattWrite.Descriptor) inFlight.onCompleted(false)
                // MTU completions fire only for requests still tied to the live GATT and epoch.
                // After a reset gatt is null, so they stay silent.
                if (inFlight is PendingGattWrite.Mtu && inFlight.gatt === gatt &&
                    inFlight.epoch == currentSessionEpoch()
                ) inFlight.onCompleted(0, false)
                inFlight?.onSettled?.invoke()
            } catch (e: Throwable) {
                Log.e("BleClient", "flush 写结算回调异常: ${e.message}")
            }
            // Every queued entry fails through its callbacks: descriptors get false,
            // characteristic writes get onRejected then onSettled. Exceptions are caught per entry
            // so one failure does not skip the rest.
            for (value in pending) {
                try {
                    if (value is PendingGattWrite.Descriptor) value.onCompleted(false)
                    if (value is PendingGattWrite.Characteristic) value.onRejected?.invoke()
                    if (value is PendingGattWrite.Mtu && value.gatt === gatt &&
                        value.epoch == currentSessionEpoch()
                    ) value.onCompleted(0, false)
                    value.onSettled?.invoke()
                } catch (e: Throwable) {
                    Log.e("BleClient", "flush 写结算回调异常: ${e.message}")
                }
            }
        }
    }

    /**
     * One-line description of a queue entry. Characteristic payloads go through the log sanitizer.
     */
    private fun describeGattWrite(pending: PendingGattWrite): String = when (pending) {
        is PendingGattWrite.Characteristic -> BleProtocolLogSanitizer.sanitize(pending.bytes).text
        is PendingGattWrite.Descriptor -> "CCCD ${pending.characteristicUuid}"
        is PendingGattWrite.Mtu -> "MTU ${pending.requestedMtu}"
    }

    /**
     * Writes a queued CCCD value on the current profile's service. A missing service,
     * characteristic or descriptor returns false, which the pump treats like a busy refusal.
     */
    private fun rawDescriptorWriteImmediate(
        pending: PendingGattWrite.Descriptor,
        suppressLog: Boolean
    ): Boolean {
        val g = gatt ?: return false
        val svc = g.getService(gattProfile.service) ?: return false
        val characteristic = svc.getCharacteristic(pending.characteristicUuid) ?: return false
        val descriptor = characteristic.getDescriptor(
            java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        ) ?: return false
        descriptor.value = pending.value
        val success = g.writeDescriptor(descriptor)
        if (!suppressLog) {
            Log.d(
                "BleClient",
                "CCCD 写入请求结果: $success (特征: ${pending.characteristicUuid})"
            )
        }
        return success
    }

    /**
     * Writes one command to the profile's write characteristic. For status queries,
     * battery/firmware queries and tracked recording commands, the platform call is wrapped so the
     * record and the write happen together. Returns whether the platform accepted.
     */
    private fun rawWriteImmediate(
        bytes: ByteArray,
        suppressLog: Boolean,
        isOta: Boolean,
        withoutResponse: Boolean = false,
        onCardStatusSubmitted: (() -> Unit)? = null
    ): Boolean {
        // 错误日志只在非 OTA 的静默重试中压制
        val quiet = suppressLog && !isOta
        // The logs below are silenced only for non-OTA retries. OTA frames set suppressLog but
        // still report errors.
        val g = gatt ?: run {
            if (!quiet) Log.e("BleClient", "❌ 发送指令失败: GATT为空")
            return false
        }
        val svc = g.getService(gattProfile.service) ?: run {
            if (!quiet) Log.e("BleClient", "❌ 发送指令失败: 未找到主服务")
            return false
        }
        val characteristic = svc.getCharacteristic(gattProfile.write)
        if (characteristic == null) {
            if (!quiet) Log.e("BleClient", "❌ 发送指令失败: 未找到写入特征")
            return false
        }
        // 蓝牙特征属性检查 → 指令写入准备
        val neededProp = if (withoutResponse) BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            else BluetoothGattCharacteristic.PROPERTY_WRITE
        // The required property depends on the write type. A characteristic without it fails
        // before any bytes are set.
        if ((characteristic.properties and neededProp) == 0) {
            if (!quiet) Log.e("BleClient", "❌ 发送指令失败: 特征不支持写入")
            return false
        }
        characteristic.writeType = if (withoutResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = bytes
        // Battery/firmware tracking applies only to non-OTA writes on the HERA_CLIP profile.
        val kind = if (isOta) null else cardInfoKind(bytes)?.takeIf {
            gattProfile == BleConstants.HERA_CLIP_GATT_PROFILE
        }
        if (!suppressLog) {
            val frame = BleProtocolLogSanitizer.sanitize(bytes)
            Log.d("BleClient", "📤 发送指令: ${frame.text} (${bytes.size}字节)")
            frame.hex?.let { Log.d("BleClient", "📤 发送指令(HEX): $it") }
            Log.i("BLE_COMMUNICATION", "📤 发送指令: ${frame.text} (${bytes.size}字节)")
        }
        val ok = if (kind != null) {
            // cardInfoQueries.write receives the epoch, the query kind and the proof flag, and it
            // wraps the platform call.
            cardInfoQueries.write(currentSessionEpoch(), kind, cardInfoProofDispatch) {
                g.writeCharacteristic(characteristic)
            }
        } else if (!isOta && bytes.contentEquals(cardStatusCommand)) {
            // 同一纪元内只允许一条未回复的卡状态查询
            synchronized(cardStatusLock) {
                // An outstanding query in this epoch makes rawWriteImmediate itself return false,
                // since the inline synchronized block lets the return leave the function.
                if (pendingCardStatus?.epoch == currentSessionEpoch()) return false
                val serial = cardStatusSubmissionSerial + 1
                // The request is recorded before the write so a reply matched under this same lock
                // cannot arrive first. Example: serial 7 becomes 8 only if the platform accepts.
                pendingCardStatus = CardStatusRequest(
                    currentSessionEpoch(), serial,
                    android.os.SystemClock.elapsedRealtime()
                )
                var accepted = false
                try {
                    accepted = g.writeCharacteristic(characteristic)
                    if (accepted) {
                        cardStatusSubmissionSerial = serial
                        onCardStatusSubmitted?.invoke()
                    }
                } finally {
                    // Any failure, including an exception from the platform call, rolls the
                    // request back so the next query is not blocked.
                    if (!accepted) pendingCardStatus = null
                }
                accepted
            }
        } else if (!isOta && gattProfile == BleConstants.HERA_CLIP_GATT_PROFILE &&
            CardRecordingPreemptionReceipt.isTrackedCommand(bytes)
        ) {
            // 提交与回执记录在同一把锁内完成
            synchronized(cardRecordingPreemptionReceipt) {
                // Submission and receipt recording share the receipt's lock, so a check of the
                // receipt cannot see the write without its record.
                g.writeCharacteristic(characteristic).also { accepted ->
                    if (accepted) {
                        cardRecordingPreemptionReceipt.onCommandSubmitted(
                            currentSessionEpoch(), bytes
                        )
                    }
                }
            }
        } else g.writeCharacteristic(characteristic)
        // Refusal returns before the heartbeat refresh, so only accepted writes count as activity.
        if (!ok) {
            if (!quiet) Log.e("BleClient", "❌ 指令发送请求失败(g.writeCharacteristic=false): GATT 忙/permit 未拿到/特征未就绪")
            return ok
        }
        // 只有非 OTA 写刷新心跳并通知观察者
        if (!isOta) {
            // Non-OTA writes refresh the heartbeat and are reported to the wire observer. Observer
            // exceptions are swallowed by runCatching.
            updateHeartbeat()
            BleWireObserver.current?.runCatching { onCommandWritten(bytes) }
        }
        if (!suppressLog) Log.d("BleClient", "✅ 指令发送请求成功")
        return ok
    }

    // ── 音频订阅管理 ──

    /** 重新订阅音频通知 */
    fun reSubscribeAudioNotify(): Boolean {
        // Marks audio as wanted again and restarts the CCCD attempts at attempt 1.
        Log.d("BleClient", "重新订阅音频特征通知")
        audioNotifyDesired = true
        return enableAudioNotifyWithRetry()
    }

    /** 取消订阅音频通知 */
    fun disableAudioNotify(): Boolean {
        // Readiness is cleared at once, before the CCCD write completes. The result reflects only
        // local notification disabling.
        Log.d("BleClient", "取消订阅音频特征通知")
        audioNotifyDesired = false
        audioNotifyReady = false
        return disableNotify(gattProfile.audioNotify)
    }
    
    // CCCD 写入排进写队列，结果经 onCompleted 回调；返回 true 只表示已排队
    internal fun enableNotify(characteristic: java.util.UUID, onCompleted: (Boolean) -> Unit): Boolean {
        if (otaToken != null) {
            Log.w("BleClient", "⛔ OTA 进行中，拦截 CCCD 订阅写: $characteristic")
            onCompleted(false)
            return false
        }
        val g = gatt ?: run {
            Log.e("BleClient", "GATT为空，无法订阅特征: $characteristic")
            onCompleted(false)
            return false
        }
        
        val svc = g.getService(gattProfile.service)
        if (svc == null) {
            Log.e("BleClient", "未找到主服务，无法订阅特征: $characteristic")
            onCompleted(false)
            return false
        }
        
        val char = svc.getCharacteristic(characteristic)
        if (char == null) {
            Log.e("BleClient", "未找到特征: $characteristic")
            onCompleted(false)
            return false
        }
        
        Log.d("BleClient", "开始订阅特征: $characteristic")
        
        // 检查特征属性
        val properties = char.properties
        // Characteristics without the notify property are refused before any local change.
        if ((properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            Log.w("BleClient", "特征不支持通知: $characteristic")
            onCompleted(false)
            return false
        }
        
        // Local notification routing is switched on before the CCCD write is queued.
        val localNotifyOk = g.setCharacteristicNotification(char, true)
        Log.d("BleClient", "设置特征通知结果: $localNotifyOk")
        if (!localNotifyOk) {
            Log.w("BleClient", "设置特征通知失败: $characteristic")
            onCompleted(false)
            return false
        }
        
        // 启用设备端通知
        val descriptor = char.getDescriptor(
            java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        )
        if (descriptor != null) {
            Log.d("BleClient", "找到特征描述符: $characteristic")
            
            // The epoch captured here filters both the queuing post and the completion callback.
            val epoch = currentSessionEpoch()
            main.post {
                // A reset before the post runs drops the request without calling onCompleted.
                if (!acceptsGatt(g, epoch)) return@post
                enqueueAndPump(
                    PendingGattWrite.Descriptor(
                        characteristicUuid = characteristic,
                        value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                        onCompleted = { success ->
                            if (acceptsGatt(g, epoch)) onCompleted(success)
                        }
                    )
                )
            }
            return true
        } else {
            Log.e("BleClient", "未找到特征描述符，无法启用设备端通知: $characteristic")
            onCompleted(false)
            return false
        }
    }
    
    // 订阅音频通知；失败且仍希望订阅时 300ms 后重试，最多 3 次
    internal fun enableAudioNotifyWithRetry(attempt: Int = 1): Boolean {
        val g = gatt ?: return false
        val epoch = currentSessionEpoch()
        return enableNotify(gattProfile.audioNotify) { success ->
            if (!acceptsGatt(g, epoch)) return@enableNotify
            // Ready only if the write succeeded and audio is still wanted, so a disable issued
            // during the attempt wins.
            audioNotifyReady = success && audioNotifyDesired
            Log.d("BleClient", "AUDIO CCCD 订阅完成: success=$success, attempt=$attempt")
            // Example: attempts 1 and 2 fail and schedule 2 and 3. When attempt 3 fails, attempt <
            // 3 is false and retries stop.
            if (!audioNotifyReady && audioNotifyDesired && connected && attempt < 3) {
                main.postDelayed({
                    // The retry checks the session again when it fires.
                    if (acceptsGatt(g, epoch)) enableAudioNotifyWithRetry(attempt + 1)
                }, 300L)
            }
        }
    }
    
    /** 取消订阅特征通知：先关本地通知，再排队写 CCCD 关闭值 */
    private fun disableNotify(characteristic: java.util.UUID): Boolean {
        // Refused outright during OTA. It returns false without touching local routing.
        if (otaToken != null) {
            Log.w("BleClient", "⛔ OTA 进行中，拦截 CCCD 取消订阅写: $characteristic")
            return false
        }
        val g = gatt ?: run {
            Log.e("BleClient", "GATT为空，无法取消订阅特征: $characteristic")
            return false
        }
        
        val svc = g.getService(gattProfile.service)
        if (svc == null) {
            Log.e("BleClient", "未找到主服务，无法取消订阅特征: $characteristic")
            return false
        }
        
        val char = svc.getCharacteristic(characteristic)
        if (char == null) {
            Log.e("BleClient", "未找到特征: $characteristic")
            return false
        }
        
        Log.d("BleClient", "开始取消订阅特征: $characteristic")

        // Local routing is turned off even if the CCCD write below cannot be queued.
        val localDisableOk = g.setCharacteristicNotification(char, false)
        Log.d("BleClient", "关闭特征通知结果: $localDisableOk (特征: $characteristic)")

        val descriptor = char.getDescriptor(java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        if (descriptor != null) {
            val epoch = currentSessionEpoch()
            // The CCCD disable value is queued. Its completion is only logged, and a reset before
            // the post drops it.
            main.post {
                if (!acceptsGatt(g, epoch)) return@post
                enqueueAndPump(
                    PendingGattWrite.Descriptor(
                        characteristicUuid = characteristic,
                        value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE,
                        onCompleted = { success ->
                            Log.d("BleClient", "CCCD 取消订阅完成: success=$success (特征: $characteristic)")
                        }
                    )
                )
            }
        } else {
            Log.w("BleClient", "未找到特征描述符: $characteristic，无法写 CCCD 关闭值")
        }
        // The result is the local routing change, not the outcome of the device-side CCCD write.
        return localDisableOk
    }

    internal fun isStaleGattCallback(
        candidate: BluetoothGatt,
        from: String,
        allowClosing: Boolean = false
    ): Boolean {
        // Returns true for callbacks from any GATT other than the live one, or the one just closed
        // when allowClosing is set, under the current epoch.
        if (acceptsGatt(candidate, currentSessionEpoch(), allowClosing)) return false
        Log.w("BleClient", "⏹ 丢弃旧会话回调($from): epoch=$sessionEpoch " +
            "旧=${System.identityHashCode(candidate)} 当前=${System.identityHashCode(gatt)}")
        // 旧会话的 GATT 只关闭一次
        if (orphanClosedGatts.add(candidate)) {
            try {
                candidate.disconnect()
                candidate.close()
                gattClosedCount++
            } catch (e: Exception) {
                Log.w("BleClient", "关闭孤儿 GATT 出错: ${e.message}")
            }
        }
        return true
    }

    // 已关闭的 GATT 实例；弱引用，不阻止回收
    private val orphanClosedGatts =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<BluetoothGatt, Boolean>()))
    /**
     * Single callback object passed to every connectGatt call. It gets this client, through which
     * it reaches the epoch checks above.
     */
    private val callback = BleClientCallback(this)

    /**
     * Queue entry kinds. Only characteristic writes carry onSettled, which the settle and flush
     * paths invoke after the kind-specific callback.
     */
    internal sealed class PendingGattWrite {
        abstract val onSettled: (() -> Unit)?

        class Characteristic(
            val bytes: ByteArray,
            override val onSettled: (() -> Unit)?,
            val guard: (() -> Boolean)? = null,
            val onRejected: (() -> Unit)? = null,
            val onSubmitted: (() -> Unit)? = null,
            val retryIfBusy: Boolean = false,
            val onAcknowledged: ((Boolean, Int?) -> Unit)? = null,
            val beforePlatformWrite: (() -> Boolean)? = null,
            val platformWrite: ((() -> Boolean) -> Boolean)? = null
        ) : PendingGattWrite()

        // CCCD write for a characteristic on the current profile's service. onCompleted gets the
        // settled result, or false when flushed.
        class Descriptor(
            val characteristicUuid: UUID,
            val value: ByteArray,
            val onCompleted: (Boolean) -> Unit
        ) : PendingGattWrite() {
            override val onSettled: (() -> Unit)? = null
        }

        // MTU request bound to the GATT and epoch that queued it. Completion is reported only
        // while both are still current.
        class Mtu(
            val requestedMtu: Int,
            val gatt: BluetoothGatt,
            val epoch: Long,
            val onCompleted: (Int, Boolean) -> Unit
        ) : PendingGattWrite() {
            override val onSettled: (() -> Unit)? = null
        }
    }
}
