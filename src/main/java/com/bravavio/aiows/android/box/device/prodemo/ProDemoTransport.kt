/*
 * Runs commands against one target card over the BLE control session and refuses each one unless
 * the signed-in owner, target device, connected MAC and session epoch still match. Every operation
 * goes through withPort. It resets capture tracking when the BLE client or epoch has changed, runs
 * checkCurrent, then leases the control channel through BleControlSession.withTap with a frame
 * tap. That tap feeds capture identity and the log. A passive recording-state listener posts
 * payloads to the main looper. Generation and epoch checks discard stale notices. Agent Live,
 * headset and device-control wrappers also compare observationEpoch() against the attachment the
 * caller observed earlier.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleControlSession
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceBindingProcessor
import com.bravavio.aiows.android.box.device.DeviceBindingState
import com.bravavio.aiows.android.box.device.FreshCardGatewayBinding
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

/** Runs card commands over the attached BLE control session. */
class ProDemoTransport(context: Context, private val target: CellularUploadTarget) {
    /**
     * The application context is kept so this object does not hold on to an Activity or other
     * short-lived context.
     */
    private val context = context.applicationContext
    private val manager = BleDeviceManager.getInstance(this.context)

    /** Snapshots the signed-in owner once. */
    private val gate = AccountEpochGates.get(this.context)
    /**
     * Captured once at construction: with no fingerprint, owner is null and every owner check in
     * this class fails, so all commands are refused.
     */
    private val owner = gate.snapshot().ownerFingerprint?.let { gate.capture(it) }
    /**
     * Returns null unless the owner token is valid, the manager's target equals this target and
     * the control link is ready. Otherwise it compares the normalized connected address with the
     * normalized target MAC: a blank address or a mismatch also gives null, and a match gives the
     * client paired with its current session epoch.
     */
    fun observationEpoch(): Pair<BleClient, Long>? =
        if (owner?.let(gate::isTokenValid) != true ||
            ProDeviceEntry.targetFor(manager) != target ||
            !manager.isControlLinkReady()
        ) {
            null
        } else {
            DeviceBindingState.normalizeMac(manager.currentDevice.value?.device?.address ?: "")
                .takeIf { it.isNotBlank() && it == DeviceBindingState.normalizeMac(target.deviceMac ?: "") }
                ?.let { manager.bleClient }
                ?.let { ble -> ble to ble.currentSessionEpoch() }
        }

    /** Passive identity observer; never executes hardware/network commands. */
    private var captureBle: BleClient? = null
    /**
     * Set by callers. withPort clears it when the session changes, and finishCaptureIdentity and
     * close clear it too, so callers must set it again after those.
     */
    internal var identityObserver: ((ProCaptureIdentity) -> Unit)? = null
    private var noticeHandle: AutoCloseable? = null
    /**
     * Bumped by observeCapture, finishCaptureIdentity and close. Posted callbacks that captured an
     * older value do nothing when they run.
     */
    private var observerGeneration = 0L
    /**
     * All identity updates from the BLE listener run on the main thread through this handler.
     * close removes whatever is still queued.
     */
    private val identityMain = Handler(Looper.getMainLooper())
    /**
     * Replaced with a fresh tracker when withPort sees a new client or epoch, and on close.
     */
    private var capture = ProCaptureIdentityTracker()
    /**
     * Starts at -1 with captureBle null, so the first withPort always sees a mismatch and
     * registers the observer.
     */
    private var captureEpoch = -1L

    /** Registers one passive identity listener for the attached BLE session. */
    internal fun observeCapture(ble: BleClient, epoch: Long) {
        // Only one recording-state registration is kept; the previous handle is closed before a
        // new one is made.
        noticeHandle?.close()
        observerGeneration += 1
        val generation = observerGeneration
        // Counts notices posted but not yet run for this registration only; each call to
        // observeCapture starts a new counter.
        val queued = AtomicInteger()
        noticeHandle = ble.observeRecordingState { payload, observedEpoch ->
            if (queued.incrementAndGet() > 16) queued.decrementAndGet() else identityMain.post {
                    try {
                        // Everything is re-checked when the post runs, because the owner, target,
                        // client or epoch may have changed since the notice was queued.
                        if (generation == observerGeneration && observedEpoch == epoch &&
                            owner?.let(gate::isTokenValid) == true &&
                            ProDeviceEntry.targetFor(manager) == target && manager.bleClient === ble &&
                            ble.currentSessionEpoch() == epoch && captureBle === ble &&
                            captureEpoch == epoch
                        ) {
                            // The payload is fed to the tracker only after every check passes, and
                            // any resulting update is published at once.
                            capture.observe(payload)
                            publishCaptureIdentity()
                        }
                    } finally {
                        // Decremented in finally so a throwing observe or listener cannot leave
                        // the pending count permanently raised.
                        queued.decrementAndGet()
                    }
                }
        }
    }

