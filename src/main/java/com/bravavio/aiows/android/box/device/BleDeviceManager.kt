package com.bravavio.aiows.android.box.device

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.content.Intent
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.connection.ConnectionManager
import com.ralsanix.ai.box.sdk.protocol.CardPairingInfo
import com.ralsanix.ai.box.sdk.protocol.DefaultDeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.clock.DeviceClockIdleEvidence
import com.bravavio.aiows.android.box.device.clock.DeviceClockTracker
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.common.network.bean.DeviceItem
import com.bravavio.aiows.android.box.device.model.BindState
import com.bravavio.aiows.android.box.device.model.BleDeviceInfo
import com.bravavio.aiows.android.box.device.prodemo.ProHeadsetFeedbackTracker
import com.bravavio.aiows.android.common.telemetry.PipelineOutcome
import com.bravavio.aiows.android.common.telemetry.PipelineReason
import com.bravavio.aiows.android.common.utils.LogRedact

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import com.bravavio.aiows.android.box.recording.RecordingManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The app's recorder device manager: one per process. It owns the SDK's [BleClient], the
 * connection state, the active device of the signed-in account, and the device key handshake.
 * [BleClientListener] feeds it the client's callbacks.
 */
class BleDeviceManager private constructor(val context: Context) {

    /**
     * Holds the single manager; creation goes through getInstance, and peekInstance reads it
     * without creating one.
     */
    companion object {
        private const val TAG = "BleDeviceManager"

        /**
         * Volatile so the unlocked first read in getInstance sees an instance that another thread
         * has fully published.
         */
        @Volatile
        private var instance: BleDeviceManager? = null

        /**
         * Double-checked creation: the second null check inside synchronized stops two threads
         * from both building a manager. The application context is kept when there is one, so an
         * Activity passed in is not held for the life of the process.
         */
        fun getInstance(context: Context): BleDeviceManager =
            instance ?: synchronized(this) {
                // instance is assigned before initialize runs, so a getInstance call made during
                // initialize on the same thread (synchronized is reentrant) returns this object
                // instead of building a second one.
                instance ?: BleDeviceManager(context.applicationContext ?: context).also {
                    instance = it
                    it.initialize()
                }
            }

        /** The manager only if something already created it; never creates one. */
        fun peekInstance(): BleDeviceManager? = instance
    }

    /**
     * The pairing INFO query of a Hera Clip card, for one transport session. [info] collects the
     * card's reply lines; expectedSavedKey is what the local record implies about the card's key.
     */
    class CardInfoProbe(
        val session: DeviceSession,
        val expectedSavedKey: Boolean?,
        val state: DeviceBindingState?,
    ) {
        /**
         * The probe flags are Volatile so a flag written on one thread is seen by the next read on
         * another without a lock.
         */
        @Volatile var submitted: Boolean = false
        /**
         * Filled with the card's INFO reply lines as they arrive for this probe's session.
         */
        internal val info = CardPairingInfo()
    }

    /**
     * The Bond (MR20) INFO probe before the handshake. The device reports its MAC and whether it
     * holds a saved key; [onResult] gets both (null when unknown) and whether the stream timed out.
     */
    class BondInfoProbe(
        val session: DeviceSession,
        val permitLegacy: Boolean,
        val onResult: (reportedMac: String?, hasSavedKey: Boolean?, streamTimedOut: Boolean) -> Unit,
    ) {
        /**
         * Progress flags of one Bond probe; every probe is tied to the transport session it was
         * started on.
         */
        @Volatile var submitted: Boolean = false
        @Volatile var acknowledged: Boolean = false
        @Volatile var explicitlyUnsupported: Boolean = false
        /**
         * Set by finishBondInfoProbe, which returns early once it is true, so onResult runs at
         * most once per probe.
         */
        @Volatile var resolved: Boolean = false
        @Volatile var legacy: Boolean = false
        /**
         * Set by handleMr20Message from a PairingMac reply while the key handshake is pending, and
         * only when this probe's session is the current transport.
         */
        @Volatile var mac: String? = null
        /**
         * Set from a SavedPairingKey reply under the same conditions as mac; it stays null when
         * the device never reported it, and onResult receives it that way.
         */
        @Volatile var saved: Boolean? = null
        @Volatile var collectFullWindow: Boolean = false
    }

    /** What started a device unbind. */
    enum class DeviceUnbindTrigger { USER, ACCOUNT_REMOVAL, SERVER_RECONCILE, RESET }

    // ---- core objects ----

    internal val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * SupervisorJob, so one failing child does not cancel the others; the IO dispatcher keeps
     * blocking storage work off the main thread.
     */
    internal val persistenceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Its snapshot's generation is the account epoch stamped on every DeviceSession and compared
     * by isCurrentAccountEpoch.
     */
    internal val accountEpochGate: AccountEpochGate = AccountEpochGates.get(context)
    /**
     * Lazy, so the binding processor is created on first use, which is during initialize through
     * refreshBoundDevices.
     */
    internal val bindingProcessor: DeviceBindingProcessor by lazy { DeviceBindingProcessor.getInstance(context) }
    /**
     * Owns the transport session, its readiness and pending device switches; every session check
     * in this class goes through it.
     */
    internal val deviceSessionCoordinator = DeviceSessionCoordinator(DeviceSessionCoordinatorTransport(this))
    /**
     * Matches unbind and reset replies, and status values, against the unbind in flight.
     */
    internal val unbindCoordinator = UnbindCoordinator()
    internal val clockIdleEvidence = DeviceClockIdleEvidence()
    internal val deviceClockTracker = DeviceClockTracker()
    internal val proHeadsetFeedback = ProHeadsetFeedbackTracker()
    internal val reconnectFeedbackGate = ReconnectFeedbackGate()
    internal val autoReconnectAttemptOwner = BackgroundReconnectAttemptOwner()
    /**
     * Produces the DeviceRuntimeStatus values published to deviceRuntimeStatus; each accept method
     * returns null when a reply does not belong to the tracked session identity.
     */
    internal val runtimeStatusStore = DeviceRuntimeStatusStore()
    internal val recordingPresenceStore = DeviceRecordingPresenceStore()
    /**
     * Lazy because it is built from the Context; it reports the login generation and login
     * recovery state per user.
     */
    internal val resumePointerStore: ResumeDevicePointerStore by lazy { ResumeDevicePointerStore.fromContext(context) }
    /**
     * Persists the active device per user id; hydrateActiveDevice reads it and setActiveDevice
     * writes it.
     */
    private val activeDeviceStore: ActiveDeviceStore by lazy { ActiveDeviceStore.fromContext(context) }
    /**
     * Serializes MR20 recording mode reads and changes; isMr20RecordingSettingsInProgress and the
     * default-VAD readiness check read isLocked. Kotlin's Mutex is not reentrant, so code already
     * holding it calls configureMr20ImportRecordingMode, which does not take it.
     */
    internal val mr20ModeMutex = Mutex()
    internal val mr20ModeWriteReplies = Mr20ModeWriteReplies<DeviceSession>()
    /** Each MR20 reply with the control session it came on, for the mode and VAD requests. */
    internal val mr20Replies = MutableSharedFlow<Pair<DeviceSession, Mr20Message>>(extraBufferCapacity = 16)
    /**
     * Fallback protocol used whenever a device type has no registered profile protocol.
     */
    val deviceProtocol: DeviceProtocol = DefaultDeviceProtocol()

    /**
     * Looked up on every access; null when the system service is not a BluetoothManager or it has
     * no adapter.
     */
    internal val bluetoothAdapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * The getter gets a different JVM name because the property's default getter would clash with
     * the explicit getBleClient() below.
     */
    @get:JvmName("bleClientOrNull")
    var bleClient: BleClient? = null
        /**
         * Only this module may replace the client, as initialize and connectToDevice do.
         */
        internal set

    fun getBleClient(): BleClient? = bleClient

    /**
     * Created together with the first client and reused by later connects;
     * disconnectUnderlyingLink disconnects through it before the client.
     */
    internal var connectionManager: ConnectionManager? = null
    /**
     * One listener instance is set on every client this manager creates or reuses, so callbacks
     * always reach this manager.
     */
    internal val bleClientListener = BleClientListener(this)

    // ---- observable state ----

    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    /**
     * Read-only view; updateConnectionState is the usual writer of the backing flow.
     */
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * The BleDeviceInfo of the connected device; acceptBattery copies battery levels into it and
     * the account switch clears it.
     */
    internal val _currentDevice = MutableStateFlow<BleDeviceInfo?>(null)

    @get:JvmName("currentDeviceFlow")
    val currentDevice: StateFlow<BleDeviceInfo?> = _currentDevice.asStateFlow()

    fun getCurrentDevice(): BleDeviceInfo? = _currentDevice.value

    internal val _activeDeviceRef = MutableStateFlow<DeviceRef?>(null)

    @get:JvmName("activeDeviceRefFlow")
    val activeDeviceRef: StateFlow<DeviceRef?> = _activeDeviceRef.asStateFlow()

    fun getActiveDeviceRef(): StateFlow<DeviceRef?> = activeDeviceRef

    /**
     * Starts as Loading stamped with the account generation at construction, until the server's
     * list or a failure replaces it.
     */
    internal val _boundDevicesState = MutableStateFlow<BoundDevicesState>(BoundDevicesState.Loading(accountEpochGate.snapshot().generation))
    val boundDevicesState: StateFlow<BoundDevicesState> = _boundDevicesState.asStateFlow()

    /**
     * Server-projected device list of the current account; reconcileServerDevices replaces it and
     * onDeviceUnbindConfirmed removes entries.
     */
    private val _boundDevices = MutableStateFlow<List<BoundDeviceSummary>>(emptyList())
    val boundDevices: StateFlow<List<BoundDeviceSummary>> = _boundDevices.asStateFlow()

    /**
     * UNKNOWN until reconcileServerDevices or onBindingServerConfirmed decides BOUND or UNBOUND;
     * reset on account switch.
     */
    private val _accountDeviceBindingStatus = MutableStateFlow(AccountDeviceBindingStatus.UNKNOWN)
    val accountDeviceBindingStatus: StateFlow<AccountDeviceBindingStatus> = _accountDeviceBindingStatus.asStateFlow()

    /**
     * With 16 extra buffer slots, tryEmit does not suspend while there is room; with no collector
     * the values are not kept.
     */
    internal val _pairingProgress = MutableSharedFlow<DeviceProvisioningProgress>(extraBufferCapacity = 16)
    /** Provisioning steps of the pairing operation in progress, for the connect page. */
    val pairingProgress: SharedFlow<DeviceProvisioningProgress> = _pairingProgress.asSharedFlow()

    /**
     * Published from runtimeStatusStore; updateConnectionState resets it through clearSession on
     * DISCONNECTED and beginSession on CONNECTED.
     */
    internal val _deviceRuntimeStatus = MutableStateFlow(DeviceRuntimeStatus())
    val deviceRuntimeStatus: StateFlow<DeviceRuntimeStatus> = _deviceRuntimeStatus.asStateFlow()

    /**
     * Idle, or Connecting with the original and target during switchActiveDevice; failure paths
     * set it back to Idle.
     */
    private val _switchState = MutableStateFlow<DeviceSwitchState>(DeviceSwitchState.Idle)
    val switchState: StateFlow<DeviceSwitchState> = _switchState.asStateFlow()

    /**
     * Non-null while an account removal is running; forceUnbind sets REMOVING or FAILED, and
     * onAccountRemovalServerResult reads it.
     */
    internal val _accountRemovalState = MutableStateFlow<DeviceAccountRemovalState?>(null)
    val accountRemovalState: StateFlow<DeviceAccountRemovalState?> = _accountRemovalState.asStateFlow()

    /**
     * Filled by the scan callback, one entry per address, sorted by signal strength.
     */
    private val _scannedDevices = MutableStateFlow<List<BleDeviceInfo>>(emptyList())
    val scannedDevices: StateFlow<List<BleDeviceInfo>> = _scannedDevices.asStateFlow()

    /** The same device list as [scannedDevices], for views that redraw on any device change. */
    val devicesFlow: StateFlow<List<BleDeviceInfo>> get() = scannedDevices

    /**
     * True only between a successful startScan and stopScanning or a scan failure.
     */
    private val _scanningState = MutableStateFlow(false)
    val scanningState: StateFlow<Boolean> = _scanningState.asStateFlow()

    /**
     * A change counter whose value has no meaning: each bump re-runs the combine in
     * currentDeviceOnlineActions and currentDeviceControlSessions so they re-derive the control
     * session.
     */
    private val _controlReadinessChanges = MutableStateFlow(0L)

    @get:JvmName("controlReadinessChangesFlow")
    val controlReadinessChanges: StateFlow<Long> = _controlReadinessChanges.asStateFlow()

    fun getControlReadinessChanges(): StateFlow<Long> = controlReadinessChanges

    /**
     * Releases are delivered as an increasing count, 1, 2, 3 and so on, from the AtomicLong below;
     * the 16-slot buffer lets tryEmit succeed without suspending while there is room.
     */
    private val _controlChannelReleases = MutableSharedFlow<Long>(extraBufferCapacity = 16)
    private val controlChannelReleaseCount = AtomicLong(0)

    @get:JvmName("controlChannelReleasesFlow")
    val controlChannelReleases: SharedFlow<Long> = _controlChannelReleases.asSharedFlow()

