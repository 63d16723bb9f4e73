/*
 * Runs device firmware updates through one process-wide controller that allows a single attempt at
 * a time and publishes its progress through state. start checks the link and the image, records
 * the owner and the baseline version, and launches a runner on the controller's scope. runOta
 * drives the framed transfer: BLE callbacks reach the sigs channel through tap, and the state
 * machine steps through MTU, prepare, frames, OVER and afterBurn. runActionsOta sends a Card Pro
 * image over GATT using ActionsReplies channels and keeps a recovery record in shared preferences,
 * which recoverPendingCardPro later uses to judge an interrupted update. The fields target,
 * otaBaseline and owner are set by start or recoverPendingCardPro before the runners read them;
 * adapter and sequence are set inside runOta.
 */
package com.bravavio.aiows.android.box.ota

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.annotation.StringRes
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.common.network.bean.FirmwareLatest
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 设备固件 OTA 的进程级控制器：一次只跑一个升级尝试（attempt），状态经 [state] 发布给升级页、
 * 首页进度和前台服务。分帧传输（Hera Clip / MR20）走 [runOta]，Card Pro 走 Actions GATT 服务
 * （[runActionsOta]）。
 */
class OtaController private constructor(context: Context) {

    /** 文案的种类：进度提示、错误，或没有文案。 */
    enum class MessageKind { NONE, PROGRESS, ERROR }

    /**
     * Snapshot published on state. start and dismiss replace it with a fresh value, so frame
     * counters never carry over between attempts. runOta sets sentFrames and totalFrames, and
     * messageKind tells listeners whether message is progress text or an error.
     */
    data class UiState(
        val phase: OtaStateMachine.Phase = OtaStateMachine.Phase.IDLE,
        val component: String = "",
        val message: String = "",
        val messageKind: MessageKind = MessageKind.NONE,
        val sentFrames: Int = 0,
        val totalFrames: Int = 0,
        val acknowledgedBytes: Int = 0,
        val totalBytes: Int = 0,
    )

    /** 一次升级尝试的归属：通知与升级页按 id 找回它，并只对它的会话展示。 */
    data class AttemptOwner(val id: String, val session: DeviceSession)

    /** OTA 期间从 BLE tap 收到的信号。 */
    sealed interface Sig {
        /**
         * Built by the current adapter from a command notification that was not a resend request.
         */
        data class Mcu(val msg: McuMessage) : Sig
        data class Write(val ok: Boolean) : Sig
        /**
         * Frame index the device asked to receive again, as returned by adapter.parseResend.
         */
        data class Resend(val index: Int) : Sig
        /**
         * runOta skips every other signal until one of these arrives, and uses mtu only when
         * success is true.
         */
        data class Mtu(val mtu: Int, val success: Boolean) : Sig
        /**
         * Ends each await loop in this class with a disconnect result.
         */
        data class Disconnected(val reason: String) : Sig
        /**
         * The await loops in this class skip it through their else branches.
         */
        data class Error(val message: String) : Sig
    }

    /** Actions OTA 的 GATT 回调，按种类分到各自的通道。 */
    internal class ActionsReplies : BleClient.ActionsOtaListener {
        /**
         * All four channels are unlimited, so trySend from a GATT callback succeeds unless the
         * channel is closed.
         */
        val subscription = Channel<Boolean>(Channel.UNLIMITED)
        val notifications = Channel<ByteArray>(Channel.UNLIMITED)
        val writes = Channel<Boolean>(Channel.UNLIMITED)
        val revisions = Channel<String>(Channel.UNLIMITED)

        override fun subscribed(ok: Boolean) {
            // ActionsSubscriptionReceive takes this value; runActionsOta goes on only when it is
            // true.
            subscription.trySend(ok)
        }

        override fun notification(bytes: ByteArray) {
            // Notification bytes are queued here for the transfer logic to read.
            notifications.trySend(bytes)
        }

        override fun written(ok: Boolean) {
            // runActionsOtaSend waits up to five seconds for a true value here after each frame.
            writes.trySend(ok)
        }

        override fun revision(value: String?) {
            // A null revision becomes an empty string; readActionsRevisionOnLink then treats a
            // blank value as no revision.
            revisions.trySend(value.orEmpty())
        }
    }

    /**
     * Holds the application context, so the process-wide instance does not keep an activity alive.
     */
    internal val appContext: Context = context.applicationContext
    /**
     * Lazy, so the device manager is fetched only on first use.
     */
    internal val bleDeviceManager: BleDeviceManager by lazy { BleDeviceManager.getInstance(appContext) }

    /**
     * Because of the SupervisorJob, a failing attempt does not cancel the scope, and later
     * attempts can still be launched; launched attempts run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Written by emit, step, start, dismiss and the frame sender's progress callback; state
     * exposes it read-only.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Carries every tap callback to whichever await loop is running. start drains it before each
     * attempt, so replies left from an earlier attempt are not read as new ones.
     */
    internal val sigs = Channel<Sig>(Channel.UNLIMITED)
    /**
     * Set by start or recoverPendingCardPro; step, runOta, afterBurn and verify read it, so using
     * them before either has run throws UninitializedPropertyAccessException.
     */
    internal lateinit var target: OtaTarget

    /** 升级前的版本；校验与 Card Pro 恢复记录都以它为基线。 */
    internal var otaBaseline: String = ""