    internal fun publishCaptureIdentity() {
        // With no listener, takeUpdate is not called, so the tracker keeps whatever update it
        // holds.
        val listener = identityObserver ?: return
        capture.takeUpdate()?.let(listener)
    }

    /**
     * Publishes any pending update before finish, then clears the listener. Bumping the generation
     * makes notices already posted do nothing.
     */
    internal fun finishCaptureIdentity() {
        publishCaptureIdentity()
        capture.finish()
        identityObserver = null
        observerGeneration += 1
        noticeHandle?.close()
        noticeHandle = null
    }

    /** Releases the passive observer and its buffered identity state. */
    fun close() {
        observerGeneration += 1
        noticeHandle?.close()
        noticeHandle = null
        // Passing null removes every pending callback and message on this handler.
        identityMain.removeCallbacksAndMessages(null)
        identityObserver = null
        // Gives a fresh tracker but leaves captureBle and captureEpoch as they were.
        capture = ProCaptureIdentityTracker()
    }

    /**
     * Checks in order: owner token, target, connected MAC, same client, epoch and ready link, then
     * no OTA or unbind, then the file channel. A busy file channel throws
     * ProDemoFileChannelBusyException instead of IllegalStateException.
     */
    internal fun checkCurrent(ble: BleClient, epoch: Long, minimumMtu: Int) {
        check(owner?.let(gate::isTokenValid) == true) { "" }
        check(ProDeviceEntry.targetFor(manager) == target) { "" }
        val address = DeviceBindingState.normalizeMac(manager.currentDevice.value?.device?.address ?: "")
        val connected = address.isNotBlank() &&
            address == DeviceBindingState.normalizeMac(target.deviceMac ?: "")
        check(connected) { "当前连接不是目标设备" }
        check(
            manager.bleClient === ble &&
                ble.currentSessionEpoch() == epoch &&
                manager.isControlLinkReady(),
        ) { "BLE会话已变化，请刷新连接" }
        check(!manager.isOtaInProgress() && !manager.isDeviceUnbindInProgress()) { "" }
        if (FileSyncCoordinator.getInstance(context).isFileChannelBusyExcludingCellularConfig()) throw ProDemoFileChannelBusyException()
        // An unknown MTU counts as 0, so it fails any positive minimum. For example, with
        // minimumMtu 194, an MTU of 185 or null fails.
        val mtu = ble.diagnosticSnapshot().mtu ?: 0
        check(mtu >= minimumMtu) { "" + minimumMtu + "" }
    }

    /** Pauses automatic import for this account/device pair. */
    suspend fun pauseAutomaticImport() {
        // Owner and target are checked before anything is written, so a stale account or device
        // leaves the pause setting untouched.
        check(owner?.let(gate::isTokenValid) == true) {
            "账号已变化，未修改自动导入设置"
        }
        check(ProDeviceEntry.targetFor(manager) == target) { "目标设备已变化" }
        // The preference write runs on the IO dispatcher. Only a true result counts as confirmed,
        // and anything else throws.
        val durable = withContext(Dispatchers.IO) {
            ProDemoImportPause.setPaused(context, owner, target.deviceMac, true)
        }
        check(durable) { "自动导入暂停未确认，不能开始录音" }
    }