    fun getControlChannelReleases(): SharedFlow<Long> = controlChannelReleases

    /**
     * Incremented whenever recordingPresenceStore reports that the recorded presence changed, so
     * observers know to re-read it.
     */
    private val _recordingPresenceRevision = MutableStateFlow(0L)
    val recordingPresenceRevision: StateFlow<Long> = _recordingPresenceRevision.asStateFlow()

    /**
     * Holds the MR20 recording issue notices; report, current and dismiss all take the current
     * control session into account.
     */
    private val _mr20RecordingNotices = MutableStateFlow(Mr20RecordingNotices())
    val mr20RecordingNotices: StateFlow<Mr20RecordingNotices> = _mr20RecordingNotices.asStateFlow()

    /**
     * While true, queryDeviceRecordingStatus skips unforced queries and isDeviceBusy reports busy.
     */
    internal val _recordingAuthorityPending = MutableStateFlow(false)
    internal val _pauseResumeSupported = MutableStateFlow(false)

    // ---- connection / handshake bookkeeping (read and written by BleClientListener) ----

    internal var connectingDevice: BluetoothDevice? = null
    /**
     * Written by BleClientListener; this class only clears it on account switch.
     */
    internal var lastConnectedDevice: BleDeviceInfo? = null
    internal var currentDeviceAddress: String? = null
    /**
     * Reset to the first entry for reconnections and completed provisioning; connectToDevice and
     * prepareDeviceProvisioning set PROVISIONING for a new pairing.
     */
    internal var sessionPurpose: DeviceSessionPurpose = DeviceSessionPurpose.entries.first()
    /**
     * Consumed once by pairingGattOpenInterrupted when the caller's device and epochs match.
     */
    internal var interruptedPairingTransport: DeviceSession? = null
    internal var handshakeMtuReadySession: DeviceSession? = null
    internal var backgroundAvailabilityWaiting: Boolean = false
    /**
     * The waiting session with the login generation it was started under, recorded by
     * recordBackgroundAvailabilityContext.
     */
    internal var backgroundAvailabilityContext: Pair<DeviceSession, Int>? = null
    /**
     * Device and account epoch of a Bond INFO retry, set by restartLegacyBondTransport.
     */
    internal var legacyInfoRetry: Pair<DeviceRef, Long>? = null
    /**
     * The session that restartLegacyBondTransport restarted; pairingTransportMatches accepts the
     * caller's older transport epoch for it.
     */
    internal var legacyRetriedSession: DeviceSession? = null
    /**
     * Set by connectToDevice when requireBondInfo is true, tying the requirement to the device and
     * account epoch of that attempt.
     */
    internal var bondInfoRequiredForAttempt: Pair<DeviceRef, Long>? = null
    internal var bondInfoProbe: BondInfoProbe? = null
    internal var bondInfoJob: Job? = null
    internal var cardInfoProbe: CardInfoProbe? = null
    internal var cardInfoTimeout: Job? = null
    /**
     * While true, both message handlers accept only key replies (and the Bond probe's MAC and
     * saved-key reports) and drop the rest.
     */
    @Volatile internal var isKeyVerificationPending: Boolean = false
    /**
     * Reset at each connect and by clearAllKeys, set by onKeyVerified.
     */
    internal val keyVerificationHandled = AtomicBoolean(false)
    /**
     * The 8-second write-and-wait job of startKeyVerification; cancelled when the key is verified
     * or rejected.
     */
    internal var keyVerificationJob: Job? = null
    internal var mr20WifiCredentialSyncJob: Job? = null
    internal var deviceClockRequestJob: Job? = null
    internal var heartbeatJob: Job? = null
    internal var batteryQueryJob: Job? = null
    internal var connectionStatusQueryJob: Job? = null
    @Volatile internal var userIntentionalDisconnect: Boolean = false
    @Volatile internal var isAutoReconnecting: Boolean = false
    internal var autoReconnectAttemptJob: Job? = null
    internal var recordingControlSession: DeviceSession? = null
    internal var deferredRecordingStatusSession: DeviceSession? = null
    /**
     * Counter for pairing epochs, held separately from the account epoch.
     */
    private var pairingEpochCounter = AtomicLong(0)
    /**
     * The last pairing failure with the transport session it happened on; pairingFailedFor and
     * pairingFeedbackFor read it, and prepareDeviceProvisioning clears it.
     */
    private var pairingFailure: Pair<DeviceSession, DevicePairingFailureKind>? = null
    /**
     * The pairing stage reached on a session; notePairingFailure uses it as the failure kind when
     * the session matches.
     */
    private var pairingStage: Pair<DeviceSession?, DevicePairingFailureKind>? = null
    /**
     * Makes settleConnectionPipeline act once for each beginConnectionPipeline.
     */
    private var connectionPipelineOpen = false

    /**
     * Set from outside while files are synced; it adds to isDeviceBusy and busyReasons.
     */
    @Volatile var isFileSyncInProgress: Boolean = false

    /**
     * Only onAppForeground and onAppBackground change it; connects pass its inverse to the client
     * as the backgrounded flag.
     */
    @Volatile internal var appInForeground: Boolean = true
        private set

    fun isAppInForeground(): Boolean = appInForeground

    // ---- unbind bookkeeping ----

    @Volatile internal var isUnbinding: Boolean = false
    /**
     * The control session the unbind command was sent on; replies from any other session are not
     * matched by acceptUnbindReply.
     */
    internal var unbindSession: DeviceSession? = null
    /**
     * SystemClock.elapsedRealtime() when the unbind started, 0 when none runs; the timeout check
     * receives this start time.
     */
    internal var unbindStartTime: Long = 0L
    internal var unbindMode: DeviceUnbindMode = DeviceUnbindMode.entries.first()
    /**
     * Normalized MAC of the device being unbound, used for the network-unavailable broadcast.
     */
    internal var unbindDeviceAddress: String? = null
    internal var unbindPreflightSession: DeviceSession? = null
    /**
     * Binding state captured when the unbind started; its deviceId goes into the success and
     * failure notices.
     */
    internal var pendingUserUnbind: DeviceBindingState? = null
    /**
     * Account unbinds waiting to run, keyed by normalized MAC, so the same device recorded twice
     * keeps one entry.
     */
    private val pendingAccountUnbinds = mutableMapOf<String, DeviceBindingState>()

    // ---- OTA ----

    @Volatile private var otaInProgress: Boolean = false

    @get:JvmName("otaInProgressFlag")
    val isOtaInProgress: Boolean get() = otaInProgress

    fun isOtaInProgress(): Boolean = otaInProgress

    /** Set by the OTA controller for the length of a firmware upload. */
    fun setOtaInProgress(active: Boolean) {
        // The flag is set first, then the client's file-transfer watchdog is paused or resumed
        // with it, and readiness observers are bumped to re-check.
        otaInProgress = active
        bleClient?.setFileTransferWatchdogPaused(active)
        bumpControlReadiness()
    }

    @get:JvmName("deviceUnbindInProgressFlag")
    val isDeviceUnbindInProgress: Boolean get() = isUnbinding

    fun isDeviceUnbindInProgress(): Boolean = isUnbinding

    /** The phone's Bluetooth adapter exists and is switched off. */
    @get:JvmName("bluetoothPoweredOffFlag")
    val isBluetoothPoweredOff: Boolean get() = bluetoothAdapter?.isEnabled == false

    /**
     * False when there is no adapter at all, since null == false is false; only an existing,
     * switched-off adapter gives true.
     */
    fun isBluetoothPoweredOff(): Boolean = bluetoothAdapter?.isEnabled == false

    // ---- start ----

    private fun initialize() {
        // The listener is set before anything else, so the new client's callbacks already reach
        // this manager.
        bleClient = BleClient(context).also { it.setListener(bleClientListener) }
        // ConnectionManager wraps the client assigned on the previous line and runs on the
        // main-thread scope.
        connectionManager = ConnectionManager(bleClient!!, coroutineScope)
        // Must run before the reconnect request below, which reads the active device ref that
        // hydration sets.
        hydrateActiveDevice()
        // HeraApp's first-foreground call reaches only a manager that exists by then; a manager made
        // later (the app's start after a restart) asks for its remembered active device here.
        requestReconnectPairedDevice()
        // Started on the next main-loop turn: a RecordingManager whose construction created this
        // manager is registered by then, so the policy observes that instance, not a second one.
        coroutineScope.launch {
            // A failure to start the policy is only logged, so initialization still finishes.
            runCatching { observeBackgroundPolicy(coroutineScope) }
                .onFailure { Log.w(TAG, "后台策略观察未启动: ${it.message}") }
        }
    }

    /**
     * Loads the signed-in user's stored active device into the flow and the session coordinator,
     * then asks the server for the bound list; with no user, nothing changes.
     */
    private fun hydrateActiveDevice() {
        val userId = currentUserId() ?: return
        val active = activeDeviceStore.get(userId)
        _activeDeviceRef.value = active?.ref
        // The coordinator is told the active device under the current account generation, so later
        // session checks accept it.
        deviceSessionCoordinator.hydrateActive(active?.ref, accountEpochGate.snapshot().generation)
        refreshBoundDevices()
    }

    fun currentUserId(): String? = HybridAuthManager.getInstance(context).currentUserId

    /**
     * Both the generation must match and the gate must be OPEN: with generation 4 and state OPEN,
     * epoch 4 passes and epoch 3 fails; epoch 4 also fails while the gate is in any other state.
     */
    fun isCurrentAccountEpoch(epoch: Long): Boolean {
        val snapshot = accountEpochGate.snapshot()
        return snapshot.generation == epoch && snapshot.state == AccountEpochGate.State.OPEN
    }

    /**
     * False without a signed-in user; otherwise the resume pointer store decides for that user.
     */
    internal fun isLoginDeviceRecoveryPending(): Boolean {
        val userId = currentUserId() ?: return false
        return resumePointerStore.isLoginRecoveryPending(userId)
    }

    /**
     * True only while the same user is signed in, the connection's account epoch is still current
     * and open, and the expected session is still the control session.
     */
    internal fun isCurrent(owner: String, connectionEpoch: AccountEpochGate.Snapshot, expectedSession: DeviceSession): Boolean =
        currentUserId() == owner &&
            isCurrentAccountEpoch(connectionEpoch.generation) &&
            currentDeviceControlSession() == expectedSession

    // ---- connection state ----

    fun isConnected(): Boolean = bleClient?.isConnected() == true

    @get:JvmName("connectedFlag")
    val isConnected: Boolean get() = isConnected()

    fun isScanning(): Boolean = _scanningState.value

    /**
     * Repeating the current state returns at once, so observers are not bumped for nothing.
     * CONNECTED starts a runtime status session for the control session, DISCONNECTED clears it,
     * and every real change bumps control readiness.
     */
    internal fun updateConnectionState(state: ConnectionState) {
        if (_connectionState.value == state) return
        Log.d(TAG, "连接状态: ${_connectionState.value} -> $state")
        _connectionState.value = state
        if (state == ConnectionState.CONNECTED) {
            connectionSettledIfCurrent()
        }
        if (state == ConnectionState.DISCONNECTED) {
            _deviceRuntimeStatus.value = runtimeStatusStore.clearSession()
        }
        bumpControlReadiness()
    }

    /**
     * A settled connection clears the user-disconnect flag, so later foreground events may
     * reconnect again.
     */
    private fun connectionSettledIfCurrent() {
        userIntentionalDisconnect = false
        currentDeviceControlSession()?.let { session ->
            _deviceRuntimeStatus.value = runtimeStatusStore.beginSession(identityOf(session))
        }
    }

    /**
     * Incrementing the counter re-triggers the combine-based session flows even when the
     * connection state itself is unchanged.
     */
    private fun bumpControlReadiness() {
        _controlReadinessChanges.value = _controlReadinessChanges.value + 1
    }

    /** The live transport session, whatever its readiness. */
    internal fun currentTransportSession(): DeviceSession? = deviceSessionCoordinator.transportSession()

    /** True when the live transport belongs to the current account and the client's current epoch. */
    internal fun currentTransportCallbackAccepted(): Boolean {
        // Accepted only when there is a transport session and a client, the coordinator accepts
        // that session's device for the client's current epoch, and the session's account epoch is
        // still current and open.
        val session = currentTransportSession() ?: return false
        val client = bleClient ?: return false
        return deviceSessionCoordinator.accepts(session.ref, client.currentSessionEpoch(), session.accountEpoch) &&
            isCurrentAccountEpoch(session.accountEpoch)
    }

    /**
     * The session whose control link is connected and verified, or null. Only replies from this
     * session may change recording, files or settings.
     */
    /** The current control session with the client it runs on. */
    class ControlSessionEvent(val session: DeviceSession, val client: BleClient)

    /**
     * Pairs the control session with the client it runs on; null when either is missing.
     */
    private fun currentControlSessionEvent(): ControlSessionEvent? {
        val session = currentDeviceControlSession() ?: return null
        val client = bleClient ?: return null
        return ControlSessionEvent(session, client)
    }

    /** Each time the current device comes online on a (new) client: its session and client; null when it goes. */
    val currentDeviceOnlineActions: Flow<ControlSessionEvent?>
        get() = combine(connectionState, controlReadinessChanges) { _, _ -> currentControlSessionEvent() }
            .distinctUntilChanged { old, new -> old?.session == new?.session && old?.client === new?.client }