    /** 本进程的标识：恢复记录据此判断是否已换了进程。 */
    internal val actionsProcess: String = UUID.randomUUID().toString()
    /**
     * Holds one encoded CardProActionsRecovery per device under recoveryKey. The writes use
     * commit, so a record is on disk before the frame that may apply the update is sent.
     */
    internal val actionsRecovery: SharedPreferences =
        appContext.getSharedPreferences(RECOVERY_PREFS, Context.MODE_PRIVATE)

    /**
     * The running attempt; isRunning and dismiss work through it.
     */
    private var job: Job? = null
    /**
     * Identifies the current attempt for notifications and the upgrade page; dismiss clears it.
     */
    private var owner: AttemptOwner? = null
    /**
     * Chosen in runOta; tap and pollPreBurnFailure do nothing while it is null.
     */
    private var adapter: OtaDeviceAdapter? = null
    /**
     * Only set when the adapter uses the sequenced protocol; acceptResend treats null as an
     * invalid resend.
     */
    private var sequence: Mr20OtaSequence? = null

    /**
     * False when no job was launched, and also after the job completes or is cancelled.
     */
    val isRunning: Boolean get() = job?.isActive == true

    /**
     * Installed with setOtaTap during runOta and verify. It forwards callbacks into sigs; the
     * plain connection callbacks are ignored, and a disconnect arrives through
     * onDisconnectedWithReason.
     */
    private val tap = object : BleClient.Listener {
        override fun onConnected(gatt: BluetoothGatt) = Unit
        override fun onServicesReady() = Unit
        override fun onAudioNotify(payload: ByteArray) = Unit
        override fun onDisconnected() = Unit

        override fun onCommandNotify(payload: ByteArray) {
            // The payload is decoded as UTF-8 text before the adapter reads it.
            val text = String(payload, Charsets.UTF_8)
            // Notifications that arrive before runOta picks an adapter are dropped.
            val current = adapter ?: return
            // The resend form is checked first, so an index request is never passed to the general
            // MCU parser.
            val resend = current.parseResend(text)
            sigs.trySend(if (resend != null) Sig.Resend(resend) else Sig.Mcu(current.parse(text)))
        }

        override fun onWriteComplete(success: Boolean) {
            sigs.trySend(Sig.Write(success))
        }

        override fun onDisconnectedWithReason(reason: String) {
            sigs.trySend(Sig.Disconnected(reason))
        }

        override fun onError(error: String) {
            sigs.trySend(Sig.Error(error))
        }

        override fun onMtuChanged(mtu: Int, success: Boolean) {
            sigs.trySend(Sig.Mtu(mtu, success))
        }
    }

    /**
     * Formats a string resource with the application context, so it works without an activity.
     */
    internal fun text(@StringRes res: Int, vararg args: Any): String = appContext.getString(res, *args)

    internal fun emit(
        phase: OtaStateMachine.Phase,
        message: String = "",
        kind: MessageKind = if (message.isBlank()) MessageKind.NONE else MessageKind.PROGRESS,
    ) {
        // copy keeps the component and the frame counters, and changes only the phase and the
        // text.
        _state.value = _state.value.copy(phase = phase, message = message, messageKind = kind)
    }

    /** 按状态机走一步，并给新阶段配上文案。 */
    private fun step(event: OtaStateMachine.Event): OtaStateMachine.Phase {
        // The next phase is computed from the published phase, so any direct emit before this call
        // changes where the transition starts.
        val next = OtaStateMachine.next(_state.value.phase, event)
        OtaTelemetry.event("step", "event" to event, "phase" to next)
        // Failure phases get the generic error text, UPGRADING gets the target's burning text, and
        // REBOOT_WAIT and VERIFYING share the verifying text. All other phases clear the message.
        when (next) {
            OtaStateMachine.Phase.FAILED_PRE_BURN,
            OtaStateMachine.Phase.FAILED_POST_BURN,
            OtaStateMachine.Phase.UNKNOWN,
            -> emit(next, text(R.string.wifi_ota_failed), MessageKind.ERROR)
            OtaStateMachine.Phase.UPGRADING -> emit(next, text(target.burningMessageRes))
            OtaStateMachine.Phase.REBOOT_WAIT,
            OtaStateMachine.Phase.VERIFYING,
            -> emit(next, text(R.string.wifi_ota_verifying))
            OtaStateMachine.Phase.PREPARING -> emit(next, text(R.string.wifi_ota_preflight_checking))
            else -> emit(next)
        }
        return next
    }

    /**
     * Returns null when the id belongs to an earlier attempt that start or recoverPendingCardPro
     * has since replaced.
     */
    fun ownerForNotification(id: String): AttemptOwner? = owner?.takeIf { it.id == id }

    fun notificationOwner(): AttemptOwner? = owner

    /**
     * True only when a stored record for this device decodes; an undecodable record counts as
     * none.
     */
    fun hasPendingCardProUpdate(session: DeviceSession): Boolean =
        actionsRecovery.getString(recoveryKey(session.ref), null)?.let(CardProActionsRecovery::decode) != null