    /** Runs the selected action on the attached BLE control session. */
    internal suspend fun execute(
        action: ProDemoAction,
        log: (String) -> Unit,
        saveAfterLive: Boolean = true,
        onCaptureAttempt: () -> Unit = {},
        onCaptureStarted: () -> Unit = {},
        onCaptureIdentity: (ProCaptureIdentity) -> Unit = {},
        onCaptureObserved: () -> Unit = {},
        captureAllowed: () -> Boolean = { true },
        preserveTrialSettings: Boolean = false,
        cellularVersion: Int? = null,
        onCaptureStopped: () -> Unit = {},
    ): ProDemoSnapshot {
        // Stop and end-live only need MTU 23, so capture can still be stopped on a small-MTU link;
        // every other action needs 194.
        val recoversCapture = action in setOf(
            ProDemoAction.STOP_RECORD,
            ProDemoAction.END_LIVE,
        )
        return withPort(
            minimumMtu = if (recoversCapture) 23 else 194,
            captureAllowed = captureAllowed,
            log = log,
            onCommand = { command ->
                if (command == "" ||
                    command == "APP&UPLOAD&MODE&live" ||
                    (
                        action == ProDemoAction.START_LIVE &&
                            command == "APP&UPLOAD&RESUME"
                        )
                ) {
                    // Consent and captureAllowed are checked again each time a capture-starting
                    // command is sent. onCaptureAttempt fires only after both checks pass.
                    check(AiConsentGate.isAccepted()) { "请先同意 AI 数据使用说明" }
                    check(captureAllowed()) { "Capture page is no longer active" }
                    onCaptureAttempt()
                }
            },
        ) { port, guard ->
            val stopCapturingOnHardware = {
                try {
                    // Exceptions from the stop callback are swallowed so the card's confirmed stop
                    // still completes the step.
                    onCaptureStopped()
                } catch (ignored: Throwable) {
                    // A failing stop callback must not fail the command.
                }
            }
            // onCaptureStopped runs only once the card confirms the stop.
            port.executeStep(
                guard, action, saveAfterLive, preserveTrialSettings, cellularVersion, this,
                onCaptureIdentity, onCaptureStarted, onCaptureObserved, stopCapturingOnHardware,
            )
        }
    }

    /**
     * Each recovery step may pass names it owns. The check fails if ProLocalOnlyFiles.resolve
     * returns any of them for this device.
     */
    private fun archiveRecovery(port: ProDemoPort) = ProArchiveRecovery(port) { owned ->
        check(ProLocalOnlyFiles.resolve(context, target.deviceMac ?: "", owned).isEmpty()) {
            "存在仅本地监听录音尚未隔离，保持上传暂停"
        }
    }

    /** Inspects the card's archive and returns a recovery plan. */
    internal suspend fun archiveRecoveryPlan(log: (String) -> Unit): ProArchiveRecoveryPlan =
        withPort(194, log) { port, _ -> archiveRecovery(port).inspect() }

    /** Resumes the archive according to [plan]. */
    internal suspend fun resumeArchive(
        plan: ProArchiveRecoveryPlan,
        log: (String) -> Unit,
    ): ProDemoSnapshot = withPort(194, log) { port, guard ->
        guard()
        // Consent is checked after the guard and before resuming the archive.
        check(AiConsentGate.isAccepted()) { "请先同意 AI 数据使用说明" }
        archiveRecovery(port).resume(plan)
    }

    /** Reconciles the local-only file ledger with the current card catalogue. */
    suspend fun reconcileLocalOnly(
        log: (String) -> Unit,
        readOnly: Boolean = false,
    ) {
        // The first session reads the card's catalogue names. ProLocalOnlyFiles.resolve against
        // them yields the local-only names that need handling.
        val sent = withPort(100, log) { port, guard ->
            guard()
            ProDemoProtocol.getFiles(port).mapTo(linkedSetOf()) { it.fileName }
        }
        val missing = ProLocalOnlyFiles.resolve(context, target.deviceMac ?: "", sent)
        // A second session opens only when something was resolved. It re-reads the catalogue
        // rather than reusing the first result.
        if (missing.isNotEmpty()) {
            withPort(100, log) { port, guard ->
                guard()
                val files = ProDemoProtocol.getFiles(port)
                if (readOnly) {
                    // In read-only mode nothing is deleted: every resolved name must still appear
                    // in the fresh catalogue, or the check throws.
                    val known = files.mapTo(linkedSetOf(), ProSdFile::fileName)
                    check(missing.all(known::contains))
                } else {
                    // Deletion goes through deleteFilesIfMatchingCatalog with the catalogue just
                    // read. A false result throws.
                    check(ProDemoProtocol.deleteFilesIfMatchingCatalog(port, files, missing))
                }
                // Each path ends by requiring that capture is stopped on the card.
                ProDemoProtocol.requireCaptureStopped(port)
            }
        }
        // The count is logged even when it is zero and no second session was opened.
        log("纯监听文件保护已核对：${missing.size} 个，不恢复上传、不删除文件")
    }

