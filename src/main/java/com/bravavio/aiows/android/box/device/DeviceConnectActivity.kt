/*
 * Runs one BLE pairing attempt for a single device, from resolving the target device and account
 * epoch out of the launching intent or saved state, through permission, Bluetooth and location
 * checks, obtaining or reusing a binding key and opening the BLE link, to waiting for the
 * server-side account binding before swapping in the preference page. Every asynchronous result
 * (Rx calls, coroutines, handler timeouts and the two flow collectors) is checked against
 * pairingAttemptGeneration and an account epoch snapshot, so callbacks from an earlier attempt or
 * another signed-in account are dropped. isConnecting and hasConnectionResult act as a latch: the
 * first success, failure or timeout wins and later ones return early. Failures end in
 * showConnectFailedDialog, whose actions continue the stored binding, restart the flow through
 * startGetKeyAndConnection, or open help or support.
 */
package com.bravavio.aiows.android.box.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Space
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.DeviceManager
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.feedback.FailureFeedback
import com.bravavio.aiows.android.common.network.bean.DeviceItem
import com.bravavio.aiows.android.common.network.bean.DevicesListResponse
import com.bravavio.aiows.android.common.telemetry.DeviceBindFlow
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityDeviceConnectBinding
import com.bravavio.aiows.android.databinding.ActivityDevicePreferenceBinding
import com.bravavio.aiows.android.subscription.device.DeviceBenefitsRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * 设备连接页面
 * 显示连接状态,处理连接成功/失败
 */
class DeviceConnectActivity : BaseActivity() {

    /**
     * Timeouts, poll settings and the intent extra keys shared with callers that launch this
     * screen.
     */
    companion object {
        private const val TAG = "DeviceConnectActivity"
        /**
         * Time limit for the connect phase of every type other than DeviceType.MR20;
         * scheduleConnectionTimeout picks between this value and the MR20 value.
         */
        private const val CONNECTION_TIMEOUT = 15000L // 15秒超时
        /**
         * Longer connect limit used only when targetDeviceType is DeviceType.MR20: 35 000 ms
         * instead of 15 000 ms.
         */
        private const val MR20_CONNECTION_TIMEOUT = 35000L
        /**
         * Read by targetProductNameRes to choose the product name string;
         * existingProRecoveryIntent fills it with the server-side device name.
         */
        internal const val EXTRA_ADVERTISED_NAME = "ui_advertised_name"
        /**
         * The presence of this extra alone sets directBindingResume, and its MAC is the fallback
         * for building the BluetoothDevice when no "device" parcelable is supplied.
         */
        internal const val EXTRA_RESUME_DEVICE_MAC = "resume_device_mac"
        /**
         * Read only in startConnection and passed to connectToDevice as requireBondInfo,
         * defaulting to false.
         */
        internal const val EXTRA_REQUIRE_BOND_INFO = "require_bond_info"
        /**
         * Holds the DeviceType API value; onCreate treats a missing value as Int.MIN_VALUE before
         * mapping it.
         */
        internal const val EXTRA_DEVICE_TYPE = "device_type"
        /**
         * First choice for pairingEpoch on a fresh start; the recovery epoch and then the live
         * gate generation are fallbacks.
         */
        internal const val EXTRA_SCAN_ACCOUNT_EPOCH = "scan_account_epoch"
        /**
         * Second choice for pairingEpoch, and the request epoch that requestedExistingServerId
         * compares with pairingEpoch.
         */
        internal const val EXTRA_RECOVERY_ACCOUNT_EPOCH = "pro_recovery_account_epoch"
        /**
         * Bind operation id that a direct resume must still match in stored binding state before
         * it is allowed to proceed.
         */
        internal const val EXTRA_RECOVERY_OPERATION_ID = "pro_recovery_operation_id"
        /**
         * Server device id for a direct resume; only positive values count, so -1 means absent.
         */
        internal const val EXTRA_RECOVERY_SERVER_ID = "pro_recovery_server_id"
        /**
         * Poll interval handed to awaitAccountBindingWithRecovery while waiting for the account
         * binding.
         */
        private const val BIND_POLL_INTERVAL_MS = 300L
        /**
         * Serves as both the total account-binding wait in awaitAccountBinding and the delay
         * before renderProgress swaps in the long-wait hint.
         */
        private const val BIND_WAIT_TIMEOUT_MS = 8_000L

        /**
         * Builds the intent that resumes an existing binding for a recovery candidate;
         * requireNotNull throws IllegalArgumentException if the candidate has no ref, no type API
         * value or no server device id. No "device" parcelable is put, so onCreate rebuilds the
         * BluetoothDevice from the resume MAC.
         */
        internal fun existingProRecoveryIntent(
            context: Context,
            candidate: ProBindingRecoveryCandidate
        ): Intent {
            val ref = requireNotNull(candidate.device.ref)
            return Intent(context, DeviceConnectActivity::class.java)
                .putExtra(EXTRA_RESUME_DEVICE_MAC, ref.normalizedMac)
                .putExtra(EXTRA_DEVICE_TYPE, requireNotNull(ref.type.apiValue))
                .putExtra(EXTRA_RECOVERY_ACCOUNT_EPOCH, candidate.accountEpoch)
                .putExtra(EXTRA_RECOVERY_OPERATION_ID, candidate.pending.bindOperationId)
                .putExtra(EXTRA_RECOVERY_SERVER_ID, requireNotNull(candidate.device.deviceId))
                .putExtra(EXTRA_ADVERTISED_NAME, candidate.device.serverName)
        }

    }

    /**
     * Values read once by keyReadyContext, so ensureKeyReadyThenConnect can hand the same
     * processor, state and key to continueKeyReadyThenConnect without reading them again; state
     * and key are null when nothing is stored for the MAC.
     */
    private data class KeyReadyContext(
        val processor: DeviceBindingProcessor,
        val state: DeviceBindingState?,
        val key: String?,
    )

    private lateinit var binding: ActivityDeviceConnectBinding

    /**
     * Set in onCreate before any pairing work; onDestroy checks isInitialized because onCreate can
     * finish before assigning it.
     */
    internal lateinit var targetDevice: BluetoothDevice
    /**
     * Stays UNKNOWN until onCreate maps EXTRA_DEVICE_TYPE; it selects the UI profile, the timeout
     * length and the MR20-specific branches.
     */
    internal var targetDeviceType = DeviceType.UNKNOWN
    private lateinit var deviceUiProfile: DeviceUiProfile
    internal lateinit var bleDeviceManager: BleDeviceManager
    private lateinit var permissionManager: PermissionManager
    /**
     * Built at field initialisation, but every argument is a lambda, so permissionManager
     * (assigned later in initManagers) and lifecycleScope are read only when the gate actually
     * prompts.
     */
    private val readiness = DeviceReadinessGate(
        this,
        { this },
        { !isFinishing && !isDestroyed },
        { lifecycleScope },
        { BleDeviceManager.getInstance(this) },
        { permissionManager },
    )