    /**
     * Starts one attempt. A non-null return is the error message and nothing was started.
     */
    internal suspend fun start(
        target: OtaTarget,
        firmware: ByteArray,
        version: String,
        source: FirmwareReleaseContext?,
        latest: FirmwareLatest?,
    ): String? {
        // Each early return gives a message and leaves state, owner and job untouched.
        if (isRunning) return text(R.string.wifi_ota_in_progress)
        val session = bleDeviceManager.currentDeviceControlSession() ?: return text(R.string.firmware_need_connect)
        // A release context taken from a different session is refused, as if no device were
        // connected.
        if (source != null && source.session != session) return text(R.string.firmware_need_connect)
        val ble = bleDeviceManager.bleClient?.takeIf { it.isConnected() } ?: return text(R.string.firmware_need_connect)
        // Card Pro needs the sha256 from the release. The hex text is read two characters at a
        // time, so "0aff" becomes the bytes 0x0a and 0xff; bad hex or a failed verify gives the
        // generic failure text.
        val actionsImage = if (target.otaProfile == OtaTargets.PROFILE_CARD_PRO_ACTIONS) {
            val sha256 = latest?.sha256 ?: return text(R.string.ota_unsupported_profile)
            runCatching {
                CardProActionsOta.Image.verify(
                    firmware,
                    sha256.chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
                    version,
                )
            }.getOrNull() ?: return text(R.string.wifi_ota_failed)
        } else {
            // Every other profile needs a framed-transfer adapter for the device type.
            if (OtaDeviceAdapter.forDevice(session.ref.type) == null) return text(R.string.ota_unsupported_profile)
            null
        }
        // Shared fields are written only after every check has passed.
        this.target = target
        otaBaseline = source?.version(target.component).orEmpty()
        owner = AttemptOwner(UUID.randomUUID().toString(), session)
        // Empties sigs of leftover callbacks without suspending.
        while (sigs.tryReceive().isSuccess) Unit
        // The phase falls back to IDLE, the default, while the preflight text is shown.
        _state.value = UiState(
            component = target.component,
            message = text(R.string.wifi_ota_preflight_checking),
            messageKind = MessageKind.PROGRESS,
        )
        OtaTelemetry.event(
            "start",
            "component" to target.component,
            "profile" to target.otaProfile,
            "size" to firmware.size,
            "target" to version,
        )
        // The runner receives the checked Actions image, which is null for framed profiles.
        job = scope.launch {
            OtaStartRunner(
                actionsImage = actionsImage,
                controller = this@OtaController,
                ble = ble,
                session = session,
                firmware = firmware,
                targetVersion = version,
                requestHighPriority = true,
                release = latest,
                debugProbe = false,
                source = source,
                debugAllowSameVersionReflash = false,
            ).start()
        }
        // null means the attempt was launched.
        return null
    }

    /** Acknowledges a post-burn hold: the attempt is dropped and the state goes back to idle. */
    fun dismiss() {
        // Cancelling the job runs the finally blocks of runOta or runActionsOta, which end the OTA
        // session on the link; state goes back to the default IDLE value.
        job?.cancel()
        job = null
        owner = null
        _state.value = UiState()
    }

    /**
     * Verifies an unconfirmed Card Pro update by reading the revision on the current link. Returns
     * false when there is nothing to verify or no link.
     */
    fun recoverPendingCardPro(): Boolean {
        // Refuses while an attempt runs, and returns false when there is no session, no decodable
        // record, or no connected link.
        if (isRunning) return false
        val session = bleDeviceManager.currentDeviceControlSession() ?: return false
        val key = recoveryKey(session.ref)
        val record = actionsRecovery.getString(key, null)?.let(CardProActionsRecovery::decode) ?: return false
        val ble = bleDeviceManager.bleClient?.takeIf { it.isConnected() } ?: return false
        // No start call happens on this path, so the Card Pro target is set here for step and the
        // other readers.
        target = CardProActionsTarget()
        owner = AttemptOwner(UUID.randomUUID().toString(), session)
        // Clears frame counters and messages left by any previous attempt.
        _state.value = UiState(component = OtaTargets.COMPONENT_MCU)
        job = scope.launch {
            emit(OtaStateMachine.Phase.VERIFYING, text(R.string.wifi_ota_verifying), MessageKind.PROGRESS)
            // A null revision, from a failed read or a timeout, is passed on to resolve.
            val revision = readActionsRevisionOnLink(ble)
            // resolve weighs this process id and the session's transport epoch against the stored
            // record.
            when (record.resolve(actionsProcess, session.transportEpoch, revision)) {
                CardProActionsRecovery.Decision.INSTALLED -> {
                    // INSTALLED and RETRY both remove the record; only KEEP leaves it, so
                    // hasPendingCardProUpdate stays true.
                    actionsRecovery.edit().remove(key).commit()
                    emit(OtaStateMachine.Phase.SUCCESS)
                }
                CardProActionsRecovery.Decision.RETRY -> {
                    actionsRecovery.edit().remove(key).commit()
                    emit(OtaStateMachine.Phase.FAILED_PRE_BURN, text(R.string.wifi_ota_failed), MessageKind.ERROR)
                }
                CardProActionsRecovery.Decision.KEEP -> emit(
                    OtaStateMachine.Phase.UNKNOWN,
                    text(R.string.card_pro_ota_previous_unverified),
                    MessageKind.ERROR,
                )
            }
        }
        return true
    }

    /** Ends the OTA side effects on the link after an unexpected error. */
    internal fun safeRestoreOnUnexpected(ble: BleClient) {
        // Wrapped so an exception from the link still lets the in-progress flag be cleared.
        runCatching {
            ble.setOtaTap(null)
            ble.forceEndOtaSession()
        }
        bleDeviceManager.setOtaInProgress(false)
    }

