/*
 * Runs an onboarding screen for one device that enables cellular upload, saves a voice web search
 * preference, configures voice and checks the recording mode, then offers a trial page, or a
 * legacy-recordings prompt on leaving. onCreate reads the target device from intent extras and may
 * take a hold on the pairing catalog gate. It builds a ProOnboardingSetup only when
 * ProDeviceEntry.targetFor resolves to the same CellularUploadTarget. The primary button runs
 * confirmAndContinue, then an optional voice-search save, then continueSetup and onEnableClicked.
 * That coroutine checks cloud readiness, calls enableOrSync, and rolls back a newly issued enable
 * through compensateDisable when delivery fails. setProgress stores the current SetupProgress and
 * re-renders, and the render methods derive every label from flags that onSaveInstanceState
 * persists together with the catalog token.
 */
package com.bravavio.aiows.android.box.device.cellular

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.CardProPairingCatalogGate
import com.bravavio.aiows.android.box.device.DeviceBindingState
import com.bravavio.aiows.android.box.device.DeviceFileManagerActivity
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.prodemo.ProCellularFailure
import com.bravavio.aiows.android.box.device.prodemo.ProDemoActivity
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceEntry
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceReplyException
import com.bravavio.aiows.android.box.device.prodemo.ProLiveHttpError
import com.bravavio.aiows.android.box.device.prodemo.ProOnboardingSetup
import com.bravavio.aiows.android.box.device.prodemo.ProOrdinarySetup
import com.bravavio.aiows.android.box.filesync.DeviceFileReviewCountCache
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityDeviceCellularOptinBinding
import com.bravavio.aiows.android.home.view.HomeActivity
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Card Pro 引导页：开启 4G 上传、配置语音并检查录音模式。
 */
class CellularUploadOptInActivity : BaseActivity() {