    /** The current control session each time it changes; null while there is none. */
    val currentDeviceControlSessions: Flow<ControlSessionEvent?>
        get() = combine(connectionState, controlReadinessChanges) { _, _ -> currentControlSessionEvent() }
            .distinctUntilChanged { old, new -> old?.session == new?.session }

    /** The session that recording callbacks installed now belong to. */
    fun captureRecordingCallbackSource(): DeviceSession? = currentDeviceControlSession()

    /**
     * Three gates in order: the connection state must be CONNECTED, a transport session must
     * exist, and that transport must be accepted for the current client and account epoch. Before
     * onKeyVerified the state is not CONNECTED, so no control session exists during the handshake.
     */
    fun currentDeviceControlSession(): DeviceSession? {
        if (_connectionState.value != ConnectionState.CONNECTED) return null
        val session = currentTransportSession() ?: return null
        if (!currentTransportCallbackAccepted()) return null
        return session
    }

    @get:JvmName("controlLinkReadyFlag")
    val isControlLinkReady: Boolean get() = isControlLinkReady()

    /**
     * Also needs the client to report a live link and no unbind to be running.
     */
    fun isControlLinkReady(): Boolean =
        bleClient?.isConnected() == true && currentDeviceControlSession() != null && !isUnbinding

    /**
     * The connection state counts only for the active device: with a transport to device A and
     * active device B, the answer is DISCONNECTED whatever the link does.
     */
    fun activeDeviceConnectionState(): ConnectionState {
        val active = _activeDeviceRef.value ?: return ConnectionState.DISCONNECTED
        val transport = currentTransportSession()
        return if (transport?.ref == active) _connectionState.value else ConnectionState.DISCONNECTED
    }

    /**
     * The current device is returned only when its normalized Bluetooth address equals the active
     * device's normalized MAC.
     */
    fun activeDeviceInfo(): BleDeviceInfo? {
        val active = _activeDeviceRef.value ?: return null
        return _currentDevice.value?.takeIf { info ->
            info.device?.address?.let(DeviceBindingState::normalizeMac) == active.normalizedMac
        }
    }

    /**
     * Looks up the active device in the server list; null when the list does not hold it yet.
     */
    fun activeBoundSummary(): BoundDeviceSummary? {
        val active = _activeDeviceRef.value ?: return null
        return _boundDevices.value.firstOrNull { it.ref == active }
    }

    /**
     * UNKNOWN without an active device; otherwise the server's model for its type and MAC.
     */
    fun activeDeviceModel(): DeviceModel =
        _activeDeviceRef.value?.let { deviceModelFor(it.type, it.normalizedMac) } ?: DeviceModel.UNKNOWN

    /** The model the server reports for this device; UNKNOWN when the device is not bound. */
    fun deviceModelFor(type: DeviceType, mac: String?): DeviceModel {
        // A null MAC gives UNKNOWN; the match needs the same device type and a case-insensitive
        // equal MAC. An MR20 that the server list does not hold falls back to the MR20 model
        // constant, and every other type to UNKNOWN.
        val normalized = mac?.let(DeviceBindingState::normalizeMac) ?: return DeviceModel.UNKNOWN
        return _boundDevices.value.firstOrNull {
            it.ref?.type == type && it.fullMac.equals(normalized, ignoreCase = true)
        }?.model ?: if (type == DeviceType.MR20) DeviceModel.HERA_BOND else DeviceModel.UNKNOWN
    }

    /** Like [deviceModelFor], but only a model the server confirmed: never guessed from the type. */
    fun confirmedDeviceModelFor(type: DeviceType, mac: String?): DeviceModel {
        // Same lookup as deviceModelFor without the MR20 fallback, so an unlisted MR20 gives
        // UNKNOWN.
        val normalized = mac?.let(DeviceBindingState::normalizeMac) ?: return DeviceModel.UNKNOWN
        return _boundDevices.value.firstOrNull {
            it.ref?.type == type && it.fullMac.equals(normalized, ignoreCase = true)
        }?.model ?: DeviceModel.UNKNOWN
    }

    fun prefersProCardAudio(): Boolean = activeDeviceModel() == DeviceModel.HERA_CARD_PRO

    /**
     * Needs both a current MR20 device and a registered MR20 profile.
     */
    fun supportsMr20RecordingControls(): Boolean =
        _currentDevice.value?.deviceType == DeviceType.MR20 &&
            DeviceProfileRegistry.profileFor(DeviceType.MR20) != null

    /**
     * The presence store decides from the control session and whether recording authority is still
     * pending.
     */
    fun currentDeviceRecordingPresence(): DeviceRecordingPresence =
        recordingPresenceStore.resolve(currentDeviceControlSession(), _recordingAuthorityPending.value)

    /**
     * Only the control session gets an answer; the card-mode firmware version is preferred, then
     * the general firmware version.
     */
    fun currentCardFirmwareVersion(session: DeviceSession?): String? {
        if (session == null || session != currentDeviceControlSession()) return null
        return _deviceRuntimeStatus.value.cardModeFirmware?.version ?: _deviceRuntimeStatus.value.firmwareVersion
    }

    fun diagnosticSnapshot(): BleClient.DiagnosticSnapshot? = bleClient?.diagnosticSnapshot()

    /** Busy when a transfer, recording authority, OTA or unbind is holding the device. */
    fun isDeviceBusy(): Boolean =
        otaInProgress || isUnbinding || isFileSyncInProgress || _recordingAuthorityPending.value ||
            BleControlSession.cellularConfigActive

    fun getPairedDeviceAddress(): String? = pairedDeviceAddress

    /** MAC of the current account's active device, normalized. */
    @get:JvmName("pairedDeviceAddressValue")
    val pairedDeviceAddress: String?
        get() = _activeDeviceRef.value?.normalizedMac

    /** The active bound device as a summary, refreshed from the server on [getPairedDevice]. */
    val pairedDevice: BoundDeviceSummary?
        get() {
            // Asks for a refresh, then returns the summary that activeBoundSummary holds when that
            // call returns.
            refreshBoundDevices()
            return activeBoundSummary()
        }

    /** Refresh the bound device list from the server; results land in [boundDevicesState]. */
    fun getPairedDevice() {
        refreshBoundDevices()
    }

    private fun refreshBoundDevices() {
        // Refresh failures are only logged; boundDevicesState keeps its previous value.
        runCatching { bindingProcessor.process("paired_device_refresh") }
            .onFailure { Log.w(TAG, "刷新已绑定设备失败: ${it.message}") }
    }

    /**
     * Null for a stale account epoch. The server list's deviceId is used first; without it, a
     * local binding in phase BOUND for the same device type supplies the id.
     */
    fun automaticImportBindingId(device: DeviceRef, epoch: Long): Int? {
        if (!isCurrentAccountEpoch(epoch)) return null
        return _boundDevices.value.firstOrNull { it.ref == device }?.deviceId
            ?: bindingProcessor.currentState(device.mac)
                ?.takeIf { it.phase == DeviceBindingPhase.BOUND && it.deviceType == device.type }?.deviceId
    }

    /**
     * True only while the current transport is for this normalized MAC and the client reports a
     * live link.
     */
    fun hasBindingTransportFor(mac: String?): Boolean {
        val normalized = mac?.let(DeviceBindingState::normalizeMac) ?: return false
        return currentTransportSession()?.ref?.normalizedMac == normalized && bleClient?.isConnected() == true
    }

    // ---- app lifecycle ----

    fun onAppForeground() {
        // Reconnects only from DISCONNECTED and only when the user did not disconnect on purpose.
        appInForeground = true
        bleClient?.setAppBackgrounded(false)
        if (_connectionState.value == ConnectionState.DISCONNECTED && !userIntentionalDisconnect) {
            requestReconnectPairedDevice()
        }
    }

    fun onAppBackground() {
        // The client is told it is backgrounded before the background policy is re-evaluated.
        appInForeground = false
        bleClient?.setAppBackgrounded(true)
        reevaluateBackgroundConnection("app_background")
    }

    internal fun reevaluateBackgroundConnection(reason: String) {
        // In the foreground nothing happens; in the background the reason is logged.
        if (appInForeground) return
        Log.d(TAG, "后台连接策略重新评估: $reason")
    }

    internal fun beginBackgroundAvailabilityWait() {
        // Skipped in the foreground or after an intentional disconnect, and without an active
        // device.
        if (appInForeground || userIntentionalDisconnect) return
        val ref = _activeDeviceRef.value ?: return
        // getRemoteDevice throws IllegalArgumentException for a malformed address; runCatching
        // turns that into an early return.
        val device = bluetoothAdapter?.runCatching { getRemoteDevice(ref.normalizedMac) }?.getOrNull() ?: return
        backgroundAvailabilityWaiting = true
        // A reconnection whose connect waits for the device to become available instead of failing
        // at once.
        connectToDevice(device, ref.type, isReconnection = true, waitForAvailability = true)
    }

    internal fun recordBackgroundAvailabilityContext(session: DeviceSession, loginGeneration: Int) {
        backgroundAvailabilityContext = session to loginGeneration
    }

    internal fun stopAutoReconnectMonitoring() {
        // The attempt job is cancelled and cleared, the flag dropped, and the attempt owner
        // retired.
        autoReconnectAttemptJob?.cancel()
        autoReconnectAttemptJob = null
        isAutoReconnecting = false
        autoReconnectAttemptOwner.retire()
    }

    internal fun reconnectFeedbackScope(): String? {
        // The scope key joins user id, account generation and active MAC with "|": user "u1" at
        // generation 3 gives "u1|3|" followed by the MAC. Null without an active device.
        val ref = _activeDeviceRef.value ?: return null
        return "${currentUserId()}|${accountEpochGate.snapshot().generation}|${ref.normalizedMac}"
    }