    /**
     * ACCEPTED and DUPLICATE both let sending continue. A missing sequence counts as invalid, the
     * same as an invalid index.
     */
    internal fun acceptResend(index: Int): OtaTimerFrameSender.Failure? =
        when (sequence?.requestResend(index)) {
            Mr20OtaSequence.Resend.ACCEPTED,
            Mr20OtaSequence.Resend.DUPLICATE,
            -> null
            Mr20OtaSequence.Resend.EXHAUSTED -> OtaTimerFrameSender.Failure.RESEND_EXHAUSTED
            Mr20OtaSequence.Resend.INVALID,
            null,
            -> OtaTimerFrameSender.Failure.RESEND_INVALID
        }

    /**
     * Returns null until an adapter is chosen. Otherwise it checks sigs for pre-burn failures,
     * records device rejections in telemetry, and passes resend requests to acceptResend through
     * this controller.
     */
    internal fun pollPreBurnFailure(): OtaTimerFrameSender.Failure? {
        val current = adapter ?: return null
        return OtaPreBurnSignals.pollFailure(
            sigs,
            PreBurnFailureCheck(current),
            { OtaTelemetry.event("device_rejected", "message" to it) },
            PollPreBurnFailureAcceptResend(this),
        )
    }

    /** Framed transfer: MTU, start frame, frames, OVER, burn, reboot and version verification. */
    internal suspend fun runOta(
        ble: BleClient,
        firmware: ByteArray,
        targetVersion: String,
        requestHighPriority: Boolean,
        allowSameVersionOta: Boolean,
        isCurrentSession: () -> Boolean,
    ) {
        // Returns silently when no attempt owner is set.
        val session = owner?.session ?: return
        val deviceAdapter = OtaDeviceAdapter.forDevice(session.ref.type) ?: run {
            emit(OtaStateMachine.Phase.FAILED_PRE_BURN, text(R.string.ota_unsupported_profile), MessageKind.ERROR)
            return
        }
        // A same-version reflash is refused unless the caller allows it.
        if (!allowSameVersionOta && OtaPreflight.isSameVersionReflash(otaBaseline, targetVersion)) {
            emit(OtaStateMachine.Phase.FAILED_PRE_BURN, text(R.string.wifi_ota_failed), MessageKind.ERROR)
            return
        }
        // An unknown battery level does not block the update; with a minimum of 30 and a reading
        // of 25, the attempt fails with the charge hint.
        val battery = bleDeviceManager.deviceRuntimeStatus.value.liveBatteryPercent
        if (battery != null && battery < deviceAdapter.minimumBattery) {
            emit(OtaStateMachine.Phase.FAILED_PRE_BURN, text(R.string.firmware_charge_hint), MessageKind.ERROR)
            return
        }
        // Set before the tap is installed, so the first notification is parsed by this adapter.
        adapter = deviceAdapter
        sequence = null
        // Puts the phase back to IDLE, the starting point for the state machine's MtuNegotiated or
        // MtuTooLow step.
        emit(OtaStateMachine.Phase.IDLE, text(R.string.wifi_ota_preflight_checking), MessageKind.PROGRESS)
        // Every command and frame below is written with this token.
        val token = ble.beginOtaSession()
        bleDeviceManager.setOtaInProgress(true)
        ble.setOtaTap(tap)
        try {
            if (requestHighPriority) ble.requestHighConnectionPriorityForOta()
            ble.requestMtu(deviceAdapter.requestedMtu)
            // Waits up to five seconds and discards other signals. Without a successful MTU
            // signal, the link snapshot's MTU is used, then 0.
            val mtuSig = withTimeoutOrNull(MTU_TIMEOUT_MS) {
                var sig: Sig
                do sig = sigs.receive() while (sig !is Sig.Mtu)
                sig
            }
            val mtu = mtuSig?.takeIf { it.success }?.mtu ?: ble.diagnosticSnapshot().mtu ?: 0
            // Also stops when the session is no longer current, and reports it the same way as a
            // low MTU.
            if (!OtaVerdict.mtuAcceptable(mtu) || !isCurrentSession()) {
                step(OtaStateMachine.Event.MtuTooLow)
                return
            }
            step(OtaStateMachine.Event.MtuNegotiated)
            // Sequenced adapters split the image by MTU; the others count frames with OtaFraming.
            val seq = if (deviceAdapter.usesSequence) Mr20OtaSequence(firmware.size, mtu) else null
            sequence = seq
            val totalFrames = seq?.frameCount ?: OtaFraming.frameCount(firmware.size)
            _state.value = _state.value.copy(sentFrames = 0, totalFrames = totalFrames)

            // The length field is formatted by the adapter to the width the target requires.
            val start = target.buildStart(deviceAdapter.protocol, deviceAdapter.formatLength(firmware.size, target.lenWidth))
            if (!ble.writeOtaCommand(start, token)) {
                step(OtaStateMachine.Event.FrameSendFailed)
                return
            }
            // Waits up to 15 seconds for the device to get ready. Any phase other than SENDING
            // ends the attempt.
            if (step(withTimeoutOrNull(PREPARE_TIMEOUT_MS) { awaitPrepared(deviceAdapter) }
                    ?: OtaStateMachine.Event.PrepareTimeout) != OtaStateMachine.Phase.SENDING
            ) return

            // pollFailure checks sigs between frames, so a rejection or disconnect stops sending
            // early. Progress prefers the sequence's next frame over the sender's own count.
            val sender = OtaTimerFrameSender(
                intervalMs = deviceAdapter.frameGapMs,
                finishDelayMs = deviceAdapter.finishDelayMs,
                initialDelayMs = 0L,
                writeAdmissionTimeoutMs = WRITE_ADMISSION_TIMEOUT_MS,
                nowMs = SendTimerFramesClock,
                waitMs = SendTimerFramesDelay,
                writeFrame = { ble.writeOtaFrame(it, token, deviceAdapter.frameWithoutResponse) },
                pollFailure = SendTimerFramesPollFailure(this),
                onProgress = { progress ->
                    _state.value = _state.value.copy(sentFrames = seq?.nextFrame ?: progress.frames)
                },
            )
            val startedAt = ElapsedRealtimeClock()
            // Unsequenced path: send every frame, then OVER, then wait for the device's answer.
            val finishEvent = if (seq == null) {
                val result = sender.send(firmware, totalFrames)
                OtaTelemetry.event(
                    "sent",
                    "stats" to OtaThroughputStats.calculate(
                        result.progress.frames,
                        result.progress.bytes,
                        ElapsedRealtimeClock() - startedAt,
                    ),
                    "failure" to result.failure,
                )
                // A send failure is turned into an event and ends the attempt before OVER.
                result.failure?.let {
                    step(failureEvent(it))
                    return
                }
                step(OtaStateMachine.Event.AllFramesSent)
                // OVER must be admitted by the link. Any result other than ACCEPTED is treated
                // like a finish timeout.
                val over = OtaWriteAdmission.await(
                    write = { ble.writeOtaCommand(deviceAdapter.protocol.buildOtaOver(), token) },
                    shouldAbort = { !isCurrentSession() },
                    nowMs = SendAllFramesAdmissionClock,
                )
                if (over != OtaWriteAdmission.Result.ACCEPTED) {
                    OtaStateMachine.Event.FinishTimeout
                } else {
                    // Waits up to 30 seconds for OVER to be confirmed.
                    withTimeoutOrNull(FINISH_TIMEOUT_MS) { awaitFinished(deviceAdapter) }
                        ?: OtaStateMachine.Event.FinishTimeout
                }
            } else {
                // Keeps the sender's failure, so a Failed or Resend reply can report it instead of
                // a plain timeout.
                var failure: OtaTimerFrameSender.Failure? = null
                val reply = seq.finish(
                    prepareData = {
                        val result = sender.send(firmware, totalFrames, seq)
                        failure = result.failure
                        result.failure == null
                    },
                    sendOver = { ble.writeOtaCommand(deviceAdapter.protocol.buildOtaOver(), token) },
                    awaitReply = {
                        if (_state.value.phase == OtaStateMachine.Phase.SENDING) {
                            // The phase check keeps AllFramesSent from being stepped again if
                            // awaitReply runs more than once.
                            step(OtaStateMachine.Event.AllFramesSent)
                        }
                        withTimeoutOrNull(FINISH_TIMEOUT_MS) { awaitSequenceReply(deviceAdapter) }
                            ?: Mr20OtaSequence.FinishReply.Failed
                    },
                    onResend = {
                        seq.requestResend(it).let { resend ->
                            resend == Mr20OtaSequence.Resend.ACCEPTED || resend == Mr20OtaSequence.Resend.DUPLICATE
                        }
                    },
                )
                // Telemetry counts the frames and bytes actually submitted, including retries.
                OtaTelemetry.event(
                    "sent",
                    "stats" to OtaThroughputStats.calculate(
                        seq.submittedFrames,
                        seq.submittedBytes,
                        ElapsedRealtimeClock() - startedAt,
                    ),
                    "retries" to seq.retries,
                    "duplicates" to seq.duplicateRequests,
                )
                // Failed and Resend finish replies both fall back to the recorded send failure,
                // else FinishTimeout.
                when (reply) {
                    Mr20OtaSequence.FinishReply.Accepted -> OtaStateMachine.Event.McuOtOver
                    Mr20OtaSequence.FinishReply.Rejected -> OtaStateMachine.Event.McuOtErr
                    Mr20OtaSequence.FinishReply.Disconnected -> OtaStateMachine.Event.Disconnected
                    Mr20OtaSequence.FinishReply.Failed,
                    is Mr20OtaSequence.FinishReply.Resend,
                    -> failure?.let(::failureEvent) ?: OtaStateMachine.Event.FinishTimeout
                }
            }
            // Only an acknowledged OVER leading to UPGRADING continues into burn, reboot and
            // verification.
            if (step(finishEvent) != OtaStateMachine.Phase.UPGRADING) return
            afterBurn(ble, targetVersion)
        } finally {
            // Runs on every exit, including early returns and cancellation, so the tap, the OTA
            // session and the in-progress flag never outlive the attempt.
            ble.setOtaTap(null)
            ble.forceEndOtaSession()
            bleDeviceManager.setOtaInProgress(false)
            OtaTelemetry.event("end", "phase" to _state.value.phase)
        }
    }