    /** Remembers the file name as local-only for this device. */
    fun rememberLocalOnly(fileName: String) {
        // The name is recorded only while the owner and target still match.
        check(owner?.let(gate::isTokenValid) == true && ProDeviceEntry.targetFor(manager) == target)
        ProLocalOnlyFiles.remember(context, target.deviceMac ?: "", setOf(fileName))
    }

    /**
     * The key joins the API base URL, owner fingerprint, device id, normalized MAC and version,
     * for example BASE|fp|42|mac|3. A different backend, account, card or version reads a
     * different receipt.
     */
    private fun receiptKey(version: Int): String {
        check(owner?.let(gate::isTokenValid) == true && ProDeviceEntry.targetFor(manager) == target)
        val mac = DeviceBindingState.normalizeMac(target.deviceMac ?: "")
        // A blank normalized MAC or a non-positive device id refuses to build a key.
        check(mac.isNotBlank() && target.deviceId > 0)
        return "${ApiClient.BASE_URL}|" +
            "${owner.ownerFingerprint}|${target.deviceId}|$mac|$version"
    }

    /**
     * Looked up on every access from the private preferences file.
     */
    private val receipts: SharedPreferences get() =
        context.getSharedPreferences("pro_issued_cellular_endpoint", Context.MODE_PRIVATE)

    /**
     * Null when no URL has been confirmed for this key; receiptKey throws if the owner or target
     * no longer match.
     */
    fun issuedUrl(version: Int): String? = receipts.getString(receiptKey(version), null)

    /** Stores the issued URL after the card's cellular settings are verified. */
    suspend fun confirmIssued(version: Int, issuedUrl: String) {
        // verifyCellular throws unless the card reports this version, is neither sending nor
        // enabled, and holds exactly issuedUrl, so nothing is stored on failure.
        verifyCellular(version, {}, issuedUrl)
        // apply() writes asynchronously, so the receipt is in memory at once but may not be on
        // disk yet.
        receipts.edit().putString(receiptKey(version), issuedUrl).apply()
    }

    /**
     * The default expectedUrl is read from the stored receipt at call time. When it is null the
     * URL is not compared, but the version and idle checks still apply.
     */
    suspend fun verifyCellular(
        version: Int,
        log: (String) -> Unit,
        expectedUrl: String? = issuedUrl(version),
    ) {
        withPort(100, log) { port, guard ->
            guard()
            ProDemoProtocol.getCellular(port).also { cellular ->
                check(cellular.version == version)
                check(!cellular.sending && !cellular.enabled)
                if (expectedUrl != null) check(cellular.url == expectedUrl)
            }
            ProDemoProtocol.requireCaptureStopped(port)
        }
    }

    /** Configures the card's own endpoint without starting transmission. */
    suspend fun configureUdp(
        whole: ProDemoProtocol.Frame.Endpoint,
        live: ProDemoProtocol.Frame.Endpoint,
        log: (String) -> Unit,
    ): List<ProDemoProtocol.Frame.Endpoint> = withPort(128, log) { port, guard ->
        guard()
        // The endpoints the card reports are returned only after confirming capture is still
        // stopped.
        val config = ProDemoProtocol.configureUdp(port, whole, live)
        ProDemoProtocol.requireCaptureStopped(port)
        config
    }

    internal suspend fun <T> withAgentControl(operation: suspend (ProAgentControl) -> T): T {
        // Agent control needs MTU 247. The guard runs before the control object is created.
        return withPort(minimumMtu = 247, log = {}) { port, guard ->
            guard()
            operation(ProAgentControl(port))
        }
    }