    /**
     * Main-looper handler, so timeout runnables run on the UI thread alongside the other state
     * changes.
     */
    private val connectionHandler = Handler(Looper.getMainLooper())
    /**
     * Only the most recently scheduled timeout is held here, and that is the one that gets removed
     * on success, failure or destroy.
     */
    private var connectionTimeoutRunnable: Runnable? = null
    /**
     * True while an attempt is in flight; startGetKeyAndConnection refuses to start a second one
     * and startConnection refuses to connect unless it is set.
     */
    internal var isConnecting = false
    internal var hasConnectionResult = false  // 标记是否已有连接结果(防止重复回调)
    private var connectFailedDialog: FigDialog? = null
    private val pageDisposables = CompositeDisposable()
    /**
     * Account generation this attempt belongs to; -1 until onCreate sets it. ownsPairingAccount
     * compares the live gate generation with it, and it is saved across recreation.
     */
    internal var pairingEpoch = -1L
    /**
     * Set once the success page is reached; saved so recreation restores the preference page, and
     * it stops onDestroy from cancelling provisioning.
     */
    internal var provisioningCompleted = false
    /**
     * Activation returned by completeDeviceProvisioning; SWITCH_TO_ADDED makes the preference
     * controller return home. It is saved by enum name.
     */
    internal var provisioningActivation: AdditionalDeviceActivation? = null
    /**
     * Transport epoch of the current link, taken from a resumed session or read after
     * connectToDevice; null makes currentFailureKind fall back to UNKNOWN rather than CONNECTION.
     */
    internal var pairingTransportEpoch: Long? = null
    /**
     * Makes sure the direct-resume validation and prepare step run once per activity instance;
     * onDestroy also uses it to decide whether a direct resume has anything to cancel.
     */
    private var resumeProvisioningPrepared = false
    /**
     * Bumped at the start of every attempt; each async callback captures it and returns if it has
     * changed, which discards results of earlier attempts.
     */
    internal var pairingAttemptGeneration = 0L
    internal var directBindingResume = false
    /**
     * Server device id recorded when an existing binding is adopted; saved across recreation, and
     * only values greater than zero are restored.
     */
    private var adoptedProRecoveryId: Int? = null
    /**
     * Failure reason set by local checks; currentFailureKind prefers it over device feedback, and
     * each new attempt clears it.
     */
    internal var localFailureKind: DevicePairingFailureKind? = null
    /**
     * Cleared by any 4xx account response; once false, the dialog offers no retry and
     * continuePairing just shows the dialog again.
     */
    private var allowPairingContinuation = true
    /**
     * bindOperationId of the stored state, refreshed in keyReadyContext and startConnection;
     * pairingProgress events for other operations are ignored, and it filters freshGatewayBinding
     * on the success page.
     */
    private var pairingOperationId: String? = null
    /**
     * Delayed job that swaps the card hint to a long-wait message; renderProgress replaces it, and
     * the success and failure paths cancel it.
     */
    private var pairingWaitHintJob: Job? = null
    /**
     * These three record the attempt, operation and account-only flag at the moment the
     * troubleshoot screen opens; the result callback accepts the result only if they still match.
     */
    private var pairingHelpAttemptGeneration = -1L
    private var pairingHelpOperationId: String? = null
    private var pairingHelpAccountOnlyConfirmed = false
    /**
     * Allows a single automatic reconnect after an interrupted GATT open per activity instance.
     */
    private var retriedGattOpen = false
    /**
     * Non-null once the success page is shown; it blocks re-inflating that page and receives
     * saveState and destroy.
     */
    private var preferenceController: DevicePreferenceController? = null
    /**
     * Registered as a field initialiser because the Activity Result API requires registration
     * before the activity is started. A RESULT_OK from troubleshooting resumes pairing with the
     * failure kind that applies at that moment.
     */
    private val troubleshootLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val attemptGeneration = pairingHelpAttemptGeneration
            val expectedOperation = pairingHelpOperationId
            val accountOnlyConfirmed = pairingHelpAccountOnlyConfirmed
            // The help snapshot is consumed before it is checked, so a later result cannot reuse a
            // stale generation or account-only flag.
            pairingHelpAttemptGeneration = -1L
            pairingHelpAccountOnlyConfirmed = false
            // Ignored unless troubleshooting reported success, no newer attempt has started, and
            // the same account is still signed in.
            if (result.resultCode != RESULT_OK ||
                attemptGeneration != pairingAttemptGeneration ||
                !ownsPairingAccount()) {
                return@registerForActivityResult
            }
            val instance = DeviceBindingProcessor.getInstance(this)
            val current = instance.currentState(targetDevice.address)
            // The operation id must equal the one recorded when help opened; two nulls match, so a
            // flow that had no stored state can still continue if none has appeared.
            if (current?.bindOperationId != expectedOperation ||
                current != null && current.deviceType != targetDeviceType) {
                return@registerForActivityResult
            }
            connectFailedDialog?.dismiss()
            continuePairing(currentFailureKind(), expectedOperation, accountOnlyConfirmed)
        }

    /**
     * True only when the gate is OPEN and its generation equals pairingEpoch; after sign-out or an
     * account switch, every method guarded by it becomes a no-op.
     */
    internal fun ownsPairingAccount(): Boolean {
        val snapshot = AccountEpochGates.get(this).snapshot()
        return snapshot.state == AccountEpochGate.State.OPEN && snapshot.generation == pairingEpoch
    }

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceConnectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 处理系统栏间距
        val initialPaddingTop = binding.toolbar.paddingTop
        // Inset padding is added to the top padding captured once before the listener, so repeated
        // inset dispatches do not keep adding to it.
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(
                top = initialPaddingTop + systemBars.top
            )
            insets
        }

        val resumeDeviceMac = intent.getStringExtra(EXTRA_RESUME_DEVICE_MAC)
        // Set from the extra alone, so a resume MAC marks the flow as a direct resume even when a
        // "device" parcelable is also present.
        directBindingResume = resumeDeviceMac != null
        targetDevice = intent.getParcelableExtra<BluetoothDevice>("device")
            ?: run {
                resumeDeviceMac
                    ?.let {
                        // getRemoteDevice throws IllegalArgumentException on a malformed MAC;
                        // runCatching turns that, and a missing adapter, into null, which ends in
                        // the invalid-device toast and finish.
                        runCatching {
                            getSystemService(BluetoothManager::class.java)?.adapter?.getRemoteDevice(it)
                        }.getOrNull()
                    }
            } ?: run {
            ToastHelper.showMessage(this, getString(R.string.device_info_invalid), 2000L)
            finish()
            return
        }
        // Int.MIN_VALUE is the missing-extra sentinel handed to fromApiValue.
        targetDeviceType = DeviceType.fromApiValue(intent.getIntExtra(EXTRA_DEVICE_TYPE, Int.MIN_VALUE))
        deviceUiProfile = DeviceUiProfileRegistry.profileFor(targetDeviceType)
        // A profile whose completion destination is BLOCKED cannot be paired from this screen, so
        // the activity closes right away.
        if (deviceUiProfile.bindingCompletionDestination == DeviceBindingCompletionDestination.BLOCKED) {
            ToastHelper.showMessage(this, getString(R.string.device_info_invalid), 2000L)
            finish()
            return
        }
        // Priority: saved state, then scan epoch, then recovery epoch, then the live gate
        // generation. For example, a scan intent carrying 7 yields 7 even if the gate has since
        // moved to 8, so ownsPairingAccount then fails and the attempt finishes.
        pairingEpoch = if (savedInstanceState != null) {
            savedInstanceState.getLong("pairing_epoch")
        } else {
            intent.getLongExtra(
                EXTRA_SCAN_ACCOUNT_EPOCH,
                intent.getLongExtra(
                    EXTRA_RECOVERY_ACCOUNT_EPOCH,
                    AccountEpochGates.get(this).snapshot().generation,
                ),
            )
        }
        // A missing key reads as -1 and takeIf turns it, and any non-positive id, into null.
        adoptedProRecoveryId = savedInstanceState
            ?.getInt("adopted_pro_recovery_id", -1)
            ?.takeIf { it > 0 }
        pairingOperationId = savedInstanceState?.getString("pairing_operation_id")
        initManagers()
        // Recreated after success: the stored state must still be BOUND for the same type under
        // the same account, and an adopted binding must still be resumable; otherwise the screen
        // closes instead of showing a stale success page.
        if (savedInstanceState?.getBoolean("pairing_completed") == true) {
            provisioningCompleted = true
            val restored = DeviceBindingProcessor.getInstance(this)
                .currentState(targetDevice.address)
            if (!ownsPairingAccount() || restored?.phase != DeviceBindingPhase.BOUND ||
                restored.deviceType != targetDeviceType ||
                adoptedProRecoveryId != null && !canResumeAdoptedPro(restored)) {
                finish()
                return
            }
            // Restored by matching the saved enum name; a null or unrecognised name leaves the
            // activation null.
            provisioningActivation = AdditionalDeviceActivation.entries.firstOrNull {
                it.name == savedInstanceState.getString("pairing_activation")
            }
            showSuccessState(savedInstanceState)
            return
        }
        initView()
        initListener()
        observeConnectionState()
        // Starts a new bind-flow id that later failure and retry telemetry reads through
        // DeviceBindFlow.current().
        TelemetryReporter.track(
            eventName = "device_bind_started",
            payload = mapOf("entry_point" to "device_scan"),
            flowId = DeviceBindFlow.start(),
        )

        // 开始流程：获取key -> 连接设备
        startGetKeyAndConnection()
    }

    /**
     * 开始流程：先从服务器获取key,获取成功后再连接设备
     */
    private fun startGetKeyAndConnection() {
        // Re-entrancy guard: permission, Bluetooth and location callbacks all call back into this
        // method, and an attempt already in flight must not be started twice.
        if (isConnecting || isFinishing || isDestroyed) return
        if (!ownsPairingAccount()) {
            finish()
            return
        }

        // 先检查并请求权限
        if (!ensureBleReadyBeforeConnecting()) {
            return
        }
        // Direct-resume validation runs only on the first pass; after a permission prompt
        // re-enters, resumeProvisioningPrepared skips it and resumedSession is null.
        val resumedSession = if (directBindingResume && !resumeProvisioningPrepared) {
            val ref = DeviceRef(targetDevice.address, targetDeviceType)
            val pending = DeviceBindingProcessor.getInstance(this).currentState(ref.normalizedMac)
            val recoveryId = intent.getStringExtra(EXTRA_RECOVERY_OPERATION_ID)
            val adoptedPro = canResumeAdoptedPro(pending)
            // && binds tighter than ||, so a non-adopted resume fails when a recovery id was given
            // but differs from the stored operation, or when the recovery policy rejects the
            // stored state; an adopted binding bypasses both checks.
            if (!adoptedPro &&
                (recoveryId != null && pending?.bindOperationId != recoveryId ||
                    !DeviceBindingRecoveryPolicy.canResume(pending, ref))
            ) {
                ToastHelper.showMessage(
                    this,
                    getString(R.string.device_switch_target_unavailable),
                    3_000L,
                )
                finish()
                return
            }
            // Only an adopted binding can reuse a live provisioning session; a non-null
            // disposition skips the prepare step and carries its transport epoch.
            val disposition = if (adoptedPro) {
                bleDeviceManager.resumableProvisioningSession(ref, pairingEpoch)
            } else {
                null
            }
            if (disposition == null) {
                // Without a reusable session, provisioning must be allowed for this ref; a Blocked
                // result shows its reason and closes the screen.
                when (val start = bleDeviceManager.prepareDeviceProvisioning(ref)) {
                    DeviceProvisioningStart.Allowed -> Unit
                    is DeviceProvisioningStart.Blocked -> {
                        ToastHelper.showMessage(
                            this,
                            getString(userMessageRes(start.reasons)),
                            3_000L,
                        )
                        finish()
                        return
                    }
                }
            }
            // Set even when disposition is null, so onDestroy knows that provisioning was prepared
            // and must be cancelled.
            resumeProvisioningPrepared = true
            disposition
        } else {
            null
        }
        // A new generation invalidates every callback captured by the previous attempt; the
        // failure kind and the continuation permission are reset for the new attempt.
        pairingAttemptGeneration += 1
        pairingTransportEpoch = resumedSession?.transportEpoch
        localFailureKind = null
        allowPairingContinuation = true

        Log.d(TAG, "开始连接设备: ${targetDevice.name ?: LogRedact.mac(targetDevice.address)}")
        isConnecting = true
        // Clearing the result flag re-arms the success, failure and timeout handlers for this
        // attempt.
        hasConnectionResult = false

        // 显示连接中的 UI
        showConnectingState()
        // A resumed session already has a link: only the timeout is armed, and a connection that
        // is already up is handled at once instead of waiting for the collector.
        if (resumedSession != null) {
            scheduleConnectionTimeout()
            if (bleDeviceManager.connectionState.value == ConnectionState.CONNECTED) {
                handleConnectedState()
            }
            return
        }

        ensureKeyReadyThenConnect()
    }

    /**
     * Positive intent extra first, otherwise the id adopted earlier in this activity.
     */
    internal fun recoveryServerId(): Int? =
        intent.getIntExtra(EXTRA_RECOVERY_SERVER_ID, -1).takeIf { it > 0 } ?: adoptedProRecoveryId

    /**
     * Only a direct resume can request an existing server binding; ProExistingBindingRecovery
     * decides from the id, the operation and whether the request epoch matches pairingEpoch.
     */
    private fun requestedExistingServerId(): Int? =
        if (directBindingResume) {
            ProExistingBindingRecovery.requestedServerId(
                serverId = intent.getIntExtra(EXTRA_RECOVERY_SERVER_ID, -1).takeIf { it > 0 },
                requestEpoch = intent.getLongExtra(EXTRA_RECOVERY_ACCOUNT_EPOCH, -1L),
                operationId = intent.getStringExtra(EXTRA_RECOVERY_OPERATION_ID),
                currentEpoch = pairingEpoch,
            )
        } else {
            null
        }

    /**
     * Asks ProExistingBindingRecovery whether the stored state is an adopted existing binding for
     * this device that may resume with the known server ids.
     */
    private fun canResumeAdoptedPro(state: DeviceBindingState?): Boolean {
        val ref = DeviceRef(targetDevice.address, targetDeviceType)
        return ProExistingBindingRecovery.canResumeAdopted(
            state,
            ref,
            adoptedProRecoveryId,
            "https://api.example",
            recoveryServerId(),
        )
    }

    /**
     * Side effects come before any key work: pairingOperationId is refreshed, the device must be
     * registered as a new device for this epoch, and a rejected key that cannot be retried pauses
     * the flow. A null return means the caller must stop, because failure handling has already
     * run.
     */
    private fun keyReadyContext(): KeyReadyContext? {
        val processor = DeviceBindingProcessor.getInstance(this)
        val state = processor.currentState(targetDevice.address)
        pairingOperationId = state?.bindOperationId
        val localKey = KeyManager.getInstance(this).getDeviceKey(targetDevice.address)
        if (!DeviceAutoImportStore.prepareNewDevice(
                DeviceRef(targetDevice.address, targetDeviceType),
                pairingEpoch,
            )
        ) {
            abortPairing()
            return null
        }
        if (state != null && state.isKeyRejected &&
            !DeviceBindingRecoveryPolicy.canRetryRejectedCard(state)) {
            pausePairingForPending(getString(R.string.device_binding_key_rejected))
            return null
        }
        return KeyReadyContext(processor, state, localKey)
    }

    /**
     * Starts the key step: either the existing-binding recovery for a requested server device, or
     * the normal realm decision in continueKeyReadyThenConnect.
     */
    private fun ensureKeyReadyThenConnect() {
        val context = keyReadyContext() ?: return
        val processor = context.processor
        val state = context.state
        val localKey = context.key
        val requestedServerId = requestedExistingServerId()
        // The resume named a server device, but it no longer counts for this epoch or operation,
        // so the attempt pauses instead of binding something else.
        if (directBindingResume && intent.hasExtra(EXTRA_RECOVERY_SERVER_ID) &&
            requestedServerId == null) {
            pausePairingForPending(getString(R.string.device_switch_target_unavailable))
            return
        }

        // Recovery fetches the account's device list and lets ProExistingBindingRecovery choose
        // between adopting the server binding, connecting to it, continuing the legacy path, or
        // reporting unavailability through the port callbacks.
        if (requestedServerId != null &&
            ProExistingBindingRecovery.applies(state, targetDeviceType)) {
            // Throws IllegalArgumentException if no state is stored; the adopt callback below
            // relies on a non-null expected state.
            requireNotNull(state)
            // Snapshot, generation and the mutable current state are captured so the port can tell
            // whether this selection is still current when each callback runs.
            val accountSnapshot = AccountEpochGates.get(this).snapshot()
            val attemptGeneration = pairingAttemptGeneration
            var currentState: DeviceBindingState? = state
            // The returned disposable joins pageDisposables, so onDestroy cancels a recovery still
            // in flight.
            pageDisposables.add(
                DeviceManager.getInstance(this).getDevices()
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .let { devices ->
                        ProExistingBindingRecovery.run(
                            expected = state,
                            freshDevices = devices,
                            port = object : ProExistingBindingRecoveryPort {
                                // Checks only that the page, attempt, account and target still
                                // match the expected state.
                                override fun selectionStillCurrent(): Boolean =
                                    ensureKeyReadyStillSelected(
                                        attemptGeneration,
                                        accountSnapshot,
                                        state,
                                    )

                                // Also requires the stored state to equal currentState, which
                                // adopt updates, so any external change to the binding since
                                // adoption counts as not current.
                                override fun stillCurrent(): Boolean =
                                    ensureKeyReadyStillSelected(
                                        attemptGeneration,
                                        accountSnapshot,
                                        state,
                                    ) &&
                                        processor.currentState(targetDevice.address) ==
                                        currentState

                                // Returns false when the processor declines. On success the
                                // adopted server id is kept, so it survives recreation, and
                                // becomes part of the expected state for stillCurrent.
                                override fun adopt(device: DeviceItem): Boolean {
                                    val next = {
                                        ensureKeyReadyStillSelected(
                                            attemptGeneration,
                                            accountSnapshot,
                                            state,
                                        )
                                    }
                                    val adopted = processor.adoptExistingProBinding(
                                        device,
                                        state,
                                        localKey,
                                        accountSnapshot.generation,
                                        next,
                                    ) ?: return false
                                    adoptedProRecoveryId = adopted.deviceId
                                    currentState = adopted
                                    return true
                                }

                                override fun connectExisting() {
                                    startConnection()
                                }

                                // Called with no context, so the processor state and local key are
                                // read again after recovery.
                                override fun continueLegacy() {
                                    continueKeyReadyThenConnect()
                                }

                                override fun unavailable() {
                                    pausePairingForPending(
                                        getString(R.string.device_switch_target_unavailable),
                                    )
                                }
                            },
                            expectedServerDeviceId = requestedServerId,
                        )
                    },
            )
            return
        }

        continueKeyReadyThenConnect(context)
    }

    /**
     * Compares MACs through normalizeMac, so different formatting of the same address still
     * matches; the account check needs the whole snapshot, state and generation, to be unchanged.
     */
    private fun ensureKeyReadyStillSelected(
        attemptGeneration: Long,
        accountSnapshot: AccountEpochGate.Snapshot,
        expected: DeviceBindingState,
    ) = !isFinishing && !isDestroyed &&
        attemptGeneration == pairingAttemptGeneration &&
        AccountEpochGates.get(this).snapshot() == accountSnapshot &&
        targetDeviceType == expected.deviceType &&
        DeviceBindingState.normalizeMac(targetDevice.address) ==
        DeviceBindingState.normalizeMac(expected.deviceMac)

    /**
     * Handles stored phases that must not start a fresh key fetch, then falls through to the
     * device-list decision; ready is reused when the caller has just built it.
     */
    private fun continueKeyReadyThenConnect(ready: KeyReadyContext? = null) {
        val context = ready ?: keyReadyContext() ?: return
        val processor = context.processor
        val state = context.state
        val localKey = context.key
        when (state?.phase) {
            // A previous unbind has not settled: the rebind intent is recorded, and no server or
            // BLE work runs in parallel during this attempt.
            DeviceBindingPhase.UNBIND_PENDING_DEVICE,
            DeviceBindingPhase.UNBIND_PENDING_SERVER -> {
                val advertisedName = targetDeviceName()
                processor.prepareBindIntent(
                    targetDevice.address,
                    advertisedName,
                    targetDeviceType,
                )
                Log.w(TAG, "旧解绑尚未终态,已记录重新绑定意图,本轮不并发 GET/BLE")
                pausePairingForPending("上一次解绑仍在确认，请稍后重试")
                return
            }
            // DeviceType.MR20 with a valid, reusable key and no recorded error reconnects first,
            // to refresh device presence before the bind request continues. Other types, or MR20
            // with another strategy, pause while the processor works; MR20 with SERVER_THEN_DEVICE
            // falls through to the device-list fetch.
            DeviceBindingPhase.BIND_PENDING_SERVER -> {
                if (targetDeviceType == DeviceType.MR20 && !localKey.isNullOrBlank() &&
                    KeyManager.getInstance(this).isValidKeyFormat(localKey) &&
                    DeviceBindingKeyAttempt.permitsServerBindKey(state, localKey) &&
                    state.lastErrorCode == null
                ) {
                    Log.i(
                        TAG,
                        "MR20 原key有效，先重建GATT在场证据再续bind HTTP",
                    )
                    startConnection()
                    return
                }
                if (targetDeviceType != DeviceType.MR20 ||
                    state.bindingStrategy != DeviceBindingStrategy.SERVER_THEN_DEVICE
                ) {
                    processor.process("connect_waits_for_bind_server")
                    pausePairingForPending("设备绑定正在同步，请稍后重试")
                    return
                }
            }
            // Only a bond handover is handled here: probe it if the policy allows, otherwise
            // abort; other BLOCKED states fall through to the device-list decision.
            DeviceBindingPhase.BLOCKED -> {
                if (state.bondHandover == true) {
                    if (DeviceBindingRecoveryPolicy.canProbeRejectedBondHandover(state)) {
                        startConnection(); return
                    }
                    abortPairing(); return
                }
            }
            // A binding waiting on the device reuses its own operation id and local key when the
            // key is still valid and permitted.
            DeviceBindingPhase.BIND_PENDING_DEVICE -> {
                if (!localKey.isNullOrBlank() &&
                    KeyManager.getInstance(this).isValidKeyFormat(localKey) &&
                    DeviceBindingKeyAttempt.permitsServerBindKey(state, localKey)
                ) {
                    Log.i(TAG, "恢复等待设备确认的原绑定意图,复用原 operation id 与本地 key")
                    startConnection(); return
                }
            }
            else -> Unit
        }

        // The account's device list decides which credential realm applies; gate, snapshot and
        // generation are captured for the stale checks in both callbacks.
        val accountGate = AccountEpochGates.get(this)
        val snapshot = accountGate.snapshot()
        val attemptGeneration = pairingAttemptGeneration
        DeviceManager.getInstance(this).getDevices()
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe { pageDisposables.add(it) }
            .subscribe({ devices ->
                if (isFinishing || isDestroyed ||
                    attemptGeneration != pairingAttemptGeneration ||
                    accountGate.snapshot() != snapshot
                ) {
                    return@subscribe
                }
                // The link came up while the list was loading, so it goes through the connected
                // checks instead of starting a second connection.
                if (bleDeviceManager.connectionState.value == ConnectionState.CONNECTED) {
                    handleConnectedState()
                    return@subscribe
                }
                val decision = resolveIndependentPairingStart(
                    hera = null,
                    device = targetDevice,
                    fetched = devices,
                    localKey = localKey,
                    state = state,
                    requiresPreBleKey = false,
                )
                when (decision.realm) {
                    // This realm must not be reused for this bind, so the attempt aborts without
                    // connecting.
                    BleCredentialRealm.TUYA -> {
                        Log.w(TAG, "已连接 ${targetDeviceType.name} 再次出现,阻止 Hera 绑定复用 Tuya 凭证")
                        abortPairing()
                    }
                    BleCredentialRealm.NEW -> {
                        // The boundary handoff may resolve the conflict and allow a direct
                        // connect; otherwise a toast names the recommended action, and the flow
                        // falls back to generateKeyLocallyThenConnect if the attempt is still
                        // current.
                        if (DevicePairingBoundaryHandoff(this, accountGate, snapshot)
                                .execute(devices, decision.conflict)) {
                            startConnection()
                            return@subscribe
                        }
                        if (!isFinishing && !isDestroyed &&
                            attemptGeneration == pairingAttemptGeneration &&
                            accountGate.snapshot() == snapshot
                        ) {
                            val action = when (decision.choice) {
                                DeviceKeyRealmChoice.CONTINUE_ACCOUNT_BINDING ->
                                    getString(R.string.pairing_continue_binding)
                                DeviceKeyRealmChoice.RESET_AND_BIND ->
                                    getString(R.string.switch_reset_and_bind)
                                DeviceKeyRealmChoice.BIND_DIRECTLY ->
                                    errorFallbackActionRes(decision.conflict)
                            }
                            ToastHelper.showMessage(
                                this,
                                getString(R.string.bind_fallback_remote_result_missing, action),
                                3_000L,
                            )
                            generateKeyLocallyThenConnect()
                        }
                    }
                    BleCredentialRealm.NONE -> startConnection()
                    // error() throws IllegalStateException: this realm is treated as unreachable
                    // on this path.
                    BleCredentialRealm.LEGACY ->
                        error("legacy pairing realm reached Hera bind")
                    BleCredentialRealm.UNKNOWN ->
                        if (state?.bindOperationId != null &&
                            KeyClaimSemantics.permitsServerBind(localKey, state.deviceMac)
                        ) {
                            startConnection()
                        } else {
                            generateKeyLocallyThenConnect()
                        }
                }
            }, { error ->
                if (!isFinishing && !isDestroyed &&
                    attemptGeneration == pairingAttemptGeneration &&
                    accountGate.snapshot() == snapshot
                ) {
                    Log.e(TAG, "查询已绑定设备失败,中止配对", error)
                    abortPairing(accountRequestFailure(error))
                }
            })
    }

    /**
     * Obtains the key through getDeviceKey, then either repairs the given recovery state or
     * records a new bind intent, and connects only once that is stored. For a recovery that can
     * restart server-first, the key is not persisted, because the server-first restart takes it
     * directly.
     */
    internal fun generateKeyLocallyThenConnect(recoveryState: DeviceBindingState? = null) {
        getDeviceKey(targetDevice.address, { key, persisted ->
            if (recoveryState != null) {
                val processor = DeviceBindingProcessor.getInstance(this)
                val repaired = if (DeviceBindingRecoveryPolicy.canRestartServerFirst(recoveryState)) {
                    processor.restartServerFirstBind(recoveryState, key, persisted, pairingEpoch)
                } else {
                    processor.restartUnsubmittedBind(recoveryState, key, persisted)
                }
                // A failed repair pauses with a pending message instead of aborting, so the stored
                // binding is kept for a later retry.
                if (repaired) {
                    startConnection()
                } else {
                    pausePairingForPending("设备绑定状态正在确认，请稍后重试")
                }
                return@getDeviceKey
            }
            val advertisedName = targetDeviceName()
            // Only a persisted key goes into the bind intent; READY means the intent is stored and
            // the BLE connection may send the key.
            when (
                DeviceBindingProcessor.getInstance(this).prepareBindIntent(
                    targetDevice.address,
                    advertisedName,
                    targetDeviceType,
                    if (persisted) key else null,
                )
            ) {
                DeviceBindingProcessor.DeviceStageResult.READY -> {
                    Log.d(TAG, "绑定意图已落盘,开始 BLE 连接")
                    startConnection()
                }
                DeviceBindingProcessor.DeviceStageResult.WAITING_FOR_PREVIOUS_OPERATION -> {
                    Log.w(TAG, "旧解绑尚未收敛,本轮绑定等待旧操作终态")
                    abortPairing()
                }
                else -> {
                    Log.e(TAG, "绑定意图持久化失败,不发送 BLE key")
                    abortPairing()
                }
            }
        }, { abortPairing() }, persistKey = !(recoveryState != null &&
            DeviceBindingRecoveryPolicy.canRestartServerFirst(recoveryState)))
    }

    /**
     * Resource id of the product name, chosen by the scan helper from the UI profile and the
     * advertised name in the intent.
     */
    private fun targetProductNameRes(): Int =
        scanProductNameRes(
            deviceUiProfile,
            intent.getStringExtra(EXTRA_ADVERTISED_NAME),
        )

    /**
     * 获取设备技术名称
     * 有前缀时优先使用蓝牙设备名称,无连接权限或无名称时使用前缀加 MAC 后六位;无前缀时使用产品名称
     */
    @SuppressLint("MissingPermission")
    private fun targetDeviceName(): String =
        with(deviceUiProfile) {
            technicalNamePrefix?.let {
                val suffix = targetDevice.address.replace(":", "").takeLast(6)
                val fallback = "${it}_$suffix"
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ActivityCompat.checkSelfPermission(
                        this@DeviceConnectActivity,
                        android.Manifest.permission.BLUETOOTH_CONNECT,
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    targetDevice.name ?: fallback
                } else {
                    fallback
                }
            } ?: getString(productNameRes)
        }

    /**
     * Keeps the most specific reason: the argument wins, then a kind already set, then UNKNOWN. It
     * ends through the timeout path, which does nothing if a result already exists or the account
     * changed.
     */
    internal fun abortPairing(kind: DevicePairingFailureKind? = null) {
        localFailureKind = kind ?: localFailureKind ?: DevicePairingFailureKind.UNKNOWN
        DeviceBindFlow.rememberFailure("account_bind_failed")
        onConnectionTimeout()
    }

    /**
     * Ends the attempt without clearing keys and shows the failure dialog; for an account-only
     * continuation the kind becomes ACCOUNT_CONFIRMATION, so the dialog offers to continue the
     * binding.
     */
    internal fun pausePairingForPending(message: String) {
        val current = DeviceBindingProcessor.getInstance(this)
            .currentState(targetDevice.address)
        if (DevicePairingFeedbackPolicy.accountOnlyContinuation(current)) {
            localFailureKind = DevicePairingFailureKind.ACCOUNT_CONFIRMATION
        }
        isConnecting = false
        hasConnectionResult = true
        ToastHelper.showMessage(this, message, 2_500L)
        showConnectFailedDialog()
    }

    /**
     * 从服务器获取设备绑定key
     */
    fun getDeviceKey(
        mac: String,
        onSuccess: (String, Boolean) -> Unit,
        onFailure: () -> Unit = {},
        persistKey: Boolean = true
    ) {
        val keyManager = KeyManager.getInstance(this)
        val processor = DeviceBindingProcessor.getInstance(this)
        val existingState = processor.currentState(mac)
        val accountGate = AccountEpochGates.get(this)
        val snapshot = accountGate.snapshot()
        if (snapshot.state != AccountEpochGate.State.OPEN) {
            onFailure()
            return
        }

        // The debug override is consulted only when the key is to be persisted; a configured key
        // skips the API and is reported as not persisted through onSuccess.
        if (persistKey) {
            when (
                val override = DebugDeviceBindKeyOverride.decide(
                    false,
                    "",
                    { keyManager.isValidKeyFormat(it) },
                )
            ) {
                is DebugDeviceBindKeyOverride.Decision.UseConfiguredKey -> {
                    Log.w(TAG, "Debug 使用 local.properties 配置的设备绑定密钥,跳过 /v3/devices/key")
                    keyManager.saveDeviceKey(mac, override.key)
                    onSuccess(override.key, false)
                    return
                }
                is DebugDeviceBindKeyOverride.Decision.InvalidConfiguredKey -> {
                    Log.e(TAG, "Debug 设备绑定密钥配置非法(length=${override.length}),中止配对")
                    if (persistKey) keyManager.clearDeviceKey(mac)
                    onFailure()
                    return
                }
                DebugDeviceBindKeyOverride.Decision.FetchFromApi -> Unit
            }
        }

        // Generation and snapshot are captured so a late response for an old attempt or another
        // account is dropped without calling either callback.
        val attemptGeneration = pairingAttemptGeneration
        val deviceManager = DeviceManager.getInstance(this)
        deviceManager.getDeviceKey()
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe { pageDisposables.add(it) }
            .subscribe({ response ->
                if (isFinishing || isDestroyed ||
                    attemptGeneration != pairingAttemptGeneration ||
                    accountGate.snapshot() != snapshot
                ) {
                    return@subscribe
                }
                // The gate is read again just before the key is saved; it must still be OPEN and
                // unchanged, so a key never lands under a different or closed account.
                val snapshotBeforeSave = accountGate.snapshot()
                if (snapshotBeforeSave.state != AccountEpochGate.State.OPEN ||
                    snapshotBeforeSave != snapshot
                ) {
                    onFailure()
                    return@subscribe
                }
                val key = response.data?.device_key
                // A null, empty or badly formatted key counts as invalid response data: the key is
                // cleared when persisting, and the attempt fails.
                if (!key.isNullOrEmpty() && keyManager.isValidKeyFormat(key)) {
                    Log.d(TAG, "获取设备唯一Key成功")

                    // The processor compares the key with the state seen before the request;
                    // KeyCrossCheckFailure carries the guard data and onFailure for that check.
                    when (
                        processor.commitLegacyDeviceKey(
                            mac = mac,
                            previous = existingState,
                            key = key,
                            persist = persistKey,
                            pairingEpoch = pairingEpoch,
                            guard = KeyCrossCheckFailure(
                                activity = this,
                                attemptGeneration = attemptGeneration,
                                snapshot = snapshotBeforeSave,
                                mac = mac,
                                expected = existingState,
                                onFailure = onFailure,
                            ),
                        )
                    ) {
                        CommitOutcome.COMMITTED -> onSuccess(key, persistKey)
                        // A state conflict calls neither callback from here.
                        CommitOutcome.STATE_CONFLICT -> Unit
                        CommitOutcome.FAILED -> {
                            Log.e(TAG, "设备key持久化失败，中止配对")
                            if (persistKey) keyManager.clearDeviceKey(mac)
                            onFailure()
                        }
                    }
                } else {
                    Log.e(TAG, "获取设备Key失败，返回数据格式无效")
                    if (persistKey) keyManager.clearDeviceKey(mac)
                    onFailure()
                }
            }, { error ->
                if (!isFinishing && !isDestroyed &&
                    attemptGeneration == pairingAttemptGeneration &&
                    accountGate.snapshot() == snapshot
                ) {
                    // If the binding state changed while the request was in flight, the flow
                    // pauses rather than failing, so the new state and its key are left in place.
                    if (processor.currentState(mac) != existingState) {
                        pausePairingForPending("设备绑定状态正在确认，请稍后重试")
                        return@subscribe
                    }
                    Log.e(TAG, "获取设备密钥失败", error)
                    // The failure kind is recorded before onFailure, so the dialog can explain an
                    // auth, forbidden or connectivity failure.
                    localFailureKind = accountRequestFailure(error)
                    if (persistKey) keyManager.clearDeviceKey(mac)
                    onFailure()
                }
            })
    }

    /**
     * 初始化管理器
     */
    private fun initManagers() {
        // Must run before observeConnectionState and startGetKeyAndConnection, which use both
        // managers.
        bleDeviceManager = BleDeviceManager.getInstance(this)
        permissionManager = PermissionManager(this)
    }

    /**
     * 初始化视图
     */
    private fun initView() {
        applyDeviceUiProfile()

        // 显示连接中状态
        showConnectingState()
    }

    /**
     * Shows the product name and artwork from the UI profile, with a generic card drawable as
     * fallback.
     */
    private fun applyDeviceUiProfile() {
        binding.tvDeviceName.setText(targetProductNameRes())
        renderDeviceArtwork(
            binding.ivProgressDeviceArtwork,
            deviceUiProfile.artwork,
            R.drawable.ic_onboarding_hera_card,
        )
    }

    /**
     * 初始化监听器
     */
    private fun initListener() {
        ClickEffectUtils.playClickEffect(binding.backBtn)
        // 返回按钮
        binding.backBtn.setOnClickListener {
            finish()
        }

    }

    /**
     * 观察连接状态变化
     */
    private fun observeConnectionState() {
        // Progress events count only for this account, this exact MAC string, this type and the
        // operation recorded in pairingOperationId; a null operation matches only a null event
        // operation.
        lifecycleScope.launch {
            bleDeviceManager.pairingProgress.collect { progress ->
                val pendingOperation = pairingOperationId
                if (!ownsPairingAccount() || progress.deviceRef != targetDevice.address ||
                    progress.deviceType != targetDeviceType ||
                    progress.operationId != pendingOperation) return@collect
                // Account confirmation and initialisation move the progress UI forward, and a
                // provisioning failure goes through the failure handler; the other phases change
                // nothing here.
                when (progress.phase) {
                    DeviceProvisioningPhase.ACCOUNT_CONFIRMED -> showBindingState()
                    DeviceProvisioningPhase.INITIALIZING -> showInitializationState()
                    DeviceProvisioningPhase.FAILED -> onConnectionFailed()
                    DeviceProvisioningPhase.BONDING,
                    DeviceProvisioningPhase.CANCELLED,
                    DeviceProvisioningPhase.COMPLETED,
                    DeviceProvisioningPhase.DISCONNECTED -> Unit
                }
            }
        }
        lifecycleScope.launch {
            // CONNECTED goes through the attempt-matching checks. DISCONNECTED after a result is
            // ignored; otherwise it fails the attempt only when the manager reports failure for
            // this ref, epoch and transport, and a plain disconnect while connecting is left to
            // the timeout.
            bleDeviceManager.connectionState.collect { state ->
                if (state == ConnectionState.CONNECTED) {
                    handleConnectedState()
                } else if (state == ConnectionState.DISCONNECTED) {
                    if (hasConnectionResult) return@collect
                    if (bleDeviceManager.pairingFailedFor(
                            DeviceRef(targetDevice.address, targetDeviceType),
                            pairingEpoch,
                            pairingTransportEpoch,
                        )
                    ) {
                        onConnectionFailed()
                    } else if (isConnecting) {
                        Log.w(TAG, "配对过程断开,保留设备handle等待SDK瞬时重连")
                    }
                }
            }
        }

    }

    /**
     * A CONNECTED state only counts as success when the manager ties the transport to this ref,
     * epoch and transport epoch; a recorded pairing failure takes priority.
     */
    private fun handleConnectedState() {
        val ref = DeviceRef(targetDevice.address, targetDeviceType)
        when {
            bleDeviceManager.pairingFailedFor(ref, pairingEpoch, pairingTransportEpoch) ->
                onConnectionFailed()
            bleDeviceManager.pairingTransportMatches(ref, pairingEpoch, pairingTransportEpoch) ->
                onConnectionSuccess()
            else -> Log.d(TAG, "忽略其他设备或旧尝试的CONNECTED展示事件")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionManager.handlePermissionResult(
            requestCode,
            permissions,
            grantResults,
            onGranted = {
                // 权限授予后,重新开始获取key和连接流程
                startGetKeyAndConnection()
            },
            onDenied = {
                showPermissionDeniedFailure()
            }
        )
    }

    /**
     * Checks in order: permissions, then Bluetooth, then location where required. Each prompt
     * returns false and re-enters startGetKeyAndConnection on success or shows its own failure
     * otherwise.
     */
    private fun ensureBleReadyBeforeConnecting(): Boolean {
        if (!permissionManager.hasAllPermissions()) {
            permissionManager.requestPermissions()
            return false
        }
        if (!permissionManager.isBluetoothEnabled()) {
            readiness.promptBluetooth(
                { showBluetoothDisabledFailure() },
                { startGetKeyAndConnection() },
            )
            return false
        }
        if (permissionManager.needsLocationService() && !permissionManager.isLocationEnabled()) {
            readiness.promptLocation(
                { showLocationDisabledFailure() },
                { startGetKeyAndConnection() },
            )
            return false
        }
        return true
    }

    private fun showLocationDisabledFailure() {
        // Each readiness failure sets its own kind; showConnectFailedDialog maps these kinds to a
        // local-only dialog with no feedback entry.
        localFailureKind = DevicePairingFailureKind.LOCATION_DISABLED
        showConnectFailedDialog("permission_or_bluetooth")
    }

    /**
     * 显示蓝牙关闭失败(带失败UI)
     */
    private fun showBluetoothDisabledFailure() {
        ToastHelper.showMessage(this, getString(R.string.ble_disabled_cannot_connect), 2000L)
        localFailureKind = DevicePairingFailureKind.BLUETOOTH_DISABLED
        showConnectFailedDialog("permission_or_bluetooth")
    }

    /**
     * 显示权限拒绝失败(带失败UI)
     */
    private fun showPermissionDeniedFailure() {
        ToastHelper.showMessage(this, getString(R.string.ble_permission_denied_cannot_connect), 2000L)
        localFailureKind = DevicePairingFailureKind.PERMISSION_REQUIRED
        showConnectFailedDialog("permission_or_bluetooth")
    }

    /**
     * Saves what onCreate needs to restore a completed pairing or to keep the same epoch and
     * operation after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("pairing_epoch", pairingEpoch)
        outState.putBoolean("pairing_completed", provisioningCompleted)
        outState.putString("pairing_activation", provisioningActivation?.name)
        outState.putString("pairing_operation_id", pairingOperationId)
        adoptedProRecoveryId?.let {
            outState.putInt("adopted_pro_recovery_id", it)
        }
        preferenceController?.saveState(outState)
    }

    /**
     * 启动设备连接
     */
    internal fun startConnection() {
        val snapshot = AccountEpochGates.get(this).snapshot()
        if (snapshot.state != AccountEpochGate.State.OPEN || snapshot.generation != pairingEpoch) {
            finish()
            return
        }
        val processor = DeviceBindingProcessor.getInstance(this)
        val stateForConnection = processor.currentState(targetDevice.address)
        pairingOperationId = stateForConnection?.bindOperationId
        if (stateForConnection?.phase != DeviceBindingPhase.BOUND &&
            !DeviceAutoImportStore.prepareNewDevice(
                DeviceRef(targetDevice.address, targetDeviceType),
                pairingEpoch,
            )
        ) {
            abortPairing()
            return
        }

        if (isFinishing || isDestroyed || !isConnecting || hasConnectionResult) return
        // The timeout is armed before the connect call, so a connect request that never reports
        // back still ends the attempt.
        scheduleConnectionTimeout()
        // When the test seam takes over, no BLE connect is made and the transport epoch is left as
        // it was.
        if (!DeviceConnectTestSeam.startIfOverridden(targetDevice, targetDeviceType)) {
            bleDeviceManager.connectToDevice(
                targetDevice,
                targetDeviceType,
                requireBondInfo = intent.getBooleanExtra(EXTRA_REQUIRE_BOND_INFO, false),
            )
            // Read right after connectToDevice so later events can be matched to this transport.
            pairingTransportEpoch = bleDeviceManager.pairingTransportEpoch()
        }
    }

    /**
     * Example: DeviceType.MR20 gets 35 000 ms; any other type 15 000 ms.
     */
    private fun scheduleConnectionTimeout() {
        connectionTimeoutRunnable = Runnable { onConnectionTimeout() }
        connectionHandler.postDelayed(
            connectionTimeoutRunnable!!,
            if (targetDeviceType == DeviceType.MR20) MR20_CONNECTION_TIMEOUT
            else CONNECTION_TIMEOUT,
        )
    }

    /**
     * 设备连接成功
     */
    private fun onConnectionSuccess() {
        if (hasConnectionResult) return
        Log.d(TAG, "设备连接成功")
        isConnecting = false
        hasConnectionResult = true

        // 取消超时任务
        connectionTimeoutRunnable?.let { connectionHandler.removeCallbacks(it) }
        showBindingState()
        if (targetDeviceType == DeviceType.MR20) renderPairingSteps(2)
        awaitAccountBinding()
    }

    /**
     * Waits for the server to confirm the binding for the stored operation, polling the device
     * list and the server-side confirmation for up to BIND_WAIT_TIMEOUT_MS, then routes the result
     * to success, recovery or failure.
     */
    private fun awaitAccountBinding() {
        val generation = pairingAttemptGeneration
        val accountSnapshot = AccountEpochGates.get(this).snapshot()
        val processor = DeviceBindingProcessor.getInstance(this)
        val mac = targetDevice.address
        // Without a stored binding state there is nothing to wait for, so the attempt ends through
        // the timeout path.
        val expected = processor.currentState(mac) ?: run {
            // The latch was set by onConnectionSuccess; it is released here so onConnectionTimeout
            // is not skipped by its own hasConnectionResult check.
            hasConnectionResult = false
            onConnectionTimeout()
            return
        }
        lifecycleScope.launch {
            // observeDevices starts a one-shot device-list fetch into a PublishSubject each time
            // it is called; the subscription joins pageDisposables so it ends with the page.
            val result = processor.awaitAccountBindingWithRecovery(
                mac = mac,
                token = this@DeviceConnectActivity,
                expected = expected,
                observeDevices = {
                    val subject = PublishSubject.create<DevicesListResponse>()
                    pageDisposables.add(
                        DeviceManager.getInstance(this@DeviceConnectActivity).getDevices()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(subject::onNext, subject::onError),
                    )
                    subject
                },
                refreshAuthoritativeState = {
                    DeviceBindingRemoteConfirmation(this@DeviceConnectActivity)
                        .confirm(expected)
                },
                timeoutMs = BIND_WAIT_TIMEOUT_MS,
                intervalMs = BIND_POLL_INTERVAL_MS,
            )

            // A result that arrives after the page closed, a new attempt started or the account
            // changed is dropped.
            if (isFinishing || isDestroyed ||
                generation != pairingAttemptGeneration ||
                AccountEpochGates.get(this@DeviceConnectActivity).snapshot() != accountSnapshot) return@launch
            when {
                result == DeviceBindingWaitResult.BOUND ->
                    runAwaitAccountBinding(processor, mac, expected, generation, accountSnapshot)
                // The processor reports terminal success but has no stored state; the scanned
                // device is adopted directly, provisioning is completed, and the success page
                // opens.
                result == DeviceBindingWaitResult.TERMINAL_SUCCESS &&
                    processor.currentState(mac) == null &&
                    DeviceAutoImportStore.adoptScannedDevice(
                        targetDevice,
                        pairingEpoch,
                        targetDeviceType,
                    ) -> {
                        provisioningActivation =
                            bleDeviceManager.completeDeviceProvisioning(DeviceRef(mac, targetDeviceType))
                        provisioningCompleted = true
                        showSuccessState()
                    }
                result == DeviceBindingWaitResult.PREVIOUS_OPERATION_BLOCKED -> {
                    showConnectFailedDialog()
                }
                // A rejected key or a terminal failure shows the dialog; a server-side pending
                // bind goes to foreground reconciliation instead.
                processor.currentState(mac)?.isKeyRejected == true ||
                    result == DeviceBindingWaitResult.TERMINAL_FAILURE -> showConnectFailedDialog()
                processor.currentState(mac)?.phase == DeviceBindingPhase.BIND_PENDING_SERVER ->
                    recoverForegroundReconciliation(
                        processor = processor,
                        mac = mac,
                        pendingOperationId = expected.bindOperationId,
                        attempt = generation,
                        host = this@DeviceConnectActivity,
                    )
                else -> {
                    // Any other outcome releases the latch so the timeout path can report the
                    // failure.
                    hasConnectionResult = false
                    onConnectionTimeout()
                }
            }
        }
    }

    /**
     * 设备连接失败
     */
    private fun onConnectionFailed() {
        if (!ownsPairingAccount() || hasConnectionResult) return
        if (!retriedGattOpen && !directBindingResume &&
            targetProductNameRes() == R.string.device_product_hera_card_pro &&
            bleDeviceManager.pairingGattOpenInterrupted(
                DeviceRef(targetDevice.address, targetDeviceType),
                pairingEpoch, pairingTransportEpoch,
            )) {
            retriedGattOpen = true
            hasConnectionResult = true
            connectionTimeoutRunnable?.let(connectionHandler::removeCallbacks)
            val generation = pairingAttemptGeneration
            val operation = pairingOperationId
            lifecycleScope.launch {
                delay(350)
                if (isFinishing || isDestroyed ||
                    generation != pairingAttemptGeneration ||
                    !ownsPairingAccount()) return@launch
                val current = DeviceBindingProcessor.getInstance(this@DeviceConnectActivity)
                    .currentState(targetDevice.address)
                hasConnectionResult = false
                if (current?.bindOperationId == operation &&
                    bleDeviceManager.connectionState.value ==
                    ConnectionState.DISCONNECTED) {
                    startConnection()
                } else {
                    onConnectionFailed()
                }
            }
            return
        }
        Log.d(TAG, "设备连接失败")
        isConnecting = false
        hasConnectionResult = true

        // 取消超时任务
        connectionTimeoutRunnable?.let { connectionHandler.removeCallbacks(it) }

        // Runs before the dialog so the key is dropped only when no binding state depends on it.
        clearTemporaryKeyIfSafe()

        // 显示失败状态
        showConnectFailedDialog("connect_failed")
    }

    /**
     * 连接超时
     */
    private fun onConnectionTimeout() {
        if (!ownsPairingAccount() || hasConnectionResult) return
        Log.d(TAG, "设备连接超时")
        isConnecting = false
        hasConnectionResult = true

        clearTemporaryKeyIfSafe()

        showConnectFailedDialog("connect_failed")
    }

    /**
     * A stored binding state may already have sent its key to the device, so the key is kept for
     * retries; only a key with no state behind it is cleared.
     */
    private fun clearTemporaryKeyIfSafe() {
        val state = DeviceBindingProcessor.getInstance(this)
            .currentState(targetDevice.address)
        if (state != null) {
            Log.w(TAG, "连接未完成，保留绑定事务及其密钥，避免重试替换已发给设备的 key")
            return
        }
        KeyManager.getInstance(this).clearDeviceKey(targetDevice.address)
    }

    // ==================== UI 状态显示方法 ====================

    /**
     * 显示连接中状态
     */
    private fun showConnectingState() {
        // Draws the connecting texts, puts the product name in the title and marks step 0.
        Log.d(TAG, "显示连接中状态")
        renderProgress(
            R.string.connect_state_connecting,
            R.string.connect_state_connecting_desc,
            R.string.connect_card_status_connecting,
            R.string.connect_card_hint_connecting,
        )
        binding.tvProgressTitle.text = getString(
            R.string.connect_state_connecting_fmt,
            getString(targetProductNameRes()),
        )
        renderPairingSteps(0)
    }

    internal fun showInitializationState() {
        renderProgress(
            R.string.pairing_setup_title,
            R.string.pairing_setup_desc,
            R.string.pairing_setup_status,
            R.string.pairing_setup_hint,
        )
        renderPairingSteps(2)
    }

    /**
     * Example: step 1 renders "✓ <connect>", "● <account>", "○ <setup>" on three lines; 3 or more
     * ticks every step.
     */
    private fun renderPairingSteps(step: Int) {
        binding.tvPairingSteps.text = listOf(
            R.string.pairing_step_connect,
            R.string.pairing_step_account,
            R.string.pairing_step_setup,
        ).mapIndexed { index, textRes ->
            val marker = when {
                index < step -> "✓"
                index == step -> "●"
                else -> "○"
            }
            "$marker ${getString(textRes)}"
        }.joinToString("\n")
    }

    /**
     * 显示绑定中状态
     */
    internal fun showBindingState() {
        Log.d(TAG, "显示账号绑定确认状态")
        renderProgress(
            R.string.bind_state_title,
            R.string.bind_state_desc,
            R.string.bind_card_status,
            R.string.bind_card_hint,
        )
        binding.tvProgressDesc.text = getString(
            R.string.bind_state_desc_fmt,
            getString(targetProductNameRes()),
        )
        renderPairingSteps(1)
    }

    /**
     * Shows the progress panel with four texts and restarts the long-wait hint job. After
     * BIND_WAIT_TIMEOUT_MS the hint changes only if the same attempt is still running or has a
     * result, under the same account, and the page is not completed.
     */
    private fun renderProgress(
        titleRes: Int,
        descRes: Int,
        cardStatusRes: Int,
        cardHintRes: Int,
    ) {
        binding.progressContainer.visibility = View.VISIBLE
        binding.tvProgressTitle.setText(titleRes)
        binding.tvProgressDesc.setText(descRes)
        binding.tvDeviceStatus.setText(cardStatusRes)
        binding.tvDeviceHint.setText(cardHintRes)
        pairingWaitHintJob?.cancel()
        val attemptGeneration = pairingAttemptGeneration
        pairingWaitHintJob = lifecycleScope.launch {
            delay(BIND_WAIT_TIMEOUT_MS)
            if (isFinishing || isDestroyed || provisioningCompleted ||
                attemptGeneration != pairingAttemptGeneration ||
                !ownsPairingAccount() || (!isConnecting && !hasConnectionResult)) return@launch
            if (binding.progressContainer.visibility != View.VISIBLE) return@launch
            // The setup hint is kept as it is; every other hint is replaced by the long-wait
            // message.
            binding.tvDeviceHint.setText(
                if (cardHintRes == R.string.pairing_setup_hint)
                    R.string.pairing_setup_hint else R.string.pairing_wait_long,
            )
        }
    }

    /**
     * Replaces the whole content view with the preference page once; later calls return because
     * preferenceController is set. A fresh gateway binding is passed on only when it belongs to
     * this page's operation.
     */
    internal fun showSuccessState(savedInstanceState: Bundle? = null) {
        pairingWaitHintJob?.cancel()
        if (preferenceController != null) return
        val page = ActivityDevicePreferenceBinding.inflate(layoutInflater)
        setContentView(page.root)
        val controller = DevicePreferenceController(
            host = this,
            binding = page,
            boundDevice = DeviceRef(targetDevice.address, targetDeviceType),
            pairingEpoch = pairingEpoch,
            returnToHome =
                provisioningActivation == AdditionalDeviceActivation.SWITCH_TO_ADDED,
            freshGatewayBinding =
                DeviceBindingProcessor.getInstance(this)
                    .freshCardGatewayBinding(targetDevice.address, pairingEpoch)
                    ?.takeIf { it.operationId == pairingOperationId },
        )
        controller.bind(savedInstanceState)
        preferenceController = controller
        DeviceBindFlow.finish()
        confirmDeviceMembership()
    }

    /**
     * Activates device benefits for the server device id of the stored binding, then marks
     * membership confirmed and waits for the repository to reflect the activation. revision is
     * captured before the request; an activation error is not shown on this page.
     */
    private fun confirmDeviceMembership() {
        val processor = DeviceBindingProcessor.getInstance(this)
        val state = processor.currentState(targetDevice.address)
        val deviceId = state?.deviceId
        if (state == null || deviceId == null) {
            Log.w(TAG, "设备绑定缺少服务端生命周期 ID，不能确认赠送；可进入权益页重新加载")
            return
        }
        val revision = DeviceBenefitsRepository.revision
        pageDisposables.add(
            DeviceBenefitsRepository.activate(deviceId)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({
                    processor.confirmMembership(state)
                    lifecycleScope.launch {
                        DeviceBenefitsRepository.confirmActivated(
                            snapshot = revision,
                            activatedDeviceId = deviceId,
                            reflect = {
                                Log.i(TAG, "设备权益已确认并出席域事件流")
                            },
                        )
                    }
                }, {}),
        )
    }

    /**
     * Example: 401 gives ACCOUNT_REAUTH_REQUIRED, 404 gives UNKNOWN, and any 4xx also disables
     * continuation; an IOException or 503 gives ACCOUNT_CONFIRMATION; anything else gives UNKNOWN.
     */
    private fun accountRequestFailure(error: Throwable): DevicePairingFailureKind {
        val httpCode = (error as? HttpException)?.code()
        if (httpCode != null && httpCode in 400..499) {
            allowPairingContinuation = false
            return when (httpCode) {
                401 -> DevicePairingFailureKind.ACCOUNT_REAUTH_REQUIRED
                403 -> DevicePairingFailureKind.ACCOUNT_FORBIDDEN
                else -> DevicePairingFailureKind.UNKNOWN
            }
        }
        return if (error is IOException || httpCode != null && httpCode >= 500) {
            DevicePairingFailureKind.ACCOUNT_CONFIRMATION
        } else {
            DevicePairingFailureKind.UNKNOWN
        }
    }

    /**
     * Priority: a rejected key or device verification rejection first, then an account denial on
     * the blocked current operation, then localFailureKind, then device feedback, then CONNECTION
     * if a transport existed, otherwise UNKNOWN.
     */
    private fun currentFailureKind(): DevicePairingFailureKind {
        val processor = DeviceBindingProcessor.getInstance(this)
        val current = processor.currentState(targetDevice.address)
            ?.takeIf { it.deviceType == targetDeviceType }
        val deviceFeedback = bleDeviceManager.pairingFeedbackFor(
            DeviceRef(targetDevice.address, targetDeviceType),
            pairingEpoch,
            pairingTransportEpoch,
        )
        if (current?.isKeyRejected == true ||
            deviceFeedback == DevicePairingFailureKind.VERIFICATION_REJECTED) {
            return DevicePairingFailureKind.VERIFICATION_REJECTED
        }
        if (pairingOperationId != null && current != null &&
            current.bindOperationId == pairingOperationId &&
            current.phase == DeviceBindingPhase.BLOCKED) {
            return DevicePairingFeedbackPolicy.accountDeniedKind(current.lastErrorCode)
                ?: DevicePairingFailureKind.UNKNOWN
        }
        val fallback = if (pairingTransportEpoch != null) {
            DevicePairingFailureKind.CONNECTION
        } else {
            DevicePairingFailureKind.UNKNOWN
        }
        return localFailureKind ?: deviceFeedback ?: fallback
    }

    /**
     * Continues only for the same account epoch, operation id and device type; rejected or blocked
     * states that cannot be retried, or a disabled continuation, show the dialog again.
     */
    private fun continuePairing(
        kind: DevicePairingFailureKind,
        expectedOperationId: String?,
        confirmedAccountOnly: Boolean,
    ) {
        val accountSnapshot = AccountEpochGates.get(this).snapshot()
        if (accountSnapshot.state != AccountEpochGate.State.OPEN ||
            accountSnapshot.generation != pairingEpoch) return
        val processor = DeviceBindingProcessor.getInstance(this)
        val mac = targetDevice.address
        val current = processor.currentState(mac)
        if (current?.bindOperationId != expectedOperationId ||
            current != null && current.deviceType != targetDeviceType) return
        if (current?.isKeyRejected == true &&
            !DeviceBindingRecoveryPolicy.canRetryRejectedCard(current) ||
            current?.phase == DeviceBindingPhase.BLOCKED &&
            !DeviceBindingRecoveryPolicy.canRetryRejectedCard(current)) {
            showConnectFailedDialog()
            return
        }
        if (!allowPairingContinuation) {
            showConnectFailedDialog()
            return
        }
        // An account-confirmation failure with no key check pending only waits for the server
        // binding again, nudging the processor unless the state is already BOUND; every other kind
        // restarts the whole flow.
        if (kind == DevicePairingFailureKind.ACCOUNT_CONFIRMATION &&
            current?.verifiesExistingKeyBeforeRebind != true &&
            (DevicePairingFeedbackPolicy.accountOnlyContinuation(current) ||
                confirmedAccountOnly && current?.phase == DeviceBindingPhase.BOUND)) {
            showBindingState()
            if (current?.phase != DeviceBindingPhase.BOUND) {
                processor.process("pairing_continue_account")
            }
            awaitAccountBinding()
        } else {
            startGetKeyAndConnection()
        }
    }

    /**
     * Kinds that need support, a blocked binding or a disabled continuation go to support;
     * otherwise troubleshooting opens with the attempt, operation and account-only flag recorded
     * for its result.
     */
    private fun openPairingHelp() {
        if (!ownsPairingAccount()) return
        val kind = currentFailureKind()
        val processor = DeviceBindingProcessor.getInstance(this)
        val current = processor.currentState(targetDevice.address)
        val requiresSupport =
            kind == DevicePairingFailureKind.VERIFICATION_REJECTED ||
                kind == DevicePairingFailureKind.ACCOUNT_REAUTH_REQUIRED ||
                kind == DevicePairingFailureKind.ACCOUNT_FORBIDDEN
        if (!allowPairingContinuation ||
            current?.phase == DeviceBindingPhase.BLOCKED || requiresSupport) {
            openDevicePairingSupport(this)
            return
        }
        pairingHelpAttemptGeneration = pairingAttemptGeneration
        pairingHelpOperationId = current?.bindOperationId
        pairingHelpAccountOnlyConfirmed =
            DevicePairingFeedbackPolicy.accountOnlyContinuation(current)
        troubleshootLauncher.launch(
            Intent(this, ConnectTroubleshootActivity::class.java)
                .putExtra(EXTRA_DEVICE_TYPE, targetDeviceType.apiValue),
        )
    }

    /**
     * 显示连接失败弹窗
     */
    internal fun showConnectFailedDialog(failureStage: String = "unknown") {
        pairingWaitHintJob?.cancel()
        if (isFinishing || isDestroyed || !ownsPairingAccount()) return
        isConnecting = false
        hasConnectionResult = true

        // 取消超时任务
        connectionTimeoutRunnable?.let { connectionHandler.removeCallbacks(it) }

        if (connectFailedDialog?.isShowing == true) return
        val kind = currentFailureKind()
        val processor = DeviceBindingProcessor.getInstance(this)
        val current = processor.currentState(targetDevice.address)
        val canRetryRejected = DeviceBindingRecoveryPolicy.canRetryRejectedCard(current)
        val manualRemovalRequired = kind in setOf(
            DevicePairingFailureKind.ACCOUNT_REAUTH_REQUIRED,
            DevicePairingFailureKind.ACCOUNT_FORBIDDEN,
        )
        // Retry needs: not a reauth or forbidden case, a rejection only if it may be retried,
        // continuation still allowed, and no block unless the rejected card may be retried.
        val canRetry = !manualRemovalRequired &&
            (kind != DevicePairingFailureKind.VERIFICATION_REJECTED || canRetryRejected) &&
            allowPairingContinuation &&
            (current?.phase != DeviceBindingPhase.BLOCKED || canRetryRejected)
        DeviceBindFlow.rememberFailure(failureStage)
        TelemetryReporter.track(
            eventName = "device_bind_failed",
            payload = mapOf(
                "failure_stage" to failureStage,
                "can_retry" to canRetry.toString(),
                "duration_ms" to DeviceBindFlow.elapsedMs().toString(),
            ),
            flowId = DeviceBindFlow.current(),
            result = "failed",
        )
        // A rejection that cannot be retried gets its own dialog and skips the generic one.
        if (kind == DevicePairingFailureKind.VERIFICATION_REJECTED &&
            !canRetryRejected) {
            connectFailedDialog = showDeviceBindingRejected(this)
            return
        }
        val titleRes = if (canRetryRejected) {
            R.string.device_binding_key_rejected_title
        } else {
            R.string.pairing_incomplete_title
        }
        val descRes = when (kind) {
            DevicePairingFailureKind.VERIFICATION_REJECTED ->
                R.string.device_binding_key_rejected
            DevicePairingFailureKind.ACCOUNT_CONFIRMATION ->
                R.string.pairing_account_incomplete
            DevicePairingFailureKind.INITIALIZATION ->
                R.string.pairing_initialization_incomplete
            DevicePairingFailureKind.ACCOUNT_REAUTH_REQUIRED ->
                R.string.pairing_account_sign_in
            DevicePairingFailureKind.ACCOUNT_FORBIDDEN ->
                R.string.pairing_account_forbidden
            DevicePairingFailureKind.UNKNOWN -> R.string.pairing_incomplete
            DevicePairingFailureKind.BLUETOOTH_DISABLED ->
                R.string.ble_disabled_cannot_connect
            DevicePairingFailureKind.PERMISSION_REQUIRED ->
                R.string.ble_permission_denied_cannot_connect
            DevicePairingFailureKind.LOCATION_DISABLED ->
                R.string.permission_location_service_required
            else -> R.string.pairing_connection_incomplete
        }
        // Readiness failures are local, so the dialog shows an empty Space instead of a feedback
        // entry.
        val localBrowseOnly = kind in setOf(
            DevicePairingFailureKind.BLUETOOTH_DISABLED,
            DevicePairingFailureKind.PERMISSION_REQUIRED,
            DevicePairingFailureKind.LOCATION_DISABLED,
        )
        val primaryRes = when {
            manualRemovalRequired -> R.string.pairing_contact_support
            !canRetry -> R.string.connect_fail_help
            kind == DevicePairingFailureKind.ACCOUNT_CONFIRMATION ->
                R.string.pairing_continue_binding
            kind == DevicePairingFailureKind.INITIALIZATION ->
                R.string.pairing_continue_setup
            else -> R.string.connect_fail_retry
        }

        connectFailedDialog = FigDialog.Builder(this)
            .setTitle(getString(titleRes))
            .setMessage(getString(descRes))
            .setCustomContent(
                if (localBrowseOnly) {
                    Space(this)
                } else {
                    FailureFeedback.entry(
                        this,
                        key = "pairing:${DeviceBindFlow.current()}:$kind",
                        page = "device-connect",
                        operation = "connect",
                        stage = "pairing",
                        errorCode = kind.name.lowercase(),
                    )
                },
            )
            .setPrimaryAction(
                getString(primaryRes),
                dismissPolicy = FigDialog.DismissPolicy.BEFORE_ACTION,
            ) {
                // Retry telemetry is sent before the action and reads the last failure reason
                // recorded for this flow.
                if (canRetry) {
                    val lastFailureReason = DeviceBindFlow.lastFailure()
                    TelemetryReporter.track(
                        eventName = "device_bind_retry_clicked",
                        payload = mapOf(
                            "previous_failure_reason" to (lastFailureReason ?: "unknown"),
                        ),
                        flowId = DeviceBindFlow.current(),
                    )
                }
                when {
                    manualRemovalRequired -> openDevicePairingSupport(this)
                    canRetry -> continuePairing(
                        kind,
                        current?.bindOperationId,
                        DevicePairingFeedbackPolicy.accountOnlyContinuation(current),
                    )
                    else -> openPairingHelp()
                }
            }
            .setLinkAction(
                getString(
                    if (canRetryRejected) R.string.pairing_contact_support
                    else R.string.connect_fail_help
                ),
            ) { openPairingHelp() }
            .setSecondaryAction(R.string.cancel) { finish() }
            .setCancelable(true)
            .setOnCancelListener { finish() }
            .setOnDismissListener {
                // Clears the reference only if no dialog is showing, so a newer dialog set during
                // dismissal is kept.
                if (connectFailedDialog?.isShowing != true) {
                    connectFailedDialog = null
                }
            }
            .show()
    }

    /**
     * Cancels provisioning unless it completed, the activity is only being recreated, onCreate
     * never assigned the target or manager, or a direct resume never got to prepare it.
     */
    override fun onDestroy() {
        preferenceController?.destroy()
        pageDisposables.dispose()
        if (!provisioningCompleted && !isChangingConfigurations &&
            ::targetDevice.isInitialized && ::bleDeviceManager.isInitialized &&
            (!directBindingResume || resumeProvisioningPrepared)) {
            bleDeviceManager.cancelDeviceProvisioning(
                DeviceRef(targetDevice.address, targetDeviceType),
            )
        }
        super.onDestroy()
        connectionTimeoutRunnable?.let { connectionHandler.removeCallbacks(it) }
        ToastHelper.hideToast()
        readiness.dismiss()
        connectFailedDialog?.dismiss()
        connectFailedDialog = null
    }

    @Deprecated("This method has been deprecated in favor of using the OnBackPressedDispatcher via getOnBackPressedDispatcher(). The OnBackPressedDispatcher controls how back button events are dispatched to one or more OnBackPressedCallback objects. Callback not called with predictive back gesture navigation.")
    override fun onBackPressed() {
        super.onBackPressed()
        // Leaving during a connection removes the pending timeout and clears the in-flight flag.
        if (isConnecting) {
            connectionTimeoutRunnable?.let { connectionHandler.removeCallbacks(it) }
            isConnecting = false
        }
    }
}