    /**
     * Other failures, such as RESEND_EXHAUSTED, all become FrameSendFailed.
     */
    private fun failureEvent(failure: OtaTimerFrameSender.Failure): OtaStateMachine.Event = when (failure) {
        OtaTimerFrameSender.Failure.DISCONNECTED -> OtaStateMachine.Event.Disconnected
        OtaTimerFrameSender.Failure.DEVICE_REJECTED -> OtaStateMachine.Event.McuOtErr
        else -> OtaStateMachine.Event.FrameSendFailed
    }

    /**
     * Has no timeout of its own; the caller limits it with PREPARE_TIMEOUT_MS.
     */
    private suspend fun awaitPrepared(deviceAdapter: OtaDeviceAdapter): OtaStateMachine.Event {
        while (true) {
            when (val sig = sigs.receive()) {
                is Sig.Disconnected -> return OtaStateMachine.Event.Disconnected
                is Sig.Mcu -> when {
                    // A rejection recognised by the adapter and a WifiOtaErr are treated the same
                    // way.
                    sig.msg is McuMessage.OtaReady -> return OtaStateMachine.Event.McuOtaReady
                    deviceAdapter.isRejected(sig.msg) || sig.msg is McuMessage.WifiOtaErr ->
                        return OtaStateMachine.Event.McuOtErr
                }
                else -> Unit
            }
        }
    }