    /** Reconnect the account's active device. */
    fun requestReconnectPairedDevice(userInitiated: Boolean = false): ReconnectRequestResult {
        // Checks run in order: no active device gives NO_PAIRED_DEVICE, a missing or disabled
        // adapter gives BLUETOOTH_OFF, and an existing live transport to the same device gives
        // ALREADY_ACTIVE.
        val ref = _activeDeviceRef.value ?: return ReconnectRequestResult.NO_PAIRED_DEVICE
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) return ReconnectRequestResult.BLUETOOTH_OFF
        if (isConnected() && currentTransportSession()?.ref == ref) return ReconnectRequestResult.ALREADY_ACTIVE
        // A user's explicit request lifts an earlier intentional disconnect so later foreground
        // events may reconnect too.
        if (userInitiated) userIntentionalDisconnect = false
        // A malformed stored MAC makes getRemoteDevice throw; it is reported as NO_PAIRED_DEVICE.
        val device = runCatching { adapter.getRemoteDevice(ref.normalizedMac) }.getOrNull()
            ?: return ReconnectRequestResult.NO_PAIRED_DEVICE
        // A SecurityException from the connect path, such as a missing Bluetooth permission,
        // becomes PERMISSION_MISSING instead of propagating.
        return try {
            connectToDevice(device, ref.type, isReconnection = true)
            ReconnectRequestResult.STARTED
        } catch (e: SecurityException) {
            ReconnectRequestResult.PERMISSION_MISSING
        }
    }

    // ---- scanning ----

    private val scanCallback = object : ScanCallback() {
        // The advertised name is preferred, then the device's own name, which may throw without
        // permission and is then skipped; the stored binding name is passed to the registry as
        // well.
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            val uuids = result.scanRecord?.serviceUuids.orEmpty().map(ParcelUuid::getUuid)
            val name = DeviceProfileRegistry.resolveAdvertisementName(
                result.scanRecord?.deviceName ?: runCatching { device.name }.getOrNull(),
                getSavedDeviceName(device.address),
            )
            val profile = DeviceProfileRegistry.classifyAdvertisement(name, uuids)
            // Advertisements the registry cannot classify are ignored, so the list holds only
            // known device types.
            if (profile.type == DeviceType.UNKNOWN) return
            // A device is shown as BOUND_SELF only when its local binding is in phase BOUND;
            // anything else is UNKNOWN.
            val bound = bindingProcessor.currentState(device.address)?.phase == DeviceBindingPhase.BOUND
            val info = BleDeviceInfo(
                device = device,
                name = name ?: fallbackDeviceName(device.address),
                rssi = result.rssi,
                bindState = if (bound) BindState.BOUND_SELF else BindState.UNKNOWN,
                deviceType = profile.type,
                profileId = profile.id,
                isConnectable = result.isConnectable,
            )
            // Any earlier entry with the same address is replaced, then the list is re-sorted
            // strongest first: devices at -40 and -70 dBm come out in that order.
            val others = _scannedDevices.value.filterNot { it.device?.address == device.address }
            _scannedDevices.value = (others + info).sortedByDescending { it.rssi }
        }

        // A failed scan only clears the scanning flag; the devices found so far stay listed.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "扫描失败: $errorCode")
            _scanningState.value = false
        }
    }

    /**
     * Returns without a scan when one is running, the adapter is missing or off, or there is no LE
     * scanner.
     */
    @SuppressLint("MissingPermission")
    fun startScanning() {
        if (_scanningState.value) return
        val scanner = bluetoothAdapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return
        // The list is cleared before each new scan, so only results of this scan are shown.
        _scannedDevices.value = emptyList()
        try {
            scanner.startScan(scanCallback)
            // The flag turns true only after startScan returned; a SecurityException leaves it
            // false and is only logged.
            _scanningState.value = true
        } catch (e: SecurityException) {
            Log.e(TAG, "缺少扫描权限", e)
        }
    }

    /**
     * Stopping is best effort: exceptions from stopScan are swallowed, and the flag is cleared
     * either way.
     */
    @SuppressLint("MissingPermission")
    fun stopScanning() {
        if (!_scanningState.value) return
        runCatching { bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        _scanningState.value = false
    }

    // ---- connecting ----

    internal fun getSavedDeviceName(mac: String): String? =
        bindingProcessor.currentState(mac)?.deviceName?.takeIf { it.isNotBlank() }

    /**
     * Built from the last four hex digits of the normalized MAC: for AA:BB:CC:DD:EE:FF the colons
     * are removed to give AABBCCDDEEFF, and the result is "Hera_EEFF".
     */
    internal fun fallbackDeviceName(mac: String): String =
        "Hera_" + DeviceBindingState.normalizeMac(mac).replace(":", "").takeLast(4)

    @SuppressLint("MissingPermission")
    internal fun buildDeviceInfo(device: BluetoothDevice, resolvedName: String, isConnected: Boolean): BleDeviceInfo {
        // Type comes first from the live transport of the same MAC, then from a scanned entry with
        // that address, then from classifying the resolved name without service UUIDs.
        val type = currentTransportSession()?.takeIf { it.ref.normalizedMac == DeviceBindingState.normalizeMac(device.address) }?.ref?.type
            ?: _scannedDevices.value.firstOrNull { it.device?.address == device.address }?.deviceType
            ?: DeviceProfileRegistry.classifyAdvertisement(resolvedName, emptyList()).type
        val bound = bindingProcessor.currentState(device.address)?.phase == DeviceBindingPhase.BOUND
        // RSSI is 0 because the entry is built without a scan result; the device is marked
        // connectable.
        return BleDeviceInfo(
            device = device,
            name = resolvedName,
            rssi = 0,
            isConnected = isConnected,
            bindState = if (bound) BindState.BOUND_SELF else BindState.UNKNOWN,
            deviceType = type,
            profileId = DeviceProfileRegistry.profileFor(type)?.id ?: DeviceProfileId.UNKNOWN,
            isConnectable = true,
        )
    }

    /** Start a GATT connection to [device] as [type]; the state becomes CONNECTING. */
    fun connectToDevice(
        device: BluetoothDevice,
        type: DeviceType,
        isReconnection: Boolean = false,
        requireBondInfo: Boolean = false,
        waitForAvailability: Boolean = false,
    ) {
        // The profile may be null; the GATT profile then falls back to the SDK's default constant.
        val profile = DeviceProfileRegistry.profileFor(type)
        // An existing client is reused; otherwise a new one is created and stored.
        val client = bleClient ?: BleClient(context).also { bleClient = it }
        // The listener and background flag are set again on every connect, so a newly created
        // client gets them too.
        client.setListener(bleClientListener)
        client.setAppBackgrounded(!appInForeground)
        if (connectionManager == null) connectionManager = ConnectionManager(client, coroutineScope)
        connectingDevice = device
        // Key flags are reset so replies of the earlier link cannot count for this attempt.
        keyVerificationHandled.set(false)
        isKeyVerificationPending = false
        sessionPurpose = if (isReconnection) DeviceSessionPurpose.entries.first() else DeviceSessionPurpose.PROVISIONING
        // CONNECTING is published and the pipeline opened before the connect call, so observers
        // see the attempt before any callback.
        updateConnectionState(ConnectionState.CONNECTING)
        beginConnectionPipeline(type, if (isReconnection) "auto" else "manual")
        client.connect(device, profile?.gatt ?: com.ralsanix.ai.box.sdk.BleConstants.HERA_CLIP_GATT_PROFILE, waitForAvailability)
        val ref = DeviceRef(device.address, type)
        val epoch = accountEpochGate.snapshot().generation
        // Only attempts that require Bond INFO record the device and the account generation at the
        // time of the call.
        if (requireBondInfo) bondInfoRequiredForAttempt = ref to epoch
        // The transport session is stamped with the client epoch read after connect was called.
        trackTransportForConnect(device.address, type)
    }

    /**
     * UNKNOWN types and a missing client are never tracked; otherwise the coordinator decides
     * whether it took the new session.
     */
    internal fun trackTransportForConnect(address: String, type: DeviceType): Boolean {
        if (type == DeviceType.UNKNOWN) return false
        val client = bleClient ?: return false
        val session = DeviceSession(DeviceRef(address, type), client.currentSessionEpoch(), accountEpochGate.snapshot().generation)
        return deviceSessionCoordinator.trackTransport(session)
    }

    /**
     * Opens the pipeline; a second open before settling simply keeps it open.
     */
    internal fun beginConnectionPipeline(type: DeviceType, origin: String) {
        connectionPipelineOpen = true
        Log.d(TAG, "连接流水开始: type=$type origin=$origin")
    }

    /**
     * Only the first settle after an open is logged, so a pipeline is never settled twice.
     */
    internal fun settleConnectionPipeline(outcome: PipelineOutcome, reason: PipelineReason) {
        if (!connectionPipelineOpen) return
        connectionPipelineOpen = false
        Log.d(TAG, "连接流水结束: $outcome $reason")
    }

    /** Close the GATT link without touching the session bookkeeping. */
    internal fun disconnectUnderlyingLink(reason: String) {
        // Both the manager and the client are asked to disconnect; the coordinator's session
        // bookkeeping is left as it is.
        Log.d(TAG, "关闭底层链路: $reason")
        connectionManager?.disconnect()
        bleClient?.disconnect()
    }

    /** Disconnect on the user's or a caller's behalf; the device stays the account's active device. */
    fun disconnectDevice(userIntentional: Boolean = true, clearAttachment: Boolean = false) {
        // Background reconnect, heartbeat and battery polling stop first, so none of them writes
        // to a link being torn down.
        userIntentionalDisconnect = userIntentional
        stopAutoReconnectMonitoring()
        stopHeartbeatMonitoring()
        stopBatteryQuery()
        // With clearAttachment the coordinator's retireTransport handles the teardown instead of
        // closing the link here.
        if (clearAttachment) {
            deviceSessionCoordinator.retireTransport()
        } else {
            disconnectUnderlyingLink("disconnect_device")
        }
        // DISCONNECTED is published in both branches; it also clears the runtime status session.
        updateConnectionState(ConnectionState.DISCONNECTED)
    }

    /** Disconnect everything before the account changes; returns once the state is DISCONNECTED. */
    suspend fun quiesceConnectionForAccountSwitch() {
        // Scanning and the link stop, the coordinator forgets its sessions, and the call suspends
        // until the state is DISCONNECTED, which disconnectDevice has just set.
        stopScanning()
        disconnectDevice(userIntentional = true)
        deviceSessionCoordinator.clear()
        _connectionState.first { it == ConnectionState.DISCONNECTED }
    }

    /** After the account switch was verified: forget the previous account's device state. */
    suspend fun clearPairedDeviceForAccountSwitchVerified() {
        // The previous account's device view is cleared after the link is quiet, and bound devices
        // go back to Loading under the current generation.
        quiesceConnectionForAccountSwitch()
        _currentDevice.value = null
        lastConnectedDevice = null
        currentDeviceAddress = null
        _activeDeviceRef.value = null
        _boundDevices.value = emptyList()
        _boundDevicesState.value = BoundDevicesState.Loading(accountEpochGate.snapshot().generation)
        _accountDeviceBindingStatus.value = AccountDeviceBindingStatus.UNKNOWN
        _accountRemovalState.value = null
        pendingAccountUnbinds.clear()
    }

    /** The device keys held by this manager for the signed-out account. */
    fun clearAllKeys() {
        // Also resets keyVerificationHandled, so a later handshake is treated as unhandled.
        KeyManager.getInstance(context).clearAllKeys()
        keyVerificationHandled.set(false)
    }

    /**
     * Only the current transport session can be restarted. The retry markers are recorded and the
     * running probe dropped before the link is closed, so replies of the old link cannot feed a
     * new probe.
     */
    internal fun restartLegacyBondTransport(session: DeviceSession, device: BluetoothDevice? = connectingDevice): Boolean {
        val target = device ?: return false
        if (currentTransportSession() != session) return false
        legacyInfoRetry = session.ref to session.accountEpoch
        legacyRetriedSession = session
        bondInfoProbe = null
        bondInfoJob?.cancel()
        disconnectUnderlyingLink("legacy_bond_retry")
        val client = bleClient ?: return false
        // The same device is connected again with its type's GATT profile; without a profile it
        // returns false after the link is already closed.
        client.connect(target, DeviceProfileRegistry.profileFor(session.ref.type)?.gatt ?: return false)
        // The coordinator is first asked to carry the pending session over to the new client
        // epoch; if it declines, a fresh transport is tracked.
        return deviceSessionCoordinator.retryPendingTransport(session, client.currentSessionEpoch()) ||
            trackTransportForConnect(target.address, session.ref.type)
    }

    // ---- key verification ----

    /** Send the stored device key (or a fresh one for a new binding) and wait for the device's reply. */
    internal fun startKeyVerification(deviceAddress: String) {
        // Needs a client and a transport session; the card INFO timeout and any earlier key job
        // are cancelled first.
        val client = bleClient ?: return
        val session = currentTransportSession() ?: return
        cardInfoTimeout?.cancel()
        keyVerificationJob?.cancel()
        val keyManager = KeyManager.getInstance(context)
        // A stored key is reused; otherwise 16 hex characters of a random UUID are saved and sent.
        // For 123e4567-e89b-12d3-a456-426614174000 the dashes are removed and the first 16
        // characters, 123e4567e89b12d3, become the key.
        val key = keyManager.getDeviceKey(deviceAddress)
            ?: UUID.randomUUID().toString().replace("-", "").take(16).also { keyManager.saveDeviceKey(deviceAddress, it) }
        val protocol = DeviceProfileRegistry.profileFor(session.ref.type)?.protocol ?: deviceProtocol
        // A failed write fails at once. Otherwise the job waits 8 s and fails only if verification
        // is still pending on the same transport, since onKeyVerified cancels this job and clears
        // the pending flag.
        keyVerificationJob = coroutineScope.launch {
            if (!client.write(protocol.buildSetKey(key))) {
                handleKeyVerificationFailure("密钥写入失败")
                return@launch
            }
            delay(8_000L)
            if (isKeyVerificationPending && currentTransportSession() == session) {
                handleKeyVerificationFailure("密钥验证超时")
            }
        }
    }

    /** The device accepted the key: the link becomes the control link of this session. */
    internal fun onKeyVerified(session: DeviceSession) {
        // A reply for a session that is no longer the transport is ignored.
        if (currentTransportSession() != session) return
        isKeyVerificationPending = false
        keyVerificationHandled.set(true)
        keyVerificationJob?.cancel()
        keyVerificationJob = null
        bindingProcessor.confirmBindOnDevice(session.ref.mac)
        // Readiness is tried as a pending session, then as the active transport; when both
        // decline, the coordinator is hydrated with this device and epoch.
        deviceSessionCoordinator.markReady(session) || deviceSessionCoordinator.markActiveTransportReady(session) ||
            run { deviceSessionCoordinator.hydrateActive(session.ref, session.accountEpoch); true }
        // The active device is set before CONNECTED is published, because switchActiveDevice reads
        // it as soon as the state turns CONNECTED, and connectionSettledIfCurrent needs the
        // coordinator to accept the session marked ready above.
        setActiveDevice(session.ref)
        updateConnectionState(ConnectionState.CONNECTED)
        _switchState.value = DeviceSwitchState.Idle
        // Polling starts only after the state is CONNECTED, since both loops stop when there is no
        // control session.
        startHeartbeatMonitoring()
        startBatteryQuery()
        // Clock sync runs only for profiles with the timeSync capability and carries this
        // session's identity, so it can be dropped if the session changes meanwhile.
        DeviceProfileRegistry.profileFor(session.ref.type)?.takeIf { it.capabilities.timeSync }?.let { profile ->
            coroutineScope.launch { syncDeviceTimeAfterDelay(profile, identityOf(session)) }
        }
    }

    /** A task started after the key handshake runs only while that handshake's session is still the control link. */
    internal fun postHandshakeTaskStillValid(task: String, identity: DeviceSessionIdentity?): Boolean {
        // Valid only when the identity is non-null and equals the identity of the current control
        // session; otherwise the skip is logged.
        val valid = identity != null && currentDeviceControlSession()?.let(::identityOf) == identity
        if (!valid) Log.d(TAG, "$task 跳过: 会话已变化")
        return valid
    }

    /**
     * Sets the device's clock to the phone's local time; the device's acknowledgement lands in [deviceRuntimeStatus]
     * and, for a bound device, the sync is journaled and reported ([syncDeviceTimeWithPersistence]).
     */
    internal fun syncDeviceTime(identity: DeviceSessionIdentity?) {
        // The request is sent only when the caller's identity still matches the current control
        // session, so a delayed sync cannot reach a newer link.
        val session = currentDeviceControlSession() ?: return
        val current = identityOf(session)
        if (current != identity) return
        deviceClockRequestJob = coroutineScope.launch { syncDeviceTimeWithPersistence(session, current) }
    }

    /**
     * The transport session is read before any teardown so the failure can be recorded against it.
     * Pending probes and jobs are cancelled, the pipeline is settled as failed, and the link is
     * closed before DISCONNECTED is published.
     */
    internal fun handleKeyVerificationFailure(reason: String) {
        Log.w(TAG, "密钥验证失败: $reason")
        val session = currentTransportSession()
        isKeyVerificationPending = false
        keyVerificationJob?.cancel()
        keyVerificationJob = null
        cardInfoProbe = null
        cardInfoTimeout?.cancel()
        bondInfoProbe = null
        bondInfoJob?.cancel()
        if (session != null) pairingFailure = session to DevicePairingFailureKind.VERIFICATION_REJECTED
        settleConnectionPipeline(PipelineOutcome.FAILED, PipelineReason.GATT_CONNECT_FAILED)
        disconnectUnderlyingLink("key_verification_failed")
        updateConnectionState(ConnectionState.DISCONNECTED)
    }

    /**
     * Only the current probe, compared by identity, is finished, and only once; its job is
     * cancelled before onResult gets the collected MAC and saved-key values.
     */
    internal fun finishBondInfoProbe(probe: BondInfoProbe, timedOut: Boolean = false) {
        if (bondInfoProbe !== probe || probe.resolved) return
        probe.resolved = true
        bondInfoJob?.cancel()
        bondInfoJob = null
        probe.onResult(probe.mac, probe.saved, timedOut)
    }

    // ---- pairing progress ----

    internal fun notePairingStage(kind: DevicePairingFailureKind, session: DeviceSession? = currentTransportSession()) {
        // The default argument is evaluated at call time, so the stage is tied to the transport
        // live at that moment.
        pairingStage = session to kind
    }

    internal fun notePairingFailure(session: DeviceSession?) {
        // Recorded only for a known session while the key handshake is pending. The noted stage is
        // used when it belongs to the same session, otherwise the failure kind is CONNECTION.
        if (session == null || !isKeyVerificationPending) return
        val stage = pairingStage?.takeIf { it.first == session }?.second ?: DevicePairingFailureKind.CONNECTION
        pairingFailure = session to stage
    }

    /**
     * The current client's transport epoch; null without a client.
     */
    fun pairingTransportEpoch(): Long? = bleClient?.currentSessionEpoch()

    /**
     * Device and account epoch must match; a null transportEpoch matches any transport. A failure
     * at transport epoch 7 answers true for 7 or null and false for 8.
     */
    fun pairingFailedFor(ref: DeviceRef, pairingEpoch: Long, transportEpoch: Long?): Boolean {
        val failed = pairingFailure?.first ?: return false
        return failed.ref == ref && failed.accountEpoch == pairingEpoch &&
            (transportEpoch == null || failed.transportEpoch == transportEpoch)
    }

    fun pairingFeedbackFor(ref: DeviceRef, pairingEpoch: Long, transportEpoch: Long?): DevicePairingFailureKind? =
        pairingFailure?.takeIf { pairingFailedFor(ref, pairingEpoch, transportEpoch) }?.second

    /**
     * Matches the control session by device and account epoch; the transport epoch matches
     * directly, or through the legacy restart: the retried session equals the current one with its
     * transport epoch replaced by the caller's older one.
     */
    fun pairingTransportMatches(ref: DeviceRef, pairingEpoch: Long, transportEpoch: Long?): Boolean {
        val session = currentDeviceControlSession() ?: return false
        return session.ref == ref && session.accountEpoch == pairingEpoch &&
            (transportEpoch == null || session.transportEpoch == transportEpoch ||
                legacyRetriedSession == session.copy(transportEpoch = transportEpoch))
    }

    /**
     * A match consumes the interrupted marker, so each interruption is reported once.
     */
    fun pairingGattOpenInterrupted(ref: DeviceRef, pairingEpoch: Long, transportEpoch: Long?): Boolean {
        val interrupted = interruptedPairingTransport ?: return false
        if (interrupted.ref != ref || interrupted.accountEpoch != pairingEpoch ||
            (transportEpoch != null && interrupted.transportEpoch != transportEpoch)) return false
        interruptedPairingTransport = null
        return true
    }

    /**
     * Blocked while OTA, unbind or file sync runs; otherwise old pairing results are cleared and
     * the purpose set to provisioning.
     */
    fun prepareDeviceProvisioning(target: DeviceRef): DeviceProvisioningStart {
        val reasons = busyReasons()
        if (reasons.isNotEmpty()) return DeviceProvisioningStart.Blocked(reasons)
        pairingFailure = null
        pairingStage = null
        // The link of another device is released, so the connect page opens the target's own link.
        if (currentTransportSession()?.let { it.ref != target } == true) disconnectDevice(userIntentional = true)
        sessionPurpose = DeviceSessionPurpose.PROVISIONING
        return DeviceProvisioningStart.Allowed
    }

    /** What keeps [target]'s provisioning from starting now: the manager's busy work and the file channel. */
    internal fun provisioningDecision(target: DeviceRef): DeviceSwitchDecision {
        // Adds the file channel's busy state to the manager's own reasons; an absent coordinator
        // counts as not busy.
        val fileChannel = com.bravavio.aiows.android.box.filesync.FileSyncCoordinator.peekInstance()?.isFileTransferChannelBusy() == true
        val reasons = busyReasons() + listOfNotNull(DeviceSwitchBusyReason.FILE_CHANNEL.takeIf { fileChannel })
        return if (reasons.isEmpty()) DeviceSwitchDecision.Allowed else DeviceSwitchDecision.Blocked(reasons)
    }

    /** Provisioning of [target] admitted while [accountEpoch], [source], [active] and [targetIsCurrent] still hold. */
    suspend fun prepareDeviceProvisioningSafely(
        target: DeviceRef,
        accountEpoch: Long,
        source: DeviceSession?,
        active: DeviceRef?,
        targetIsCurrent: () -> Boolean,
    ): DeviceProvisioningStart = SafeProvisioningAction(
        this, accountEpoch, source, active, targetIsCurrent, target,
        com.bravavio.aiows.android.box.filesync.FileSyncCoordinator.getInstance(context),
    )()

    /** The live control session of [ref] under [accountEpoch] that a resumed provisioning picks up; null when there is none. */
    fun resumableProvisioningSession(ref: DeviceRef, accountEpoch: Long): DeviceSession? =
        currentDeviceControlSession()?.takeIf { it.ref == ref && it.accountEpoch == accountEpoch }

    /**
     * A stale account epoch is ignored; only a transport for the target that never became a
     * control session is disconnected, so a verified link stays up.
     */
    fun cancelDeviceProvisioning(target: DeviceRef, epoch: Long? = null) {
        if (epoch != null && !isCurrentAccountEpoch(epoch)) return
        val transport = currentTransportSession()
        if (transport?.ref == target && currentDeviceControlSession() == null) {
            disconnectDevice(userIntentional = true)
        }
    }

    /**
     * Reasons are picked from the enum by name: the OTA one uses first, which throws if no entry
     * name contains OTA, while the unbind and file-sync lookups use firstOrNull and add nothing
     * when no name matches.
     */
    private fun busyReasons(): Set<DeviceSwitchBusyReason> = buildSet {
        if (otaInProgress) add(DeviceSwitchBusyReason.entries.first { it.name.contains("OTA") })
        if (isUnbinding) DeviceSwitchBusyReason.entries.firstOrNull { it.name.contains("UNBIND") }?.let(::add)
        if (isFileSyncInProgress) DeviceSwitchBusyReason.entries.firstOrNull { it.name.contains("SYNC") || it.name.contains("FILE") }?.let(::add)
    }

    // ---- active device / switching ----

    private fun setActiveDevice(ref: DeviceRef) {
        // Publishes the ref and stores it for the signed-in user; with no user, only the flow
        // changes.
        _activeDeviceRef.value = ref
        currentUserId()?.let { activeDeviceStore.set(ActiveDevice(it, ref)) }
    }

    /**
     * The account epoch is checked, and the target must be in the bound list before the
     * coordinator is asked to begin the switch.
     */
    suspend fun switchActiveDevice(target: DeviceRef): DeviceSwitchOutcome {
        val epoch = accountEpochGate.snapshot().generation
        if (!isCurrentAccountEpoch(epoch)) return DeviceSwitchOutcome.AccountChanged
        val original = _activeDeviceRef.value
        if (_boundDevices.value.none { it.ref == target }) return DeviceSwitchOutcome.TargetUnavailable
        // An exception from beginSwitch is logged and reported as Failed with the original device.
        val started = try {
            deviceSessionCoordinator.beginSwitch(target, epoch, busyReasons())
        } catch (e: Exception) {
            Log.w(TAG, "切换设备失败: ${e.message}")
            return DeviceSwitchOutcome.Failed(target, original)
        }
        return when (started) {
            is DeviceSwitchResult.AlreadyActive -> DeviceSwitchOutcome.AlreadyActive(target)
            is DeviceSwitchResult.Blocked -> DeviceSwitchOutcome.Blocked(started.reasons)
            is DeviceSwitchResult.SwitchInProgress -> DeviceSwitchOutcome.Blocked(emptySet())
            is DeviceSwitchResult.Started -> {
                _switchState.value = DeviceSwitchState.Connecting(original, target)
                // Waits up to 15 s for the state to reach CONNECTED or DISCONNECTED; a timeout
                // yields null.
                val connected = withTimeoutOrNull(15_000L) {
                    _connectionState.first { it == ConnectionState.CONNECTED || it == ConnectionState.DISCONNECTED }
                }
                // Success needs both CONNECTED and the target as active device, which
                // onKeyVerified sets; anything else fails the pending switch and reports the
                // original device.
                if (connected == ConnectionState.CONNECTED && _activeDeviceRef.value == target) {
                    _switchState.value = DeviceSwitchState.Idle
                    DeviceSwitchOutcome.Success(target)
                } else {
                    failPendingSwitch(started.session, "switch timeout")
                    DeviceSwitchOutcome.Failed(target, original)
                }
            }
        }
    }

    /** Make [failure]'s target the active device without a connection. */
    suspend fun selectActiveDeviceOffline(failure: DeviceSwitchOutcome.Failed, accountEpoch: Long): DeviceSwitchOutcome {
        // The coordinator's sessions are cleared before the target is made active and hydrated, so
        // no earlier session stays accepted.
        if (!isCurrentAccountEpoch(accountEpoch)) return DeviceSwitchOutcome.AccountChanged
        deviceSessionCoordinator.clear()
        setActiveDevice(failure.target)
        deviceSessionCoordinator.hydrateActive(failure.target, accountEpoch)
        _switchState.value = DeviceSwitchState.Idle
        return DeviceSwitchOutcome.Success(failure.target)
    }

    internal fun failPendingSwitch(session: DeviceSession, reason: String) {
        // Nothing is logged or reset unless the coordinator actually marked this session failed.
        if (!deviceSessionCoordinator.markFailed(session)) return
        Log.w(TAG, "设备切换失败: $reason")
        _switchState.value = DeviceSwitchState.Idle
    }

    internal fun finishRestoreAfterDisconnect(session: DeviceSession?, reason: String) {
        // Only an ongoing restore is ended; other switch states are left as they are.
        if (_switchState.value is DeviceSwitchState.Restoring) {
            Log.w(TAG, "恢复原设备结束: $reason")
            _switchState.value = DeviceSwitchState.Idle
        }
    }

    // ---- heartbeat / battery ----

    internal fun startHeartbeatMonitoring() {
        // Any previous heartbeat is cancelled. Every 30 s a status request goes to the control
        // session; the loop ends the first time no control session exists.
        heartbeatJob?.cancel()
        heartbeatJob = coroutineScope.launch {
            while (true) {
                delay(30_000L)
                val session = currentDeviceControlSession() ?: break
                val protocol = DeviceProfileRegistry.profileFor(session.ref.type)?.protocol ?: deviceProtocol
                bleClient?.write(protocol.buildGetStatus())
            }
        }
    }

    internal fun stopHeartbeatMonitoring() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    internal fun startBatteryQuery() {
        // The first query runs after 1 s, then every 60 s while a control session exists.
        batteryQueryJob?.cancel()
        batteryQueryJob = coroutineScope.launch {
            delay(1_000L)
            while (currentDeviceControlSession() != null) {
                queryBatteryStatusOnce()
                delay(60_000L)
            }
        }
    }

    internal fun stopBatteryQuery() {
        batteryQueryJob?.cancel()
        batteryQueryJob = null
    }

    /**
     * The request is marked for this session identity before writing and unmarked when the write
     * is not accepted; when the store refuses the mark, nothing is sent.
     */
    internal fun queryBatteryStatusOnce() {
        val session = currentDeviceControlSession() ?: return
        val identity = identityOf(session)
        if (!runtimeStatusStore.markBatteryRequest(identity)) return
        val protocol = DeviceProfileRegistry.profileFor(session.ref.type)?.protocol ?: deviceProtocol
        if (bleClient?.write(protocol.buildQueryBattery()) != true) runtimeStatusStore.cancelBatteryRequest(identity)
    }

    /**
     * Firmware is tracked under the first DeviceFirmwareComponent entry; the mark is undone when
     * the write fails.
     */
    internal fun queryFirmwareVersionOnce() {
        val session = currentDeviceControlSession() ?: return
        val identity = identityOf(session)
        if (!runtimeStatusStore.markFirmwareRequest(identity, DeviceFirmwareComponent.entries.first())) return
        val protocol = DeviceProfileRegistry.profileFor(session.ref.type)?.protocol ?: deviceProtocol
        if (bleClient?.write(protocol.buildQueryFirmware()) != true) {
            runtimeStatusStore.cancelFirmwareRequest(identity, DeviceFirmwareComponent.entries.first())
        }
    }

    /**
     * Same pattern as the firmware query, under the last DeviceFirmwareComponent entry.
     */
    internal fun queryWifiVersionOnce() {
        val session = currentDeviceControlSession() ?: return
        val identity = identityOf(session)
        val component = DeviceFirmwareComponent.entries.last()
        if (!runtimeStatusStore.markFirmwareRequest(identity, component)) return
        val protocol = DeviceProfileRegistry.profileFor(session.ref.type)?.protocol ?: deviceProtocol
        if (bleClient?.write(protocol.buildWifiVersion()) != true) runtimeStatusStore.cancelFirmwareRequest(identity, component)
    }

    /** Ask the device for its MCU and Wi-Fi firmware versions; the replies land in [deviceRuntimeStatus]. */
    /** Asks the Card Pro of [session] for its firmware while that session is still the control link. */
    fun queryCardProFirmwareForUpdate(session: DeviceSession) {
        // Only for the current control session; the client's OTA info query re-checks that the
        // session is unchanged through the passed predicate.
        if (currentDeviceControlSession() != session) return
        bleClient?.queryCardOtaInfo(deviceProtocol.buildQueryFirmware(), { currentDeviceControlSession() == session }) {}
    }

    /** Reconnects the device of [original] after the Card Pro resets for its OTA, if it is still the active one. */
    fun reconnectForActionsOta(original: DeviceSession) {
        // Reconnects only when the original session's device is still the active device.
        if (activeDeviceRef.value == original.ref) requestReconnectPairedDevice()
    }

    /** The firmware revision read after a Card Pro OTA, taken into the runtime status of [session]. */
    fun acceptCardModeFirmwareFeedback(revision: String, session: DeviceSession) {
        // Published only when the store accepts the revision for this session.
        runtimeStatusStore.acceptCardFirmware(session, revision)?.let(::publishRuntimeStatus)
    }

    /**
     * The two version queries are sent 300 ms apart.
     */
    fun queryDeviceFirmwareVersions() {
        coroutineScope.launch {
            queryFirmwareVersionOnce()
            delay(300L)
            queryWifiVersionOnce()
        }
    }

    /**
     * Unforced queries are skipped while recording authority is pending.
     */
    fun queryDeviceRecordingStatus(force: Boolean = false) {
        val session = currentDeviceControlSession() ?: return
        if (!force && _recordingAuthorityPending.value) return
        val protocol = DeviceProfileRegistry.profileFor(session.ref.type)?.protocol ?: deviceProtocol
        bleClient?.write(protocol.buildGetStatus())
    }

    /**
     * False without an MR20 control session or when the write was not accepted.
     */
    fun queryMr20RecordingRuntime(): Boolean {
        val session = currentDeviceControlSession()?.takeIf { it.ref.type == DeviceType.MR20 } ?: return false
        val protocol = DeviceProfileRegistry.profileFor(session.ref.type)?.protocol ?: deviceProtocol
        return bleClient?.write(protocol.buildQueryRecordingRuntime()) == true
    }

    /**
     * Identity is device type, MAC and transport epoch, so a reconnect to the same device gives a
     * new identity.
     */
    internal fun identityOf(session: DeviceSession): DeviceSessionIdentity =
        DeviceSessionIdentity.of(session.ref.type, session.ref.mac, session.transportEpoch)

    // ---- device replies ----

    internal fun handleMcuMessage(message: McuMessage, session: DeviceSession?) {
        // During the handshake there is no control session yet, since the state is not CONNECTED,
        // so key replies are matched against the transport session and all other messages are
        // dropped.
        if (isKeyVerificationPending) {
            val transport = currentTransportSession() ?: return
            when (message) {
                McuMessage.KeyVerifyOk, McuMessage.KeySetOk -> onKeyVerified(transport)
                McuMessage.KeyVerifyErr -> handleKeyVerificationFailure("设备拒绝密钥")
                else -> Unit
            }
            return
        }
        // After the handshake, messages without a session are ignored.
        val current = session ?: return
        val identity = identityOf(current)
        when (message) {
            is McuMessage.Battery -> acceptBattery(identity, message.ratePercent)
            is McuMessage.Status -> {
                acceptStatus(current, message.value)
                // Status updates unbind and presence tracking first, then goes to the recording
                // manager with its session.
                RecordingManager.getInstance(context).handleDeviceStatusResponse(message.value, current)
            }
            is McuMessage.Firmware -> {
                // The stored version owner is set to this device before the version is written, so
                // versions are kept per device.
                SharedPreferencesUtil.ensureDeviceVersionOwner(current.ref.mac)
                SharedPreferencesUtil.deviceFirmwareVersion = message.version
                runtimeStatusStore.acceptFirmware(identity, DeviceFirmwareComponent.MCU, message.version)?.let(::publishRuntimeStatus)
            }
            is McuMessage.WifiVersion -> {
                SharedPreferencesUtil.ensureDeviceVersionOwner(current.ref.mac)
                SharedPreferencesUtil.deviceWifiVersion = message.version
                runtimeStatusStore.acceptFirmware(identity, DeviceFirmwareComponent.WIFI, message.version)?.let(::publishRuntimeStatus)
            }
            is McuMessage.Space -> runCatching { DeviceStorageStatus(message.freeMb, message.totalMb) }.getOrNull()
                ?.let { runtimeStatusStore.acceptSpace(identity, it) }?.let(::publishRuntimeStatus)
            // A time acknowledgement accepted by the store is published and then confirms the
            // device clock for the session.
            McuMessage.SetTimeOk -> runtimeStatusStore.acceptTimeAck(identity)?.let { publishRuntimeStatus(it); confirmDeviceClock(current) }
            // Both unbind and reset acknowledgements go through the same reply matcher, each with
            // its own expected reply string.
            McuMessage.BleUnbindOk -> acceptUnbindReply(current, deviceProtocol.bleUnbindReply)
            McuMessage.BleResetOk -> acceptUnbindReply(current, deviceProtocol.bleResetReply)
            else -> Unit
        }
    }

    /**
     * During the handshake, MR20 key replies settle verification, and MAC and saved-key reports
     * feed the Bond probe only when the probe belongs to the transport session.
     */
    internal fun handleMr20Message(message: Mr20Message, session: DeviceSession?) {
        if (isKeyVerificationPending) {
            val transport = currentTransportSession() ?: return
            when (message) {
                Mr20Message.KeyOk -> onKeyVerified(transport)
                Mr20Message.KeyError -> handleKeyVerificationFailure("设备拒绝密钥")
                is Mr20Message.PairingMac -> bondInfoProbe?.takeIf { it.session == transport }?.mac = message.mac
                is Mr20Message.SavedPairingKey -> bondInfoProbe?.takeIf { it.session == transport }?.saved = message.saved
                else -> Unit
            }
            return
        }
        val current = session ?: return
        // Every accepted reply goes to mr20Replies before it is handled; tryEmit does not suspend,
        // and a reply that finds no room is not delivered.
        mr20Replies.tryEmit(current to message)
        val identity = identityOf(current)
        // The MR20 protocol supplies the expected reset and unbind reply strings below.
        val protocol = DeviceProfileRegistry.profileFor(DeviceType.MR20)?.protocol ?: deviceProtocol
        when (message) {
            is Mr20Message.Battery -> acceptBattery(identity, message.percent)
            is Mr20Message.Status -> {
                acceptStatus(current, message.value)
                RecordingManager.getInstance(context).handleMr20RecordingStatus(message.value, current)
            }
            is Mr20Message.StartFile -> RecordingManager.getInstance(context).handleMr20RecordingStarted(message.fileName, current)
            Mr20Message.StopOk -> RecordingManager.getInstance(context).handleMr20RecordingStopped(current)
            is Mr20Message.Firmware ->
                runtimeStatusStore.acceptFirmware(identity, DeviceFirmwareComponent.MCU, message.version)?.let(::publishRuntimeStatus)
            is Mr20Message.WifiFirmware ->
                runtimeStatusStore.acceptFirmware(identity, DeviceFirmwareComponent.WIFI, message.version)?.let(::publishRuntimeStatus)
            is Mr20Message.Space -> runCatching { DeviceStorageStatus(message.available, message.configured) }.getOrNull()
                ?.let { runtimeStatusStore.acceptSpace(identity, it) }?.let(::publishRuntimeStatus)
            is Mr20Message.RecordingMode -> runtimeStatusStore.acceptRecordingMode(identity, message.mode)?.let(::publishRuntimeStatus)
            is Mr20Message.VadTimeout -> runtimeStatusStore.acceptVadTimeout(identity, message.seconds)?.let(::publishRuntimeStatus)
            is Mr20Message.RecordingIssue ->
                _mr20RecordingNotices.value = _mr20RecordingNotices.value.report(message.issue, current, currentDeviceControlSession())
            // Same handling as the MCU time acknowledgement: publish, then confirm the clock.
            Mr20Message.TimeSetOk -> runtimeStatusStore.acceptTimeAck(identity)?.let { publishRuntimeStatus(it); confirmDeviceClock(current) }
            Mr20Message.BleResetOk -> acceptUnbindReply(current, protocol.bleResetReply)
            // The MR20's reset-key acknowledgement is matched as the unbind reply, and its BLE
            // reset acknowledgement as the reset reply.
            Mr20Message.ResetKeyOk -> acceptUnbindReply(current, protocol.bleUnbindReply)
            // The MR20's answer to the USB file read switch, for the settings page that waits on its session.
            is Mr20Message.UsbFileReadState -> {
                // The file sync manager gets the switch state, and an event carries it with its
                // session to any waiting settings page.
                com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager.getInstance(context).onUsbFileReadState(message.enabled)
                com.bravavio.aiows.android.common.eventbus.EventBusUtils.post(com.bravavio.aiows.android.common.eventbus.AppEvent.UsbFileReadStateEvent(message.enabled, current))
            }
            else -> Unit
        }
    }

    private fun publishRuntimeStatus(status: DeviceRuntimeStatus) {
        _deviceRuntimeStatus.value = status
    }

    /**
     * Only a battery reading the store accepts is published, and its percentage is also copied
     * into the current device info.
     */
    private fun acceptBattery(identity: DeviceSessionIdentity, percent: Int) {
        val status = runtimeStatusStore.acceptBattery(identity, percent) ?: return
        publishRuntimeStatus(status)
        _currentDevice.value = _currentDevice.value?.copy(batteryLevel = percent)
    }

    /**
     * The unbind coordinator sees every status; the presence revision is bumped only when the
     * store reports a change.
     */
    private fun acceptStatus(session: DeviceSession, value: Int) {
        unbindCoordinator.onStatus(session, value)
        if (recordingPresenceStore.observe(session, currentDeviceControlSession(), value)) {
            _recordingPresenceRevision.value = _recordingPresenceRevision.value + 1
        }
    }

    /** The device answered an unbind or reset: the binding is released on the device side. */
    private fun acceptUnbindReply(session: DeviceSession, reply: String) {
        // The coordinator decides whether this reply closes the unbind in flight for this session.
        // The order then is: device-side unbind confirmed, key cleared, local cleanup finished,
        // success announced, state reset, link closed.
        if (!unbindCoordinator.tryHandleReply(reply, expectedUnbindReply(unbindMode), unbindSession, session, isUnbinding)) return
        bindingProcessor.confirmUnbindOnDevice(session.ref.mac)
        KeyManager.getInstance(context).clearDeviceKey(session.ref.mac)
        // The local cleanup is done: its hold is released and the server's unbind goes out.
        bindingProcessor.completeLocalUnbindCleanup(session.ref.mac)
        notifyUnbindSuccess(session.ref.mac, pendingUserUnbind?.deviceId)
        resetUnbindState()
        disconnectDevice(userIntentional = true)
    }

    /**
     * Only the control session's headset stage is taken; others are ignored.
     */
    internal fun reconcileProHeadsetOutput(session: DeviceSession, stage: Int) {
        if (session != currentDeviceControlSession()) return
        Log.d(TAG, "Pro 耳机状态: $stage")
    }

    /**
     * The revision is bumped only when the store reports a change for the accepted state.
     */
    fun observeAcceptedRecordingState(source: DeviceSession?, recording: Boolean, paused: Boolean, pauseKnown: Boolean) {
        if (recordingPresenceStore.observeAccepted(source, currentDeviceControlSession(), recording, paused, pauseKnown)) {
            _recordingPresenceRevision.value = _recordingPresenceRevision.value + 1
        }
    }

    /**
     * The notice shown for the current control session, if any.
     */
    fun currentMr20RecordingNotice(): Mr20RecordingNotice? =
        _mr20RecordingNotices.value.current(currentDeviceControlSession())

    fun dismissMr20RecordingNotice(id: UUID) {
        _mr20RecordingNotices.value = _mr20RecordingNotices.value.dismiss(id, currentDeviceControlSession())
    }

    // ---- MR20 file transfer and recording mode ----

    /**
     * Read (mode null) or set the MR20 recording mode for an import; the returned status carries
     * the mode the device confirmed, or none when it did not answer while [admitted] held.
     */
    suspend fun configureMr20ImportRecordingMode(
        mode: Mr20DeviceRecordingMode?,
        admitted: () -> Boolean,
    ): DeviceRuntimeStatus {
        // Every failure path returns an empty DeviceRuntimeStatus, so callers only need to look at
        // recordingMode being null.
        val session = currentDeviceControlSession()?.takeIf { it.ref.type == DeviceType.MR20 }
            ?: return DeviceRuntimeStatus()
        val identity = identityOf(session)
        val client = bleClient ?: return DeviceRuntimeStatus()
        val protocol = Mr20DeviceProtocol()
        // The known mode is invalidated first, so the wait below cannot be satisfied by a stale
        // value.
        runtimeStatusStore.invalidateRecordingMode(identity)?.let(::publishRuntimeStatus)
        if (!admitted() || !client.write(protocol.buildGetRecMode())) return DeviceRuntimeStatus()
        // Waits up to 3 s for a status of this session identity that carries a recording mode.
        var status = withTimeoutOrNull(3_000L) {
            _deviceRuntimeStatus.first { it.identity == identity && it.recordingMode != null }
        } ?: return DeviceRuntimeStatus()
        // A switch is sent only when a target is given and differs. The command carries no mode,
        // so the wait checks for the target: asked for MANUAL while another mode is reported, it
        // waits for MANUAL.
        if (mode != null && status.recordingMode != mode) {
            if (!admitted() || currentDeviceControlSession() != session || !client.write(protocol.buildSwitchRecordingMode())) {
                return DeviceRuntimeStatus()
            }
            status = withTimeoutOrNull(3_000L) {
                _deviceRuntimeStatus.first { it.identity == identity && it.recordingMode == mode }
            } ?: return DeviceRuntimeStatus()
        }
        return status
    }

    /**
     * Read (mode null) or set the MR20 recording mode of the current session by
     * Mr20RecordingModeTransaction (a switch to smart, or [initializeVadOnly], sets the VAD timeout to 30 s first); the status
     * carries the mode and VAD timeout the device confirmed. Fails with "recording_in_progress" while
     * the recorder records or pauses, and when the device does not confirm the mode.
     */
    suspend fun configureMr20RecordingMode(mode: Mr20DeviceRecordingMode? = null, initializeVadOnly: Boolean = false): DeviceRuntimeStatus =
        mr20ModeMutex.withLock {
            // The mutex is held for the whole read-or-set so two mode changes cannot interleave. A
            // target mode is refused while recording or paused; a missing or non-MR20 session
            // fails with recording_mode_unconfirmed.
            val session = currentDeviceControlSession()
            val presence = currentDeviceRecordingPresence()
            if (mode != null && (presence == DeviceRecordingPresence.RECORDING || presence == DeviceRecordingPresence.PAUSED)) {
                error("recording_in_progress")
            }
            // Each transaction step re-checks that the control session captured above is still
            // current.
            val guard = { session != null && currentDeviceControlSession() == session }
            if (session == null || session.ref.type != DeviceType.MR20) error("recording_mode_unconfirmed")
            val protocol = Mr20DeviceProtocol()
            // The transaction drives the read, VAD and toggle steps in the order it needs, each
            // bound to this session and guard.
            Mr20RecordingModeTransaction.run(
                target = mode,
                initializeVadOnly = initializeVadOnly,
                readMode = ReadModeCall(protocol, guard, this, session, false)::invoke,
                readVad = ReadVadCall(protocol, guard, this, session, false)::invoke,
                setVad = { setVadTimeoutStep(protocol, guard, this, session, false, it) },
                toggle = { switchRecordingMode(this, protocol, guard, session, false, it) },
            )
            // The result is read from the published status after the transaction; without a
            // confirmed mode it throws.
            val status = _deviceRuntimeStatus.value
            checkNotNull(status.recordingMode) { "recording_mode_unconfirmed" }
            status
        }

    /** The MR20 of the current session neither records nor pauses, so its recording mode may change. */
    fun canChangeMr20RecordingMode(): Boolean =
        currentDeviceControlSession()?.ref?.type == DeviceType.MR20 &&
            currentDeviceRecordingPresence() == DeviceRecordingPresence.IDLE

    /** An MR20 recording mode read or change is running. */
    fun isMr20RecordingSettingsInProgress(): Boolean = mr20ModeMutex.isLocked

    /**
     * Put the MR20 of [expected] into the app recording mode for a start from the app, then run
     * [start]; it gets true when the mode had to be switched for this start. False when [gate]
     * stops holding or the device does not confirm the mode.
     */
    suspend fun prepareMr20AppRecordingStart(
        expected: DeviceSession,
        gate: () -> Boolean,
        start: (createReceipt: Boolean) -> Boolean,
    ): Boolean = mr20ModeMutex.withLock {
        // Holds the mutex and calls configureMr20ImportRecordingMode, which does not lock it. The
        // mode is read first; a device not in MANUAL is switched and must confirm MANUAL. start
        // then gets true for a switch: a device in another mode gives start(true), one already in
        // MANUAL gives start(false).
        val admitted = { gate() && currentDeviceControlSession() == expected }
        if (!admitted()) return@withLock false
        val mode = configureMr20ImportRecordingMode(null, admitted).recordingMode ?: return@withLock false
        val switched = mode != Mr20DeviceRecordingMode.MANUAL
        if (switched &&
            configureMr20ImportRecordingMode(Mr20DeviceRecordingMode.MANUAL, admitted).recordingMode != Mr20DeviceRecordingMode.MANUAL
        ) return@withLock false
        // The gate is checked once more right before start, so an admission lost during the mode
        // work skips the start.
        admitted() && start(switched)
    }

    /** Put the MR20 back into the app recording mode after a Bond import changed it. */
    suspend fun restoreMr20AppRecordingMode(session: DeviceSession, shouldContinue: () -> Boolean) {
        // Only the session that ran the import is restored, and every step stays tied to
        // shouldContinue and that session.
        if (currentDeviceControlSession() != session) return
        configureMr20ImportRecordingMode(Mr20DeviceRecordingMode.MANUAL) {
            shouldContinue() && currentDeviceControlSession() == session
        }
    }

    /**
     * Drop the control link of [client] after a Wi-Fi transfer so the next one starts fresh;
     * false when the link already belongs to another session.
     */
    suspend fun invalidateMr20FileTransferSession(mac: String, client: BleClient, channelEpoch: Long): Boolean {
        // Acts only when the given client is still this manager's client at the same epoch and the
        // transport is for this MAC; the disconnect is not user-intended, so reconnects stay
        // allowed.
        if (bleClient !== client || client.currentSessionEpoch() != channelEpoch) return false
        if (currentTransportSession()?.ref?.normalizedMac != DeviceBindingState.normalizeMac(mac)) return false
        disconnectDevice(userIntentional = false)
        return true
    }

    /** Reconnect the MR20 after a transfer invalidated [previous]; the new client, or null. */
    suspend fun reconnectMr20FileTransferSession(
        mac: String,
        previous: BleClient,
        staleChannelEpoch: Long,
        waitMs: Long,
        admitted: () -> Boolean,
    ): BleClient? {
        // Only the active device with this MAC is reconnected.
        if (!admitted()) return null
        val ref = _activeDeviceRef.value?.takeIf { it.normalizedMac == DeviceBindingState.normalizeMac(mac) } ?: return null
        // A ready link already on a newer epoch is returned as is, without a new connect.
        if (isControlLinkReady() && bleClient?.currentSessionEpoch() != staleChannelEpoch) return bleClient
        val device = bluetoothAdapter?.runCatching { getRemoteDevice(ref.normalizedMac) }?.getOrNull() ?: return null
        connectToDevice(device, ref.type, isReconnection = true)
        // Waits at most waitMs for CONNECTED; the client is returned only when the state arrived,
        // admission still holds and the epoch differs from the stale one.
        val ready = withTimeoutOrNull(waitMs) { _connectionState.first { it == ConnectionState.CONNECTED } }
        return bleClient?.takeIf { ready != null && admitted() && it.currentSessionEpoch() != staleChannelEpoch }
    }

    /** Ask the MR20 for its versions after a verified transfer exit; true once both were sent. */
    suspend fun queryMr20VersionsForVerifiedTransferExit(
        expected: DeviceSession,
        client: BleClient,
        admitted: () -> Boolean,
    ): Boolean {
        // Both queries need the same client and session; admission is checked again after the 300
        // ms gap, so the Wi-Fi query is not sent for a changed session.
        if (!admitted() || bleClient !== client || currentDeviceControlSession() != expected) return false
        queryFirmwareVersionOnce()
        delay(300L)
        if (!admitted() || currentDeviceControlSession() != expected) return false
        queryWifiVersionOnce()
        return true
    }

    /**
     * Reconnect the card of [session] so its pending Wi-Fi exit can be confirmed; [stillWanted]
     * is asked after the link is back.
     */
    suspend fun reconnectCardForPendingWifiExit(session: DeviceSession, stillWanted: suspend () -> Boolean): Boolean {
        // An already connected session needs no reconnect; otherwise only the active device is
        // reconnected, with up to 15 s for CONNECTED.
        if (currentDeviceControlSession() == session) return stillWanted()
        if (_activeDeviceRef.value != session.ref) return false
        if (requestReconnectPairedDevice() != ReconnectRequestResult.STARTED) return false
        val ready = withTimeoutOrNull(15_000L) { _connectionState.first { it == ConnectionState.CONNECTED } }
        return ready != null && stillWanted()
    }

    /** While [activity] is alive, close it once the device it was opened for is no longer the active device. */
    suspend fun watchDeviceLink(activity: android.app.Activity) {
        // Suspends until the active device changes, including to null, then finishes the Activity
        // unless it is already finishing.
        val opened = _activeDeviceRef.value ?: return
        _activeDeviceRef.first { it != opened }
        if (!activity.isFinishing) activity.finish()
    }

    // ---- control channel ----

    fun onControlChannelReleased() {
        // Emits the next release count and bumps readiness, so session observers re-derive the
        // control session.
        _controlChannelReleases.tryEmit(controlChannelReleaseCount.incrementAndGet())
        bumpControlReadiness()
    }

    // ---- binding and unbinding ----

    fun onBindingServerConfirmed(mac: String) {
        // The server confirmation marks the account bound, and a handshake still pending for the
        // same device then sends its key.
        refreshBoundDevices()
        _accountDeviceBindingStatus.value = AccountDeviceBindingStatus.BOUND
        val session = currentTransportSession() ?: return
        if (session.ref.normalizedMac == DeviceBindingState.normalizeMac(mac) && isKeyVerificationPending) {
            startKeyVerification(session.ref.mac)
        }
    }

    /**
     * The key is sent only when the current transport is for this MAC.
     */
    fun onServerFirstBindReadyForKey(mac: String) {
        val session = currentTransportSession() ?: return
        if (session.ref.normalizedMac == DeviceBindingState.normalizeMac(mac)) startKeyVerification(session.ref.mac)
    }

    /**
     * A Ready list stays visible during a refresh; other states become Loading for this
     * generation.
     */
    fun onServerDevicesRefreshStarted(generation: Long) {
        if (!isCurrentAccountEpoch(generation)) return
        if (_boundDevicesState.value !is BoundDevicesState.Ready) {
            _boundDevicesState.value = BoundDevicesState.Loading(generation)
        }
    }

    /**
     * A failed refresh keeps a Ready list and flags it; without one, the state becomes
     * Unavailable.
     */
    fun onServerDevicesRefreshFailed(generation: Long) {
        if (!isCurrentAccountEpoch(generation)) return
        _boundDevicesState.value = when (val current = _boundDevicesState.value) {
            is BoundDevicesState.Ready -> current.copy(refreshFailed = true)
            else -> BoundDevicesState.Unavailable(generation)
        }
    }

    /**
     * The server's verified device list for the current account replaces the bound devices; the
     * server's resume device becomes the active device when it is among them.
     */
    fun reconcileServerDevices(
        devices: List<DeviceItem>,
        expectedAccountGeneration: Long,
        authoritativeResumeDeviceId: Int?,
        expectedLoginGeneration: Int,
    ) {
        // The list is applied only for the current account epoch, a signed-in user and the login
        // generation it was requested under.
        if (!isCurrentAccountEpoch(expectedAccountGeneration)) return
        val userId = currentUserId() ?: return
        if (resumePointerStore.loginGeneration(userId) != expectedLoginGeneration) return
        // The projection gets a predicate that is true only for types whose profile is production
        // ready.
        val summaries = BoundDeviceProjection.project(devices) { type ->
            DeviceProfileRegistry.profileFor(type)?.productionReady == true
        }
        _boundDevices.value = summaries
        _boundDevicesState.value = BoundDevicesStateReducer.success(
            _boundDevicesState.value, expectedAccountGeneration, summaries,
        )
        _accountDeviceBindingStatus.value =
            if (summaries.isEmpty()) AccountDeviceBindingStatus.UNBOUND else AccountDeviceBindingStatus.BOUND
        // A resume device counts only when it has a non-null deviceId equal to the server's.
        val resume = summaries.firstOrNull { it.deviceId != null && it.deviceId == authoritativeResumeDeviceId }?.ref
        val active = _activeDeviceRef.value
        // A listed resume device different from the active one becomes active; an active device
        // missing from the list is cleared and its stored value removed; with no active device, a
        // list of exactly one device makes that one active.
        when {
            resume != null && resume != active -> setActiveDevice(resume)
            active != null && summaries.none { it.ref == active } -> {
                _activeDeviceRef.value = null
                activeDeviceStore.clear(userId)
            }
            active == null -> summaries.singleOrNull()?.ref?.let(::setActiveDevice)
        }
    }

    /** An unbind running, or an account unbind pending for [address], keeps GATT reconnects off. */
    internal fun unbindBlocksReconnect(address: String?, userSelected: Boolean): Boolean =
        isUnbinding || (address != null && pendingAccountUnbinds.containsKey(DeviceBindingState.normalizeMac(address)))

    /**
     * Keyed by normalized MAC, so a repeat for the same device replaces the earlier state.
     */
    fun onDeviceUnbindPending(state: DeviceBindingState) {
        pendingAccountUnbinds[DeviceBindingState.normalizeMac(state.deviceMac)] = state
    }

    fun onAccountUnbindPaused(state: DeviceBindingState) {
        Log.w(TAG, "账号解绑暂停: ${LogRedact.mac(state.deviceMac)}")
    }

    /**
     * The pending entry is removed; nothing else changes.
     */
    fun onDeviceUnbindObsolete(state: DeviceBindingState) {
        pendingAccountUnbinds.remove(DeviceBindingState.normalizeMac(state.deviceMac))
    }

    /**
     * The device leaves the pending unbinds and the bound list. If it was active, the active ref
     * and its stored value are cleared, and a transport still open to it is disconnected.
     */
    fun onDeviceUnbindConfirmed(state: DeviceBindingState) {
        val mac = DeviceBindingState.normalizeMac(state.deviceMac)
        pendingAccountUnbinds.remove(mac)
        _boundDevices.value = _boundDevices.value.filterNot { it.fullMac.equals(mac, ignoreCase = true) }
        if (_activeDeviceRef.value?.normalizedMac == mac) {
            _activeDeviceRef.value = null
            currentUserId()?.let(activeDeviceStore::clear)
            if (currentTransportSession()?.ref?.normalizedMac == mac) disconnectDevice(userIntentional = true)
        }
    }

    /**
     * Only states whose account unbind is pending are recorded again.
     */
    fun restorePendingAccountUnbinds(states: List<DeviceBindingState>) {
        states.filter { it.accountUnbindPending }.forEach(::onDeviceUnbindPending)
    }

    fun onAccountRemovalQueuePaused() {
        Log.w(TAG, "账号移除队列暂停")
    }

    fun notifyBindingChangedBeforeUnbind() {
        Log.w(TAG, "解绑前绑定已变化")
    }

    fun notifyLegacyUnbindNeedsConfirmation() {
        Log.w(TAG, "旧版解绑需要确认")
    }

    fun notifyBindingBlocked(code: String) {
        Log.w(TAG, "绑定被阻止: $code")
    }

    /**
     * The unbind command goes only to a control session of the same MAC.
     */
    fun continuePendingDeviceUnbind(mac: String) {
        val session = currentDeviceControlSession() ?: return
        if (session.ref.normalizedMac != DeviceBindingState.normalizeMac(mac)) return
        val protocol = DeviceProfileRegistry.profileFor(session.ref.type)?.protocol ?: deviceProtocol
        bleClient?.write(protocol.buildBleUnbind())
    }

    /** Prepare the local side of an account unbind; false when it must be retried later. */
    fun preparePendingAccountUnbind(state: DeviceBindingState): Boolean {
        // A transport to this device is closed before its key is cleared and local cleanup
        // completed; as written it returns true.
        val mac = DeviceBindingState.normalizeMac(state.deviceMac)
        if (currentTransportSession()?.ref?.normalizedMac == mac) disconnectDevice(userIntentional = true)
        KeyManager.getInstance(context).clearDeviceKey(state.deviceMac)
        bindingProcessor.completeLocalUnbindCleanup(state.deviceMac)
        return true
    }

    /**
     * Only a result for the device of the removal in progress is handled, on the main scope.
     */
    fun onAccountRemovalServerResult(target: DeviceBindingState, serviceUnbound: Boolean, staleOperation: Boolean = false) {
        val current = _accountRemovalState.value ?: return
        if (current.target.ref.normalizedMac != DeviceBindingState.normalizeMac(target.deviceMac)) return
        coroutineScope.launch {
            AccountRemovalResultAction(null, this@BleDeviceManager, current, serviceUnbound, staleOperation, target)()
        }
    }

    /**
     * True only while an unbind runs and has a session.
     */
    internal fun isUnbindDisconnect(): Boolean = isUnbinding && unbindSession != null

    /**
     * Without an unbind session the default type here is DeviceType.HERA_CLIP; the mode picks the
     * expected reply from that type's protocol.
     */
    internal fun expectedUnbindReply(mode: DeviceUnbindMode): String {
        val type = unbindSession?.ref?.type ?: DeviceType.HERA_CLIP
        return mode.expectedReply(DeviceProfileRegistry.profileFor(type)?.protocol ?: deviceProtocol)
    }

    /**
     * Clears all unbind state and bumps readiness, since isControlLinkReady reads isUnbinding.
     */
    internal fun resetUnbindState() {
        isUnbinding = false
        unbindSession = null
        unbindStartTime = 0L
        unbindDeviceAddress = null
        unbindCoordinator.reset()
        bumpControlReadiness()
    }

    /**
     * The failure is announced with the current session and mode label before the state is reset.
     */
    internal fun handleUnbindTimeout() {
        val session = unbindSession
        notifyUnbindFailure("设备未确认${unbindMode.label}", session, pendingUserUnbind?.deviceId)
        resetUnbindState()
    }

    /**
     * An 8-slot buffer; tryEmit does not suspend, and an event that finds no room is not
     * delivered.
     */
    private val _unbindEvents = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val unbindEvents: SharedFlow<String> = _unbindEvents.asSharedFlow()

    /**
     * The event string joins the MAC and id: MAC AA:BB:CC:DD:EE:FF with id 12 gives
     * "success:AA:BB:CC:DD:EE:FF:12", and a null id is written as "null".
     */
    fun notifyUnbindSuccess(mac: String, deviceId: Int?) {
        _unbindEvents.tryEmit("success:$mac:$deviceId")
        broadcastUnbindResult("DEVICE_UNBOUND", mac, deviceId)
    }

    fun notifyUnbindFailure(message: String, session: DeviceSession?, deviceId: Int?) {
        Log.w(TAG, "解绑失败: $message")
        _unbindEvents.tryEmit("failure:$message")
        broadcastUnbindResult("DEVICE_UNBIND_FAILED", session?.ref?.normalizedMac, deviceId) { putExtra("reason", message) }
    }

    fun notifyUnbindNetworkUnavailable() {
        _unbindEvents.tryEmit("network")
        broadcastUnbindResult("DEVICE_UNBIND_FAILED", unbindDeviceAddress, pendingUserUnbind?.deviceId) {
            putExtra("reason_code", "network_unavailable")
        }
    }

    /** The unbind outcome as the local broadcast that the device settings screen receives. */
    private fun broadcastUnbindResult(action: String, mac: String?, deviceId: Int?, extras: Intent.() -> Unit = {}) {
        // The action is the package prefix plus the given name; the extras carry the current
        // account generation and the device id, or -1 when it is null.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent("com.bravavio.aiows.android.$action")
                .putExtra("account_epoch", AccountEpochGates.get(context).snapshot().generation)
                .putExtra("device_address", mac)
                .putExtra("device_id", deviceId ?: -1)
                .apply(extras)
        )
    }

    /** Send the unbind command of [mode] to the connected device; the timeout fails it. */
    fun startAuthorizedDeviceUnbind(mode: DeviceUnbindMode, trigger: DeviceUnbindTrigger, cloudDevice: Any?) {
        // Without a control session, the failure is announced and nothing starts.
        val session = currentDeviceControlSession() ?: run {
            notifyUnbindFailure("设备未连接", null, null)
            return
        }
        val protocol = DeviceProfileRegistry.profileFor(session.ref.type)?.protocol ?: deviceProtocol
        // Unbind state is set before the command is written, so the device's reply can be matched
        // against this session and mode.
        isUnbinding = true
        unbindMode = mode
        unbindSession = session
        unbindStartTime = SystemClock.elapsedRealtime()
        unbindDeviceAddress = session.ref.normalizedMac
        // The binding records the unbind intent, so the device's confirmation moves it on to the server's unbind.
        bindingProcessor.prepareUnbindOnDevice(session.ref.normalizedMac, cloudDevice as? DeviceItem)
        pendingUserUnbind = bindingProcessor.currentState(session.ref.normalizedMac)
        unbindCoordinator.reset()
        // The start time is captured, so the timeout check receives the values of this attempt.
        val startedAt = unbindStartTime
        // WIPE_AND_UNBIND sends a device reset; every other mode sends the BLE unbind command.
        val command = if (mode == DeviceUnbindMode.WIPE_AND_UNBIND) protocol.buildDeviceReset() else protocol.buildBleUnbind()
        // An unsent command fails at once and clears the state; otherwise the mode's timeout check
        // is launched.
        if (bleClient?.write(command) != true) {
            notifyUnbindFailure("命令发送失败", session, null)
            resetUnbindState()
            return
        }
        coroutineScope.launch { checkUnbindTimeout(mode.timeoutMs, session, startedAt) }
    }

    /** Remove [target] from the account without the device's confirmation. */
    internal fun forceUnbind(target: DeviceAccountRemovalTarget) {
        // REMOVING is published first. When the processor reports READY, local cleanup runs and
        // the account-removal processing starts; any other result marks the removal FAILED.
        _accountRemovalState.value = DeviceAccountRemovalState(target, DeviceAccountRemovalState.Status.REMOVING)
        if (bindingProcessor.prepareForceUnbind(target) == DeviceBindingProcessor.DeviceStageResult.READY) {
            bindingProcessor.currentState(target.ref.normalizedMac)?.let(::preparePendingAccountUnbind)
            bindingProcessor.process("account_removal")
        } else {
            _accountRemovalState.value = DeviceAccountRemovalState(target, DeviceAccountRemovalState.Status.FAILED)
        }
    }

    // ---- provisioning completion ----

    fun completeDeviceProvisioning(device: DeviceRef): AdditionalDeviceActivation? {
        // The purpose resets before the session check, so it resets even without a control
        // session; as written it returns null.
        sessionPurpose = DeviceSessionPurpose.entries.first()
        val session = currentDeviceControlSession() ?: return null
        setActiveDevice(session.ref)
        refreshBoundDevices()
        return null
    }

    /**
     * The settings screen's retry of a new MR20 binding's default recording settings: the binding
     * must still be the expected one with its defaults pending; the device's default VAD timeout is
     * then set again, and a device that does not confirm it throws.
     */
    suspend fun retryPendingDefaultSettings(expected: DeviceBindingState) {
        // The binding must still match the expected one with its defaults pending, else it throws;
        // the VAD is then set again and can throw in turn.
        val current = bindingProcessor.currentState(expected.deviceMac)
        check(DeviceDefaultVadPolicy.matches(current, expected, current?.serverEnvironment.orEmpty())) { "default settings changed" }
        configureMr20RecordingMode(initializeVadOnly = true)
        // Confirmed: the binding no longer waits for its default settings.
        bindingProcessor.store.replaceIfUnchanged(current!!, current.copy(defaultVadPending = false))
    }

    /**
     * A new MR20 binding's default settings: once the binding is bound and its device is the control
     * session (within DeviceDefaultVadPolicy's initial window), they are applied as the settings
     * screen's retry applies them; a failure leaves them pending for that retry.
     */
    fun registerNewBindingDefaultVad(state: DeviceBindingState) {
        // Waits on the policy's initial window until this bind operation is current and the device
        // is the idle control session; a failed apply is only logged, leaving defaults pending.
        Log.d(TAG, "新绑定默认 VAD 待设置: ${LogRedact.mac(state.deviceMac)}")
        val mac = DeviceBindingState.normalizeMac(state.deviceMac)
        coroutineScope.launch {
            val applicable = DeviceDefaultVadPolicy.awaitInitialWindow(
                isCurrent = { bindingProcessor.currentState(mac)?.let { it.defaultVadPending && it.bindOperationId == state.bindOperationId } == true },
                isReady = {
                    DeviceDefaultVadPolicy.matches(bindingProcessor.currentState(mac), state, state.serverEnvironment.orEmpty()) &&
                        currentDeviceControlSession()?.ref?.normalizedMac == mac && !mr20ModeMutex.isLocked
                },
            )
            if (applicable) runCatching { retryPendingDefaultSettings(state) }.onFailure { Log.w(TAG, "新绑定默认 VAD 设置失败: ${it.message}") }
        }
    }

    /**
     * Only logs, and only for the current account epoch.
     */
    fun onAutomaticImportPreferenceRestored(ref: DeviceRef, accountEpoch: Long) {
        if (!isCurrentAccountEpoch(accountEpoch)) return
        Log.d(TAG, "自动导入偏好已恢复: ${LogRedact.mac(ref.mac)}")
    }
}