    /** Runs [operation] with device controls, optionally requiring a connected headset. */
    suspend fun <T> withDeviceControls(
        attachment: Pair<BleClient, Long>,
        requireHeadset: Boolean = false,
        operation: suspend (ProDeviceControls) -> T,
    ): T = withPort(247, {}) { port, _ ->
        check(observationEpoch() == attachment) { "BLE attachment changed" }
        // Only headset stages 5 and 6 pass. For example, stage 4 or 7 throws HEADSET_NOT_CONNECTED
        // before the operation runs.
        if (requireHeadset) {
            val stage = ProHeadsetControl(port).stage().number
            if (stage < 5 || stage >= 7) throw ProDeviceReplyException("HEADSET_NOT_CONNECTED")
        }
        operation(ProDeviceControls(port))
    }

    /** Runs [operation] with headset control on the attached session. */
    internal suspend fun <T> withHeadsetControl(
        attachment: Pair<BleClient, Long>,
        operation: suspend (ProHeadsetControl) -> T,
    ): T = withPort(247, {}) { port, guard ->
        guard()
        // The guard runs first, then the attachment the caller observed must equal the current
        // one.
        check(observationEpoch() == attachment) { "BLE attachment changed" }
        operation(ProHeadsetControl(port))
    }

    /** Reconciles phone/card audio routing on the attached session. */
    suspend fun reconcileAudioRouting(attachment: Pair<BleClient, Long>): Boolean =
        withPort(247, {}) { port, _ ->
            check(observationEpoch() == attachment) { "BLE attachment changed" }
            // Reconciles routing against the manager's current card-audio preference and returns
            // the boolean from reconcile.
            ProAudioRouting(port).reconcile(manager.prefersProCardAudio())
        }

    /** Runs [operation] with Agent Live control on the attached session. */
    internal suspend fun <T> withAgentLiveControl(
        attachment: Pair<BleClient, Long>,
        admitStart: () -> Boolean = { true },
        operation: suspend (ProAgentLiveControl) -> T,
    ): T = withPort(
        minimumMtu = 247,
        log = {},
        authorizeCommand = { command ->
            // Commands that may start capture or transmission also need admitStart().
            val mayTransmit = ProConsentPolicy.startsCapture(command) ||
                (
                    command == "APP&AGENT&MODE&AGENT" ||
                        command.startsWith("APP&SERVER&") &&
                        (
                            command.startsWith("APP&SERVER&GET&") || command == "APP&SERVER&CANCEL"
                            ).not()
                    )
            authorizeAgentLiveCommand(command) &&
                (!mayTransmit || admitStart())
        },
    ) { port, _ ->
        check(observationEpoch() == attachment) { "BLE attachment changed" }
        // Each command is authorized by authorizeAgentLiveCommand. Commands that start capture,
        // switch to agent mode, or use APP&SERVER& other than GET or CANCEL also need
        // admitStart().
        operation(ProAgentLiveControl(port, manager.prefersProCardAudio()))
    }

    /** Handle of a running Agent Live status observation; cancelling [future] ends it. */
    internal class AgentLiveObservation(val future: Future<*>)

    /**
     * Polls the Agent Live status on the main thread and hands each status with the attachment it
     * was read on to [onStatus]; a failed read is skipped and polled again.
     */
    internal fun observeAgentLiveStatus(
        onStatus: (ProAgentLiveStatus, Pair<BleClient, Long>) -> Unit,
    ): AgentLiveObservation = AgentLiveObservation(
        CoroutineScope(Dispatchers.Main).future {
            /**
             * Runs until the future is cancelled. Each pass reads at most one status.
             */
            while (true) {
                // With no current attachment this pass does nothing but wait.
                observationEpoch()?.let { current ->
                    val observed = try {
                        withAgentLiveControl(current) { it.status() }
                    } catch (error: CancellationException) {
                        // A timeout counts as a failed read. Any other cancellation is rethrown,
                        // so cancelling the future ends the loop.
                        if (error is TimeoutCancellationException) null else throw error
                    } catch (error: Exception) {
                        // Any other failure is skipped and the next pass polls again.
                        null
                    }
                    // The attachment is compared again after the read, so a status read on a
                    // session that has since changed is not delivered.
                    if (observed != null && observationEpoch() == current) onStatus(observed, current)
                }
                // One second between passes, whether or not a read happened.
                delay(1_000)
            }
        },
    )