    /**
     * Same as awaitPrepared, except that success is OtaOverOk.
     */
    private suspend fun awaitFinished(deviceAdapter: OtaDeviceAdapter): OtaStateMachine.Event {
        while (true) {
            when (val sig = sigs.receive()) {
                is Sig.Disconnected -> return OtaStateMachine.Event.Disconnected
                is Sig.Mcu -> when {
                    sig.msg is McuMessage.OtaOverOk -> return OtaStateMachine.Event.McuOtOver
                    deviceAdapter.isRejected(sig.msg) || sig.msg is McuMessage.WifiOtaErr ->
                        return OtaStateMachine.Event.McuOtErr
                }
                else -> Unit
            }
        }
    }

    /**
     * A resend request is returned instead of skipped, so the sequence can answer it and wait
     * again.
     */
    private suspend fun awaitSequenceReply(deviceAdapter: OtaDeviceAdapter): Mr20OtaSequence.FinishReply {
        while (true) {
            when (val sig = sigs.receive()) {
                is Sig.Disconnected -> return Mr20OtaSequence.FinishReply.Disconnected
                is Sig.Resend -> return Mr20OtaSequence.FinishReply.Resend(sig.index)
                is Sig.Mcu -> when {
                    sig.msg is McuMessage.OtaOverOk -> return Mr20OtaSequence.FinishReply.Accepted
                    deviceAdapter.isRejected(sig.msg) || sig.msg is McuMessage.WifiOtaErr ->
                        return Mr20OtaSequence.FinishReply.Rejected
                }
                else -> Unit
            }
        }
    }

    /** Drives the phases after OVER was acknowledged until a final phase is reached. */
    private suspend fun afterBurn(ble: BleClient, targetVersion: String) {
        // Each phase waits for its own event with its own limit, then step moves on. Any phase not
        // listed, such as SUCCESS, ends the loop.
        while (true) {
            val event = when (_state.value.phase) {
                OtaStateMachine.Phase.UPGRADING ->
                    withTimeoutOrNull(UPGRADE_TIMEOUT_MS) { awaitUpgradeEvent() }
                        ?: OtaStateMachine.Event.UpgradeTimeout
                OtaStateMachine.Phase.REBOOT_WAIT ->
                    withTimeoutOrNull(REBOOT_WAIT_TIMEOUT_MS) {
                        // The reboot-reconnect select runs in a child scope, so its waiters are
                        // cancelled together when the timeout fires.
                        coroutineScope { RebootReconnectEventSelect(this@OtaController)(this) }
                    } ?: OtaStateMachine.Event.RebootWaitTimeout
                OtaStateMachine.Phase.VERIFYING -> verify(ble, targetVersion)
                OtaStateMachine.Phase.FAILED_POST_BURN ->
                    withTimeoutOrNull(POST_BURN_LINGER_MS) {
                        // A post-burn failure lingers up to 60 seconds for a hold event before the
                        // linger timeout is stepped.
                        coroutineScope { PostBurnHoldEventSelect(this@OtaController, true)(this) }
                    } ?: OtaStateMachine.Event.PostBurnLingerTimeout
                else -> return
            }
            step(event)
        }
    }

    /**
     * Progress signals update the message but keep the phase at UPGRADING and keep waiting.
     */
    private suspend fun awaitUpgradeEvent(): OtaStateMachine.Event {
        while (true) {
            when (val sig = sigs.receive()) {
                is Sig.Disconnected -> return OtaStateMachine.Event.Disconnected
                is Sig.Mcu -> when (val signal = target.classifyBurnSignal(sig.msg)) {
                    OtaTarget.BurnSignal.Done -> return OtaStateMachine.Event.BurnDone
                    OtaTarget.BurnSignal.Failed -> return OtaStateMachine.Event.BurnFailed
                    is OtaTarget.BurnSignal.Progress ->
                        emit(OtaStateMachine.Phase.UPGRADING, text(signal.messageRes), MessageKind.PROGRESS)
                    OtaTarget.BurnSignal.Ignore -> Unit
                }
                else -> Unit
            }
        }
    }