    private lateinit var binding: ActivityDeviceCellularOptinBinding
    /**
     * When the trial page returns RESULT_OK, this page also finishes. It calls finish directly, so
     * returnToHome is not applied on this path.
     */
    private val trialPage = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) finish()
    }

    /**
     * 0 means the extra was missing. Checks use deviceId <= 0 to skip the device work and leave
     * the journey.
     */
    private var deviceId = 0
    private var deviceMac: String? = null
    /**
     * createIntent writes -1L for a null epoch, so any negative value maps back to null here,
     * while an epoch of 0 is kept.
     */
    private val pairingEpoch: Long?
        get() = intent.getLongExtra(EXTRA_PAIRING_EPOCH, -1L)
            .takeIf { it >= 0 }
    /**
     * A null or blank MAC yields null, which turns off both suspending and releasing the catalog
     * gate.
     */
    private val pairingDevice: DeviceRef?
        get() = deviceMac?.takeIf { it.isNotBlank() }?.let { DeviceRef(it, DeviceType.HERA_CLIP) }
    /**
     * When true, the voice search section is hidden, the voice-search save is skipped and
     * admitDelivery always admits.
     */
    private val resumeExisting: Boolean
        get() = intent.getBooleanExtra(EXTRA_RESUME_EXISTING, false)
    private var returnToHome: Boolean = false
    /**
     * Identifies this page's hold on the catalog gate. It is restored across recreation and handed
     * to CardProPairingCatalogGate.release when the page is destroyed.
     */
    private var pairingCatalogToken: UUID? = null
    private var consentDialog: FigDialog? = null
    private var legacyDialog: FigDialog? = null
    private var disableFailedDialog: FigDialog? = null
    /**
     * Created only after the target check passes, so it can stay null when onCreate showed the
     * connect failure; later taps try to create it again. Closed in onDestroy.
     */
    internal var setup: ProOnboardingSetup? = null
    /**
     * The one setup coroutine. Enable, retryDisable and leaveSetup all store their coroutine here,
     * and the buttons and the back callback do nothing while it is active.
     */
    internal var job: Job? = null
    /**
     * Set through the enableOrSync callback when a new enable was issued. A non-null value means a
     * rollback is still owed; it is cleared on success or after a successful restore.
     */
    private var rollbackVersion: Int? = null
    private var setupComplete = false
    private var cellularConfigured = false
    internal var waitingForNormal = false
    private var agentConfigured = false
    /**
     * The last value the device confirmed, or null when nothing was confirmed. It is compared with
     * the switch so an unchanged choice is not saved again.
     */
    internal var savedVoiceSearch: Boolean? = null
    internal var voiceSearchJob: Job? = null
    /**
     * Reset whenever the switch changes, so a stale error status disappears until the next save
     * attempt.
     */
    internal var voiceSearchSaveFailed = false
    private var setupProgress: SetupProgress? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        deviceId = intent.getIntExtra(EXTRA_DEVICE_ID, 0)
        deviceMac = intent.getStringExtra(EXTRA_DEVICE_MAC)
        returnToHome = intent.getBooleanExtra(EXTRA_RETURN_TO_HOME, false)
        // Activity 重建必须恢复旧 token，已提交的 release 才能命中同一目录锁。
        pairingCatalogToken = savedInstanceState
            ?.getString(EXTRA_PAIRING_CATALOG_TOKEN)
            ?.let(UUID::fromString)
            ?: intent.getStringExtra(EXTRA_PAIRING_CATALOG_TOKEN)?.let(UUID::fromString)
        val epoch = pairingEpoch
        val ownerDevice = pairingDevice
        // 只在自动导入绑定仍匹配且门禁未阻挡当前指纹时重新占用目录门禁。
        if (epoch != null && ownerDevice != null) {
            val ownerDeviceId = BleDeviceManager
                .getInstance(this)
                .automaticImportBindingId(ownerDevice, epoch)
            if (ownerDeviceId == deviceId &&
                !CardProPairingCatalogGate.blocks(ownerDevice, epoch, deviceId)
            ) {
                // The token returned here replaces any restored token, so release uses the hold
                // taken by this instance.
                pairingCatalogToken = CardProPairingCatalogGate.suspend(
                    ownerDevice,
                    epoch,
                    deviceId,
                )
            }
        }
        // The UI-testing extra lets the layout render without a device id.
        if (deviceId <= 0 && !intent.getBooleanExtra(EXTRA_UI_TESTING, false)) {
            Log.w(TAG, "缺少 device_id，跳过 eSIM 开启询问")
            // The post-created hook still runs before the early return, keeping the pre/post hooks
            // paired.
            finishJourney()
            ActivityInjector.onActivityPostCreated(this)
            return
        }
        binding = ActivityDeviceCellularOptinBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyWindowInsets()
        initListener()
        binding.onboardingTitle.setText(R.string.pro_onboarding_title)
        binding.onboardingDescription.setText(R.string.pro_onboarding_description)
        binding.btnSkip.setText(R.string.pro_onboarding_later)
        binding.onboardingFooter.setText(R.string.pro_onboarding_footer)
        // On first creation savedInstanceState is null, so every restored flag starts false.
        setupComplete = savedInstanceState?.getBoolean("pro_setup_complete") == true
        cellularConfigured = savedInstanceState?.getBoolean("pro_cellular_configured") == true
        waitingForNormal = savedInstanceState?.getBoolean("pro_waiting_for_normal") == true
        agentConfigured = savedInstanceState?.getBoolean("pro_agent_configured") == true
        // The containsKey check keeps "never saved" (null) distinct from a saved false.
        savedVoiceSearch = savedInstanceState
            ?.takeIf { it.containsKey(STATE_VOICE_SEARCH_SAVED) }
            ?.getBoolean(STATE_VOICE_SEARCH_SAVED)
        // The draft switch defaults to on when no state was saved.
        binding.voiceSearchSwitch.isChecked =
            savedInstanceState?.getBoolean(STATE_VOICE_SEARCH_DRAFT, true) ?: true
        val target = CellularUploadTarget(deviceId, deviceMac)
        // 页面只服务当前控制链路指向的同一设备。
        if (ProDeviceEntry.targetFor(BleDeviceManager.getInstance(this)) != target) {
            // Returning here leaves setup null but the UI live, so the user still sees the connect
            // prompt.
            showFailure(R.string.pro_onboarding_connect)
            ActivityInjector.onActivityPostCreated(this)
            return
        }
        setup = ProOnboardingSetup(this, target)
        lifecycleScope.launch {
            // 上次开启结果未确认时，提示用户开启仍在处理中。
            try {
                // The job check keeps this message from overwriting the error area while an enable
                // run is in progress.
                if (setup?.pendingEnable() == true && job?.isActive != true) {
                    showFailure(R.string.pro_cellular_enable_pending)
                }
            } catch (cancelled: CancellationException) {
                // Rethrowing keeps lifecycle cancellation from being swallowed by the Exception
                // branch, which would otherwise show the pending message.
                throw cancelled
            } catch (error: Exception) {
                // Any failure to read the pending state is shown the same way as a pending enable.
                if (job?.isActive != true) showFailure(R.string.pro_cellular_enable_pending)
            }
        }
        val manager = BleDeviceManager.getInstance(this)
        lifecycleScope.launch {
            // Runs for as long as lifecycleScope lives, that is, until the activity is destroyed.
            manager.watchDeviceLink(this@CellularUploadOptInActivity)
        }
        // Renders once now and again each time the page resumes, so the link status reflects
        // changes made while it was in the background.
        renderSetup()
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) { renderSetup() }
        }
        ActivityInjector.onActivityPostCreated(this)
    }

    private fun applyWindowInsets() {
        // 保留布局原有内边距，再叠加系统栏 insets。
        val toolbarTop = binding.toolbar.paddingTop
        val actionsBottom = binding.bottomActions.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.setPadding(
                binding.toolbar.paddingLeft,
                toolbarTop + systemBars.top,
                binding.toolbar.paddingRight,
                binding.toolbar.paddingBottom,
            )
            binding.bottomActions.setPadding(
                binding.bottomActions.paddingLeft,
                binding.bottomActions.paddingTop,
                binding.bottomActions.paddingRight,
                actionsBottom + systemBars.bottom,
            )
            // The insets are returned unconsumed so child views still receive them.
            insets
        }
    }

    private fun initListener() {
        ClickEffectUtils.playClickEffect(binding.backBtn)
        binding.backBtn.setOnClickListener {
            // Back and skip are ignored while the setup job or a voice-search save runs.
            if (job?.isActive != true && !voiceSearchSaving()) finishJourney()
        }
        binding.btnSkip.setOnClickListener {
            if (job?.isActive != true && !voiceSearchSaving()) leaveSetup()
        }
        // The callback is always enabled, so system back never falls through to the default
        // finish; it either does nothing during work or runs finishJourney.
        onBackPressedDispatcher.addCallback(this) {
            if (job?.isActive == true || voiceSearchSaving()) return@addCallback
            finishJourney()
        }
        ClickEffectUtils.playClickEffect(binding.btnPrimary)
        binding.btnPrimary.setOnClickListener { confirmAndContinue() }
        binding.voiceSearchSwitch.setOnCheckedChangeListener { _, _ ->
            voiceSearchSaveFailed = false
            renderVoiceSearch()
        }
    }

    /** 保存网络查询意愿，然后沿用同一页面推进 4G。 */
    private fun confirmAndContinue() {
        if (job?.isActive == true || voiceSearchSaving()) return
        // The consent callback re-enters this method once consent is accepted. The dialog is kept
        // so onDestroy can dismiss it.
        if (deviceId > 0 && !AiConsentGate.isAccepted()) {
            consentDialog = AiConsentGate.ensureAccepted(this, { confirmAndContinue() })
            return
        }
        val wantsVoiceSearch = binding.voiceSearchSwitch.isChecked
        // The save is skipped when resuming, when there is no device, or when the device already
        // confirmed the same value. For example, savedVoiceSearch true with the switch on goes
        // straight to continueSetup.
        if (resumeExisting || savedVoiceSearch == wantsVoiceSearch || deviceId <= 0) {
            continueSetup()
            return
        }
        // setup may be null when the check in onCreate failed, so the target is checked again
        // before a setup is created and stored.
        val currentSetup = setup ?: run {
            val target = CellularUploadTarget(deviceId, deviceMac)
            if (ProDeviceEntry.targetFor(BleDeviceManager.getInstance(this)) != target) {
                showFailure(R.string.pro_onboarding_connect)
                return
            }
            ProOnboardingSetup(this, target).also { setup = it }
        }
        voiceSearchSaveFailed = false
        // SAVING_VOICE_SEARCH disables the primary, skip and switch controls through
        // renderVoiceSearch until finally clears it.
        setProgress(SetupProgress.SAVING_VOICE_SEARCH)
        voiceSearchJob = lifecycleScope.launch {
            var saved = false
            try {
                // saveVoiceWebSearch throws when the device does not confirm the save.
                currentSetup.saveVoiceWebSearch(wantsVoiceSearch)
                savedVoiceSearch = wantsVoiceSearch
                saved = true
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                Log.w(TAG, "保存交互设置失败: ${error.message}", error)
                voiceSearchSaveFailed = true
            } finally {
                setProgress(null)
                renderVoiceSearch()
            }
            // continueSetup is reached only after a confirmed save. On failure the user stays on
            // the page with the error status shown.
            if (saved) continueSetup()
        }
    }

    private fun voiceSearchSaving(): Boolean = voiceSearchJob?.isActive == true

    internal fun continueSetup() {
        // Once setup is complete, the same button opens the trial instead of running enable again.
        if (setupComplete) openTrial() else onEnableClicked()
    }

    private fun renderVoiceSearch() {
        binding.voiceSearchSection.visibility = if (resumeExisting) View.GONE else View.VISIBLE
        val saving = setupProgress == SetupProgress.SAVING_VOICE_SEARCH
        // A value counts as saved only when the device-confirmed value matches the switch and the
        // last attempt did not fail.
        val saved = savedVoiceSearch == binding.voiceSearchSwitch.isChecked && !voiceSearchSaveFailed
        // Any active phase disables all three controls, not just the voice-search save phase.
        binding.btnPrimary.isEnabled = setupProgress == null
        binding.btnSkip.isEnabled = setupProgress == null
        binding.voiceSearchSwitch.isEnabled = setupProgress == null
        // 初始恢复不向客户生成未确认的“保存”提示，真实保存完成后才展示结果。
        binding.voiceSearchStatus.visibility =
            if (saving || (!saved && !voiceSearchSaveFailed)) View.GONE else View.VISIBLE
        // The text follows the failure flag alone, and visibility decides whether it is seen.
        binding.voiceSearchStatus.setText(
            if (voiceSearchSaveFailed) R.string.pro_voice_web_search_error
            else R.string.pro_setup_voice_search_saved,
        )
    }

    /** 每次点击都重新校验产品与链路，避免长期页面用旧对象继续服务新绑定。 */
    private fun onEnableClicked() {
        if (job?.isActive == true) return
        if (deviceId <= 0) {
            finishJourney()
            return
        }
        if (!AiConsentGate.isAccepted()) {
            consentDialog = AiConsentGate.ensureAccepted(this, {
                onEnableClicked()
            })
            return
        }
        // A new run clears the wait-for-normal-mode state, so the primary label falls back to the
        // retry or enable text once progress ends.
        waitingForNormal = false
        setProgress(SetupProgress.CHECKING_4G)
        job = lifecycleScope.launch {
            // Hides any earlier error before this attempt's result is shown.
            binding.deliveryError.visibility = View.GONE
            try {
                // A changed device link throws here, and the generic Exception branch turns it
                // into the retry message.
                if (ProDeviceEntry.targetFor(BleDeviceManager.getInstance(this@CellularUploadOptInActivity)) !=
                    CellularUploadTarget(deviceId, deviceMac)
                ) throw IllegalStateException("Check failed.")
                if (setup == null) {
                    setup = ProOnboardingSetup(
                        this@CellularUploadOptInActivity,
                        CellularUploadTarget(deviceId, deviceMac),
                    )
                }
            } catch (timeout: TimeoutCancellationException) {
                logSetupFailure("BLE_TIMEOUT")
                showSetupDiagnostic("BLE_TIMEOUT")
                setProgress(null)
                return@launch
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: ProDeviceReplyException) {
                logSetupFailure(error)
                showSetupDiagnostic(error.diagnostic)
                setProgress(null)
                return@launch
            } catch (error: Exception) {
                logSetupFailure(error)
                showFailure(R.string.pro_onboarding_retry)
                setProgress(null)
                return@launch
            }
            val currentSetup = requireNotNull(setup)
            // 等待配对目录期间临时显示等待进度，结束后恢复原阶段。
            var phase = setupProgress
            val admitDelivery: suspend () -> Boolean = if (resumeExisting) {
                { true }
            } else {
                currentSetup.pairingCatalogAdmission {
                    // A true argument marks the start of a wait and a false one its end. The stage
                    // active before the wait is restored afterwards, for example SYNCING_4G, then
                    // WAITING_FOR_DIRECTORY, then SYNCING_4G again.
                    if (it) {
                        phase = setupProgress
                        setProgress(SetupProgress.WAITING_FOR_DIRECTORY)
                    } else {
                        setProgress(phase)
                    }
                }
            }
            val previouslyEnabled = try {
                // True means cellular was already enabled, so enableOrSync is skipped and no
                // rollback is owed.
                currentSetup.cloudIsReady(admitDelivery)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: ProDeviceReplyException) {
                logSetupFailure(error); showSetupDiagnostic(error.diagnostic); setProgress(null); return@launch
            } catch (error: Exception) {
                logSetupFailure(error); showFailure(R.string.pro_onboarding_retry); setProgress(null); return@launch
            }
            if (previouslyEnabled) {
                rollbackVersion = null
                completeSetup()
                setProgress(null)
                return@launch
            }
            setProgress(SetupProgress.SYNCING_4G)
            val outcome = try {
                // The callback stores the version to roll back before any outcome is known, so
                // every later failure path can compensate for it.
                currentSetup.enableOrSync(admitDelivery) { rollbackVersion = it }
            } catch (timeout: TimeoutCancellationException) {
                // A sync timeout is treated as a failed delivery, and a new enable is rolled back.
                logSetupFailure("SYNC_TIMEOUT"); compensateDisable(); setProgress(null); return@launch
            } catch (cancelled: CancellationException) {
                // After cancellation no suspend rollback can run in this coroutine, so an owed
                // rollback is handed to setup for later before rethrowing.
                if (rollbackVersion != null) scheduleRollback(); throw cancelled
            } catch (error: Exception) {
                logSetupFailure(error); compensateDisable(); setProgress(null); return@launch
            }
            // Success counts only when the device confirmed and the reported sync state is ON; any
            // other success is logged as unconfirmed and compensated.
            if (outcome is CellularConfigDelivery.Outcome.Succeeded) {
                if (outcome.deviceConfirmed &&
                    outcome.state.syncState == CellularSyncState.ON
                ) {
                    rollbackVersion = null; completeSetup(); setProgress(null); return@launch
                }
                logSetupFailure("DELIVERY_NOT_CONFIRMED"); compensateDisable(); setProgress(null); return@launch
            }
            if (outcome is CellularConfigDelivery.Outcome.DeviceRejected) {
                logSetupFailure("DEVICE_REJECTED"); compensateDisable(); setProgress(null); return@launch
            }
            if (outcome is CellularConfigDelivery.Outcome.Failed) {
                // Known failure codes map to short log reasons, and any other code logs as
                // DELIVERY_FAILED.
                logSetupFailure(when (outcome.code) {
                    "device/unreachable" -> "DEVICE_UNREACHABLE"
                    "DEVICE_NOT_FOUND" -> "DEVICE_NOT_FOUND"
                    "DEVICE_CELLULAR_UNAVAILABLE" -> "CELLULAR_UNAVAILABLE"
                    "DEVICE_CELLULAR_NOT_SUPPORTED" -> "DEVICE_NOT_SUPPORTED"
                    else -> "DELIVERY_FAILED"
                })
                // With a rollback owed, compensateDisable runs and the code-specific message below
                // replaces the text it set. With no rollback but an unknown enable state, the
                // pending message is shown and the run stops.
                if (rollbackVersion != null) compensateDisable() else if (requireNotNull(setup).hasUnknownEnable()) {
                    showFailure(R.string.pro_cellular_enable_pending); setProgress(null); return@launch
                }
                val messageRes = CellularUploadPresentation.errorMessageRes(outcome.code)
                ToastHelper.showMessageSafe(this@CellularUploadOptInActivity, messageRes)
                showFailure(messageRes)
                setProgress(null)
            } else if (outcome == CellularConfigDelivery.Outcome.Unauthorized) {
                logSetupFailure("UNAUTHORIZED"); showFailure(R.string.device_cellular_status_failed_detail); setProgress(null)
            }
        }
    }

    private suspend fun completeSetup() {
        // Set before voice configuration, so the 4G status reads saved-pending even when a later
        // step fails.
        cellularConfigured = true
        setProgress(SetupProgress.CONFIGURING_VOICE)
        try {
            // Each call goes through requireNotNull(setup) rather than one local reference.
            agentConfigured = requireNotNull(setup).configure()
            setProgress(SetupProgress.CHECKING_RECORDING_MODE)
            // READY completes setup. WAITING_NORMAL and OLD_RECORDINGS leave setupComplete false
            // with an inline hint, so the next tap runs enable again.
            when (requireNotNull(setup).confirmOrdinaryDefaults()) {
                ProOrdinarySetup.READY -> {
                    setupComplete = true
                    renderSetup()
                }
                ProOrdinarySetup.WAITING_NORMAL -> {
                    waitingForNormal = true
                    showFailure(R.string.pro_setup_switch_normal)
                    renderSetup()
                }
                ProOrdinarySetup.OLD_RECORDINGS -> {
                    showFailure(R.string.pro_setup_old_records)
                    renderSetup()
                }
            }
        } catch (timeout: TimeoutCancellationException) {
            logSetupFailure("BLE_TIMEOUT")
            showSetupDiagnostic("BLE_TIMEOUT")
        } catch (error: CancellationException) {
            throw error
        } catch (error: ProDeviceReplyException) {
            logSetupFailure(error)
            showSetupDiagnostic(error.diagnostic)
        } catch (error: Exception) {
            logSetupFailure(error)
            showFailure(R.string.pro_onboarding_retry)
        }
    }

    /**
     * Reduces an exception to a short reason: the HTTP status, the cellular issue name, or the
     * class simple name.
     */
    internal fun logSetupFailure(error: Exception) {
        logSetupFailure(
            when (error) {
                is ProLiveHttpError -> "HTTP_${error.status}"
                is ProCellularFailure -> error.issue.name
                else -> error.javaClass.simpleName
            },
        )
    }

    internal fun logSetupFailure(reason: String) {
        // The phase is read when the log line is written, which is why callers log before
        // setProgress(null); with no phase set it logs IDLE.
        Log.w(TAG, "Card Pro setup failed phase=${setupProgress?.name ?: "IDLE"} reason=$reason")
    }

    private fun showSetupDiagnostic(detail: String) {
        // Shows the inline retry message and also a dialog carrying the device diagnostic detail.
        showFailure(R.string.pro_onboarding_retry)
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.pro_device_diagnostic, detail))
            .setPositiveButton(android.R.string.ok, null).show()
    }

    private fun showFailure(@StringRes messageRes: Int) {
        binding.deliveryError.setText(messageRes)
        binding.deliveryError.visibility = View.VISIBLE
        // The error's visibility feeds into the primary label, so the label is recomputed after
        // every failure.
        renderPrimaryLabel()
    }

    private fun scheduleRollback() {
        // Hands any owed version to setup for a later rollback; it does nothing when none is owed.
        rollbackVersion?.let { setup?.scheduleRollback(it) }
    }

    private suspend fun compensateDisable() {
        val currentSetup = setup
        val rollback = rollbackVersion
        // Without an owed version or a setup owner, nothing can be restored, so only the
        // sync-failed message is shown.
        if (rollback == null || currentSetup?.owner == null) {
            showFailure(R.string.pro_cellular_sync_failed)
            return
        }
        setProgress(SetupProgress.RESTORING_4G)
        val restored = try {
            currentSetup.rollbackNewEnable(rollback)
        } catch (error: Exception) {
            // The rollback is scheduled before cancellation is rethrown, so a cancelled restore
            // still leaves it queued.
            scheduleRollback()
            if (error is CancellationException) throw error
            logSetupFailure(error)
            false
        }
        if (restored) {
            rollbackVersion = null
            // A successful restore clears the owed version and reports the enable as failed.
            showFailure(R.string.device_cellular_status_failed_detail)
        } else {
            // A failed or throwing restore schedules the rollback and asks the user whether to
            // retry now or leave.
            scheduleRollback()
            showDisableFailedDialog()
        }
    }

    private fun showDisableFailedDialog() {
        // The guard prevents stacking a second dialog when several restores fail in a row.
        if (disableFailedDialog?.isShowing == true) return
        disableFailedDialog = FigDialog.Builder(this)
            .setTitle(R.string.device_cellular_optin_disable_failed_title)
            .setMessage(R.string.device_cellular_optin_disable_failed_message)
            .setPrimaryAction(R.string.device_cellular_optin_disable_retry) {
                retryDisable()
            }
            .setSecondaryAction(R.string.device_cellular_optin_disable_later) { finishJourney() }
            .setOnCancelListener { finishJourney() }
            .setOnDismissListener { disableFailedDialog = null }
            .setCancelable(false)
            .show()
    }

    private fun retryDisable() {
        // Retry uses the job slot, so back, skip and enable stay blocked while it runs.
        if (job?.isActive == true) return
        job = lifecycleScope.launch {
            compensateDisable()
            setProgress(null)
        }
    }

    internal fun renderSetup() {
        binding.onboardingChecks.visibility = View.VISIBLE
        // Bluetooth counts as ready only when the link points at this device and the control link
        // is ready.
        val ready = BleDeviceManager
            .getInstance(this)
            .let { manager -> ProDeviceEntry.targetFor(manager) == CellularUploadTarget(deviceId, deviceMac) && manager.isControlLinkReady() }
        binding.onboardingStatusBluetooth.setText(if (ready) R.string.pro_trial_bluetooth_connected else R.string.pro_onboarding_connect)
        binding.onboardingStatus4g.setText(
            when {
                setupComplete -> R.string.pro_setup_upload_ready
                cellularConfigured -> R.string.pro_setup_saved_pending
                setupProgress == SetupProgress.WAITING_FOR_DIRECTORY ->
                    R.string.pro_setup_waiting_for_directory
                setupProgress == SetupProgress.CHECKING_4G -> R.string.pro_setup_verifying_4g
                setupProgress == SetupProgress.SYNCING_4G -> R.string.pro_setup_syncing_4g
                else -> R.string.pro_trial_4g_pending
            },
        )
        binding.onboardingStatusVoice.setText(if (agentConfigured) R.string.pro_trial_voice_configured else R.string.pro_trial_voice_pending)
        renderVoiceSearch()
        // Completion hides any leftover error and switches the footer to the optional-trial text.
        if (setupComplete) {
            binding.deliveryError.visibility = View.GONE
            binding.onboardingFooter.setText(R.string.pro_trial_optional)
        }
        renderPrimaryLabel()
    }

    /** 引导各阶段及其主按钮文案。 */
    internal enum class SetupProgress(@StringRes val label: Int) {
        SAVING_VOICE_SEARCH(R.string.pro_setup_voice_search_saving),
        CHECKING_4G(R.string.pro_setup_verifying_4g),
        WAITING_FOR_DIRECTORY(R.string.pro_setup_waiting_for_directory),
        SYNCING_4G(R.string.pro_setup_syncing_4g),
        CONFIGURING_VOICE(R.string.pro_pairing_gateway_configuring),
        CHECKING_RECORDING_MODE(R.string.pro_setup_checking_recording_mode),
        RESTORING_4G(R.string.pro_setup_restoring_4g),
    }

    private fun renderPrimaryLabel() {
        binding.btnPrimary.setText(
            when {
                setupProgress != null -> setupProgress!!.label
                setupComplete -> R.string.pro_trial_title
                waitingForNormal -> R.string.pro_setup_continue
                binding.deliveryError.visibility == View.VISIBLE -> R.string.device_cellular_retry_delivery
                resumeExisting -> R.string.pro_setup_continue
                else -> R.string.device_cellular_optin_enable
            }
        )
    }

    private fun openTrial() {
        val manager = BleDeviceManager.getInstance(this)
        val target = CellularUploadTarget(deviceId, deviceMac)
        // The link is checked again at tap time, because the link can change after completeSetup.
        if (ProDeviceEntry.targetFor(manager) != target || !manager.isControlLinkReady()) {
            binding.deliveryError.setText(R.string.pro_onboarding_connect)
            binding.deliveryError.visibility = View.VISIBLE
            return
        }
        // Trial mode is requested explicitly; the result is handled by trialPage.
        trialPage.launch(ProDemoActivity.createIntent(this, target, trialMode = true))
    }

    /** 配置完成后离开时，先查询设备待处理录音数，有则引导查看。 */
    private fun leaveSetup() {
        // Before setup is complete, leaving skips the recordings check.
        if (!setupComplete) {
            finishJourney()
            return
        }
        // Counting runs in the job slot, which blocks back and skip until the dialog appears or
        // the journey ends.
        job = lifecycleScope.launch {
            val count = countLegacyRecordings()
            if (count > 0) showLegacyRecordingsGuide(count) else finishJourney()
        }
    }

    /* 只统计当前仍绑定的设备；查询放在 IO 线程，失败时回落到缓存数量。 */
    private suspend fun countLegacyRecordings(): Int {
        // The paired address is normalized and compared with deviceMac without regard to case; a
        // null deviceMac returns 0.
        val activeMac = DeviceBindingState.normalizeMac(
            BleDeviceManager
                .getInstance(this)
                .pairedDeviceAddress.orEmpty(),
        )
        if (deviceMac == null || !activeMac.equals(deviceMac, ignoreCase = true)) {
            Log.i(TAG, "刚绑定的设备不是当前活动设备，跳过旧录音引导")
            return 0
        }
        // The live count is used first, then the cached count for this MAC, then 0.
        return withContext(Dispatchers.IO) {
            runCatching {
                FileSyncCoordinator.getInstance(applicationContext).countDeviceFilesForReview()
            }.onFailure { error ->
                Log.w(TAG, "取设备待处理录音数失败，回落缓存: ${error.message}")
            }.getOrNull() ?: DeviceFileReviewCountCache.read(deviceMac)?.count ?: 0
        }
    }

    private fun showLegacyRecordingsGuide(count: Int) {
        if (legacyDialog?.isShowing == true) return
        legacyDialog = FigDialog.Builder(this)
            .setTitle(R.string.device_cellular_legacy_title)
            .setMessage(AppLocaleResolver.quantityString(
                this,
                R.plurals.device_cellular_legacy_message,
                count,
                count,
            ))
            .setPrimaryAction(R.string.device_cellular_legacy_open_files) {
                // Opening the file manager finishes this page directly, without the home
                // navigation in finishJourney.
                startActivity(Intent(this, DeviceFileManagerActivity::class.java))
                finish()
            }
            .setSecondaryAction(R.string.device_cellular_legacy_later) { finishJourney() }
            .setOnCancelListener { finishJourney() }
            .setOnDismissListener { legacyDialog = null }
            .show()
    }

    internal fun setProgress(progress: SetupProgress?) {
        // The single place that changes the phase; it shows the spinner for any non-null phase and
        // re-renders everything.
        setupProgress = progress
        binding.progressOptin.visibility = if (progress != null) View.VISIBLE else View.GONE
        renderSetup()
    }

    private fun finishJourney() {
        // Only journeys started with returnToHome push the home screen before finishing.
        if (returnToHome) {
            startActivity(HomeActivity.navIntent(this, "home"))
        }
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("pro_setup_complete", setupComplete)
        outState.putBoolean("pro_cellular_configured", cellularConfigured)
        outState.putBoolean("pro_waiting_for_normal", waitingForNormal)
        outState.putBoolean("pro_agent_configured", agentConfigured)
        // The binding check covers the early return in onCreate that finishes before inflating the
        // layout.
        if (::binding.isInitialized) {
            outState.putBoolean(STATE_VOICE_SEARCH_DRAFT, binding.voiceSearchSwitch.isChecked)
        }
        // Nothing is written for a null value, which onCreate reads back as null through its
        // containsKey check.
        savedVoiceSearch?.let { outState.putBoolean(STATE_VOICE_SEARCH_SAVED, it) }
        // Keep the token so the recreated page releases the same catalog gate.
        pairingCatalogToken?.let { outState.putString(EXTRA_PAIRING_CATALOG_TOKEN, it.toString()) }
        super.onSaveInstanceState(outState)
    }

    /* 释放本页占用的配对目录门禁；页面结束且绑定仍匹配时触发自动导入。 */
    private fun releasePairingCatalog() {
        val epoch = pairingEpoch ?: return
        val ownerDevice = pairingDevice ?: return
        // release is called only when a token exists, and its true result means the catalog import
        // was deferred.
        val deferred = pairingCatalogToken?.let { token ->
            CardProPairingCatalogGate.release(ownerDevice, epoch, deviceId, token)
        } == true
        // The token is cleared so a later call does not release the same hold again.
        pairingCatalogToken = null
        // The import follow-up runs only when the page is actually finishing, and only while the
        // automatic-import binding still points at this device.
        if (!isFinishing) return
        val automaticImportDeviceId = BleDeviceManager
            .getInstance(this)
            .automaticImportBindingId(ownerDevice, epoch)
        if (automaticImportDeviceId != deviceId) return
        val coordinator = FileSyncCoordinator.getInstance(this)
        // The deferred-import extra takes precedence; otherwise a deferred release reports that
        // the catalog is ready.
        if (intent.getBooleanExtra(EXTRA_DEFERRED_PAIRING_IMPORT, false)) {
            coordinator.onPairingAutomaticImportConfirmed(ownerDevice, epoch)
        } else if (deferred) {
            coordinator.onPairingCatalogReadyDeferred(ownerDevice, epoch, deviceId)
        }
    }

    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        // setup is closed and the consent dialog dismissed before super.onDestroy.
        setup?.close()
        consentDialog?.dismiss()
        super.onDestroy()
        // On a configuration change the hold is kept, and the token saved in onSaveInstanceState
        // lets the recreated page release it.
        if (!isChangingConfigurations) releasePairingCatalog()
        legacyDialog?.dismiss(); legacyDialog = null
        disableFailedDialog?.dismiss(); disableFailedDialog = null
        ActivityInjector.onActivityPostDestroyed(this)
    }

    /**
     * Each lifecycle override wraps super between matching ActivityInjector pre and post hooks.
     */
    override fun onPause() { ActivityInjector.onActivityPrePaused(this); super.onPause(); ActivityInjector.onActivityPostPaused(this) }
    override fun onRestart() { ActivityInjector.onActivityPreRestarted(this); super.onRestart(); ActivityInjector.onActivityPostRestarted(this) }
    override fun onResume() { ActivityInjector.onActivityPreResumed(this); super.onResume(); ActivityInjector.onActivityPostResumed(this) }
    override fun onStart() { ActivityInjector.onActivityPreStarted(this); super.onStart(); ActivityInjector.onActivityPostStarted(this) }
    override fun onStop() { ActivityInjector.onActivityPreStopped(this); super.onStop(); ActivityInjector.onActivityPostStopped(this) }

    companion object {
        private const val TAG = "CellularOptIn"
        private const val EXTRA_DEVICE_ID = "device_id"
        private const val EXTRA_RETURN_TO_HOME = "return_to_home"
        private const val EXTRA_PAIRING_EPOCH = "pairing_epoch"
        private const val EXTRA_RESUME_EXISTING = "resume_existing_setup"
        private const val STATE_VOICE_SEARCH_DRAFT = "pro_voice_search_draft"
        private const val STATE_VOICE_SEARCH_SAVED = "pro_voice_search_saved"
        private const val EXTRA_DEVICE_MAC = "device_mac"
        private const val EXTRA_PAIRING_CATALOG_TOKEN = "pairing_catalog_token"
        private const val EXTRA_DEFERRED_PAIRING_IMPORT = "deferred_pairing_import"
        private const val EXTRA_UI_TESTING = "ui_testing"

        /**
         * @param target 设备上下文。
         * @param returnToHome true 时结束引导后返回首页。
         */
        fun createIntent(
            context: Context,
            target: CellularUploadTarget,
            returnToHome: Boolean,
            resumeExisting: Boolean = false,
            pairingEpoch: Long? = null,
            deferredPairingImport: Boolean = false,
            pairingCatalogToken: UUID? = null,
        ): Intent {
            // A null epoch is written as -1L to match the pairingEpoch getter. A null token writes
            // a null string, so onCreate finds no token to parse.
            return Intent(context, CellularUploadOptInActivity::class.java)
                .putExtra(EXTRA_DEVICE_ID, target.deviceId)
                .putExtra(EXTRA_DEVICE_MAC, target.deviceMac)
                .putExtra(EXTRA_RETURN_TO_HOME, returnToHome)
                .putExtra(EXTRA_RESUME_EXISTING, resumeExisting)
                .putExtra(EXTRA_PAIRING_EPOCH, pairingEpoch ?: -1L)
                .putExtra(EXTRA_DEFERRED_PAIRING_IMPORT, deferredPairingImport)
                .putExtra(EXTRA_PAIRING_CATALOG_TOKEN, pairingCatalogToken?.toString())
        }
    }
}