    /** Runs [block] on the current attachment once [admit] holds; [admit] also admits starts. */
    internal suspend fun exchange(
        admit: () -> Boolean,
        block: suspend (ProAgentLiveControl) -> Unit,
    ) {
        // Throws when nothing is attached. admit must hold before the session opens, and it is
        // passed on to gate each start or transmit command too.
        val current = checkNotNull(observationEpoch())
        check(admit())
        withAgentLiveControl(current, admit, block)
    }

    /** Reads the Agent Live status on the current attachment. */
    internal suspend fun agentLiveStatus(): ProAgentLiveStatus =
        withAgentLiveControl(checkNotNull(observationEpoch())) { it.status() }

    /**
     * The current observation must be on this same client instance, or this throws BLE attachment
     * changed.
     */
    private fun attachmentOf(ble: BleClient): Pair<BleClient, Long> =
        checkNotNull(observationEpoch()?.takeIf { it.first === ble }) { "BLE attachment changed" }

    /** Writes the Manus gateway profile to the card on [ble]. */
    internal suspend fun configureManusGateway(
        ble: BleClient,
        gateway: ProServerProfilesControl.Profile,
    ): ProAgentLiveStatus = withAgentLiveControl(attachmentOf(ble)) { it.configureManus(gateway) }

    /**
     * Starts Manus live on [ble] with the Manus profile the card holds; [grantGeneration] is the
     * consent generation the panel checked before the start.
     */
    @Suppress("UNUSED_PARAMETER")
    internal suspend fun startManusLive(ble: BleClient, grantGeneration: UUID): ProAgentLiveStatus =
        withAgentLiveControl(attachmentOf(ble)) { control ->
            control.startManus(checkNotNull(control.manusProfile()))
        }

    /** Stops a Manus live session on [ble]. */
    internal suspend fun stopManusLive(ble: BleClient): ProAgentLiveStatus =
        withAgentLiveControl(attachmentOf(ble)) { it.stopManus() }

    /**
     * Routes keyed live on [ble] to [route] while the session is idle and reports whether the card
     * reads back that route. No Hera profile reaches the transport, so HERA confirms the keyed
     * route the card already holds.
     */
    internal suspend fun selectKeyedLiveRoute(ble: BleClient, route: ProKeyedLiveRoute): Boolean =
        withAgentLiveControl(attachmentOf(ble)) { control ->
            val status = control.status()
            // Routing changes only while the session is not busy and its phase is one of the
            // panel's idle phases.
            check(!status.busy && status.phase in ProAgentLivePanel.idlePhases)
            when (route) {
                ProKeyedLiveRoute.DEVICE_DEFAULT -> {
                    // After routing to the device default, the keyed-live profile is re-read and
                    // classified. The result is true only if it comes back as DEVICE_DEFAULT.
                    control.routeToDeviceDefault()
                    ProKeyedLiveRoute.classify(control.keyedLiveProfile(), null) == route
                }
                ProKeyedLiveRoute.HERA -> {
                    // HERA only confirms the route the card already holds, and reports true
                    // without reading it back.
                    control.confirmExistingKeyedRoute()
                    true
                }
                // UNKNOWN sends nothing and reports false.
                ProKeyedLiveRoute.UNKNOWN -> false
            }
        }

    /**
     * The && chain binds tighter than ||. Commands outside the server EDIT, DEFAULT, COMMIT, UDP
     * and URL families always pass, while those five need AI consent. For example,
     * APP&SERVER&EDIT&x passes only with consent.
     */
    private fun authorizeAgentLiveCommand(command: String): Boolean =
        !command.startsWith("APP&SERVER&EDIT&") &&
            !command.startsWith("APP&SERVER&DEFAULT&") &&
            command != "APP&SERVER&COMMIT" &&
            !command.startsWith("APP&SERVER&UDP&") &&
            !command.startsWith("APP&SERVER&URL&") ||
            AiConsentGate.isAccepted()

    /** Configures the pairing gateway of a freshly bound card on the attached session. */
    internal suspend fun configureFreshPairingGateway(
        receipt: FreshCardGatewayBinding,
        attachment: Pair<BleClient, Long>,
        gateway: ProPairingGateway,
    ): Boolean {
        // One processor instance is fetched here and consulted for every command in this session.
        val intent = DeviceBindingProcessor.getInstance(context)
        // Each command is re-authorized: the receipt must still name this card on the same
        // attachment, the processor must admit it, and the gateway must permit that command.
        return withPort(
            minimumMtu = 247,
            log = {},
            authorizeCommand = {
                configureFreshPairingGatewayAdmits(receipt, attachment, intent) && gateway.permits(it)
            },
        ) { port, guard ->
            guard()
            port.freshPairingStep(gateway, receipt, this, attachment, intent)
        }
    }