    /** Queries the version until it matches, the link drops, or the verify window ends. */
    private suspend fun verify(ble: BleClient, targetVersion: String): OtaStateMachine.Event {
        // A non-null result from discarding older signals is treated as a disconnect.
        OtaVerificationSignals.discardOldReplies(sigs)?.let { return OtaStateMachine.Event.Disconnected }
        // Without an adapter there is no protocol to query, so verification times out at once.
        val protocol = adapter?.protocol ?: return OtaStateMachine.Event.VerifyTimeout
        return withTimeoutOrNull(VERIFY_TIMEOUT_MS) {
            while (true) {
                // A reconnect clears the OTA token, so each query opens a fresh session on the link.
                val token = ble.beginOtaSession()
                ble.setOtaTap(tap)
                ble.writeOtaCommand(target.buildVersionQuery(protocol), token)
                // A reply wait that ends without a match falls to the else branch and retries. At
                // up to three seconds of waiting plus a one-second pause, the 60-second window
                // allows about 15 queries.
                when (val reply = OtaVerificationSignals.awaitVersionReply(sigs, target, VERSION_REPLY_TIMEOUT_MS)) {
                    is Sig.Disconnected -> return@withTimeoutOrNull OtaStateMachine.Event.Disconnected
                    is Sig.Mcu -> {
                        val version = target.versionOf(reply.msg).orEmpty()
                        if (OtaVerdict.isUpgradeSuccess(version, otaBaseline, targetVersion)) {
                            return@withTimeoutOrNull OtaStateMachine.Event.VersionChecked(true)
                        }
                        // A version that does not match is stepped as a failed check, and the loop
                        // keeps querying.
                        step(OtaStateMachine.Event.VersionChecked(false))
                    }
                    else -> Unit
                }
                delay(VERSION_RETRY_MS)
            }
            // The loop only leaves by return, so this null only gives the lambda its type.
            @Suppress("UNREACHABLE_CODE")
            null
        } ?: OtaStateMachine.Event.VerifyTimeout
    }

    /** Card Pro update over the Actions GATT service, then reboot and revision check. */
    internal suspend fun runActionsOta(ble: BleClient, image: CardProActionsOta.Image, session: DeviceSession) {
        // Both flags are shared with RunActionsOtaTransferred and runActionsOtaSend.
        // mayHaveApplied becomes true once a checkpoint record is committed.
        val recoveryKey = recoveryKey(session.ref)
        val replies = ActionsReplies()
        val protocol = CardProActionsOta.Session(image)
        val checkpointWritten = Ref.BooleanRef()
        val mayHaveApplied = Ref.BooleanRef()
        // Checks that the same device is still active and the account generation is unchanged.
        val stillSelected = { runActionsOtaStillSelected(this, session) }
        // The card's reported version becomes the baseline; when it is blank, the value set by
        // start is kept.
        otaBaseline = bleDeviceManager.currentCardFirmwareVersion(session).orEmpty().ifBlank { otaBaseline }
        val token = ble.beginOtaSession()
        bleDeviceManager.setOtaInProgress(true)
        val transferred = try {
            emit(OtaStateMachine.Phase.PREPARING, text(R.string.wifi_ota_preflight_checking), MessageKind.PROGRESS)
            // Both the subscribe call and a subscribed(true) reply within five seconds are
            // required; check throws into the catch below.
            check(ble.subscribeActionsOta(token, replies))
            check(withTimeoutOrNull(ACTIONS_REPLY_TIMEOUT_MS) { ActionsSubscriptionReceive(replies)(this) } == true)
            // Frame payload is the ATT MTU minus its 3-byte header; the default of 23 gives 20
            // bytes.
            val payload = (ble.diagnosticSnapshot().mtu ?: DEFAULT_ATT_MTU) - 3
            coroutineScope {
                RunActionsOtaTransferred(
                    protocol, image, this@OtaController, CardProActionsOta.Decoder(), session,
                    checkpointWritten, recoveryKey, payload, ble, token, mayHaveApplied, replies,
                )(this)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so dismiss is not reported as a transfer failure.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Actions OTA 传输失败", e)
            // A failure before any checkpoint fails the attempt before burn. After a checkpoint,
            // the device may have applied the image, so the result is false and verification still
            // runs.
            if (!mayHaveApplied.element) {
                emit(OtaStateMachine.Phase.FAILED_PRE_BURN, text(R.string.wifi_ota_failed), MessageKind.ERROR)
                return
            }
            false
        } finally {
            // Ends the session and clears the flag on every path, including the early return.
            ble.forceEndOtaSession()
            bleDeviceManager.setOtaInProgress(false)
        }
        emit(OtaStateMachine.Phase.REBOOT_WAIT, text(R.string.wifi_ota_verifying), MessageKind.PROGRESS)
        // revision stays null when waitWhileLinked gives false or the 120-second window ends.
        val revision = withTimeoutOrNull(ACTIONS_REBOOT_TIMEOUT_MS) {
            if (waitWhileLinked(ble, session, stillSelected)) pollActionsRevision(stillSelected, session) else null
        }
        // After a full transfer, the revision is checked with the session's boot verification.
        // After a failed one, it must equal the image revision once trimmed.
        val installed = revision != null &&
            (if (transferred) protocol.verifyBoot(revision) else revision.trim() == image.revision)
        if (installed) {
            actionsRecovery.edit().remove(recoveryKey).commit()
            emit(OtaStateMachine.Phase.SUCCESS)
        } else {
            // The stored record is left in place, so recoverPendingCardPro can judge it later.
            emit(OtaStateMachine.Phase.UNKNOWN, text(R.string.card_pro_ota_previous_unverified), MessageKind.ERROR)
        }
    }

    /** Reads the firmware revision of the device information service on the current link. */
    internal suspend fun readActionsRevisionOnLink(ble: BleClient): String? {
        // Uses its own OTA session, which is always ended; a failed read request, a timeout or a
        // blank reply gives null.
        val replies = ActionsReplies()
        val token = ble.beginOtaSession()
        return try {
            if (!ble.readActionsFirmwareRevision(token, replies)) {
                null
            } else {
                withTimeoutOrNull(ACTIONS_REPLY_TIMEOUT_MS) { ActionsRevisionReceive(replies)(this) }
                    ?.takeIf { it.isNotBlank() }
            }
        } finally {
            ble.forceEndOtaSession()
        }
    }

    /**
     * One record per device, keyed by its normalised MAC.
     */
    private fun recoveryKey(ref: DeviceRef): String = "card_pro_actions_${ref.normalizedMac}"

    companion object {
        private const val TAG = "OtaController"
        private const val RECOVERY_PREFS = "ota_card_pro_actions_recovery"
        private const val DEFAULT_ATT_MTU = 23
        /**
         * The framed transfer waits up to 5 s for MTU, 15 s for prepare, 30 s for finish, 180 s
         * for burn, 120 s for reboot and 60 s for verification.
         */
        private const val MTU_TIMEOUT_MS = 5_000L
        private const val PREPARE_TIMEOUT_MS = 15_000L
        private const val WRITE_ADMISSION_TIMEOUT_MS = 2_000L
        private const val FINISH_TIMEOUT_MS = 30_000L
        private const val UPGRADE_TIMEOUT_MS = 180_000L
        private const val REBOOT_WAIT_TIMEOUT_MS = 120_000L
        private const val VERIFY_TIMEOUT_MS = 60_000L
        private const val VERSION_REPLY_TIMEOUT_MS = 3_000L
        private const val VERSION_RETRY_MS = 1_000L
        private const val POST_BURN_LINGER_MS = 60_000L
        private const val ACTIONS_REPLY_TIMEOUT_MS = 5_000L
        private const val ACTIONS_WRITE_TIMEOUT_MS = 5_000L
        private const val ACTIONS_REBOOT_TIMEOUT_MS = 120_000L

        /**
         * Volatile with the synchronized recheck below, so only one controller is created even
         * under concurrent first calls.
         */
        @Volatile
        private var instance: OtaController? = null

        fun getInstance(context: Context): OtaController =
            instance ?: synchronized(this) {
                instance ?: OtaController(context.applicationContext).also { instance = it }
            }

        /** True while an attempt of the already created controller runs; never creates one. */
        fun hasRunningAttempt(): Boolean = instance?.isRunning == true

        /** Read-only fields for feedback reports; null when no controller was created yet. */
        fun peekDiagnosticSnapshot(): Map<String, Any?>? {
            // Reads the existing instance only and never creates one.
            val controller = instance ?: return null
            val state = controller._state.value
            return mapOf(
                "phase" to state.phase.name,
                "running" to controller.isRunning,
                "component" to state.component.ifBlank { null },
                "sentFrames" to state.sentFrames,
                "totalFrames" to state.totalFrames,
                "acknowledgedBytes" to state.acknowledgedBytes,
                "totalBytes" to state.totalBytes,
                "attempt" to controller.owner?.id,
            )
        }

        /**
         * Compares the whole session, so a reconnect of the same device counts as a different one.
         */
        internal fun runActionsOtaCurrent(controller: OtaController, original: DeviceSession): Boolean =
            controller.bleDeviceManager.currentDeviceControlSession() == original

        /**
         * Unlike runActionsOtaCurrent, this compares only the active device ref and the account
         * generation.
         */
        internal fun runActionsOtaStillSelected(controller: OtaController, original: DeviceSession): Boolean =
            controller.bleDeviceManager.activeDeviceRef.value == original.ref &&
                AccountEpochGates.get(controller.appContext).snapshot().generation == original.accountEpoch

        /**
         * Writes one Actions frame and waits for its write callback. A frame sent with a
         * checkpoint may complete the update on the device, so the record moves to
         * CONFIRMATION_POSSIBLE before the write is issued.
         */
        internal suspend fun runActionsOtaSend(
            payload: Int,
            controller: OtaController,
            recoveryKey: String,
            ble: BleClient,
            token: Any?,
            mayHaveApplied: Ref.BooleanRef,
            original: DeviceSession,
            replies: ActionsReplies,
            bytes: ByteArray,
            checkpoint: CardProActionsRecovery? = null,
        ) {
            // Each frame must fit the payload that runActionsOta computed from the MTU.
            check(bytes.size <= payload)
            // Both checks run before every frame, so a changed session or account stops the
            // transfer with an exception.
            check(runActionsOtaCurrent(controller, original) && runActionsOtaStillSelected(controller, original))
            if (checkpoint != null) {
                // A failed commit throws before anything is written to the device.
                check(
                    controller.actionsRecovery.edit()
                        .putString(
                            recoveryKey,
                            checkpoint.copy(stage = CardProActionsRecovery.Stage.CONFIRMATION_POSSIBLE).encode(),
                        )
                        .commit(),
                )
                // Set only after the record is on disk, so the caller knows the device may have
                // applied the update.
                mayHaveApplied.element = true
            }
            // A null token makes checkNotNull throw before the write.
            check(ble.writeActionsOta(checkNotNull(token), bytes))
            // Only a true write callback within five seconds lets the next frame go out.
            check(withTimeoutOrNull(ACTIONS_WRITE_TIMEOUT_MS) { replies.writes.receive() } == true)
        }
    }
}