    /** Whether [receipt] still names the target card on [attachment] and the binding admits it. */
    internal fun configureFreshPairingGatewayAdmits(
        receipt: FreshCardGatewayBinding,
        attachment: Pair<BleClient, Long>,
        processor: DeviceBindingProcessor,
    ): Boolean = receipt.deviceId == target.deviceId &&
        receipt.mac.equals(target.deviceMac, ignoreCase = true) &&
        observationEpoch() == attachment &&
        processor.admitsFreshCardGateway(receipt)

    /**
     * The 45-second timeout covers session setup, leasing and the whole operation.
     */
    private suspend fun <T> withPort(
        minimumMtu: Int, log: (String) -> Unit, onCommand: (String) -> Unit = {},
        captureAllowed: () -> Boolean = { true }, authorizeCommand: (String) -> Boolean = { true },
        operation: suspend (ProDemoPort, () -> Unit) -> T,
    ): T = withTimeout(45_000) {
        val ble = manager.bleClient ?: error("")
        val epoch = ble.currentSessionEpoch()
        // A new client or epoch gets a fresh tracker and drops the old listener before a new
        // recording-state observer is registered.
        if (captureBle !== ble || captureEpoch != epoch) {
            capture = ProCaptureIdentityTracker(); captureBle = ble; captureEpoch = epoch
            identityObserver = null; observeCapture(ble, epoch)
        }
        // The tracker is captured locally so this session's frames keep feeding it even if capture
        // is replaced later.
        val identity = capture
        // State is checked before the channel is leased, so a stale or busy link fails without
        // taking the lease.
        checkCurrent(ble, epoch, minimumMtu)
        // Frames are used only while the owner is valid and the epoch is unchanged. Each piece is
        // fed to the tracker, and only loggable pieces reach log.
        val logTap = { raw: String ->
            if (owner?.let(gate::isTokenValid) == true && ble.currentSessionEpoch() == epoch) {
                raw.split(*charArrayOf()).forEach { line ->
                    identity.observe(line)
                    if (ProDemoProtocol.isLoggable(line)) log("" + line)
                }
            }
        }
        // The channel is leased for the block's duration, with logTap receiving every frame.
        BleControlSession.withTap(
            ble, leaseChannel = true, onFrame = logTap,
            block = withPortBlock(
                this@ProDemoTransport, ble, epoch, minimumMtu, operation, identity,
                log, onCommand, authorizeCommand, captureAllowed,
            ),
        )
    }

    /**
     * Each wait for a command's replies is capped at 4 seconds, separate from withPort's 45-second
     * limit.
     */
    internal suspend fun receive(
        signals: Channel<BleControlSession.Signal>,
        command: String,
        terminal: (String) -> Boolean,
        checkCurrent: () -> Unit,
    ): List<String> = withTimeout(4_000) { awaitResponses(command, checkCurrent, signals, terminal) }

    companion object {
        internal val READ_QUERIES = setOf(
            "APP&CAPS&GET",
            "APP&UPLOAD&GET",
            "APP&UPLOAD&LIVE",
            "APP&NET&GET",
            "",
            "APP&UDP&GET",
        )

        /** Whether [raw] is a reply frame belonging to [command]. */
        internal fun acceptsFrame(command: String, raw: String): Boolean {
            // Without an element at index 1 of the split command, no frame is accepted.
            val family = command.split(*charArrayOf()).getOrNull(1) ?: return false
            // A reply usually matches on its family prefix. ROUTE commands also accept
            // MCU&CONTROL&ROUTE& frames, and RGB brightness commands accept MCU&BRIGHTNESS&
            // frames.
            return raw.startsWith("" + family + "&") || raw == "" + family ||
                family == "ROUTE" && raw.startsWith("MCU&CONTROL&ROUTE&") ||
                command == "APP&LIST&HERA" && raw.startsWith("") ||
                command.startsWith("APP&RGB&BRIGHTNESS&") && raw.startsWith("MCU&BRIGHTNESS&")
        }
    }
}
