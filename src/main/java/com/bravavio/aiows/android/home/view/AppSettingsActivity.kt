/*
 * Settings screen that shows the signed-in account, subscription tier, bound-device count, trash
 * count, voiceprint status and UI language, and offers logout, feedback and support entry points.
 * onCreate captures an account epoch token for the current user, and every asynchronous load
 * checks that token again before touching the UI, so results that arrive after an account change
 * are dropped. Loaded values go through an AppSettingsCache held in the companion object; its put
 * methods decide whether a re-render happens, and onCreate paints any cached snapshot before
 * onResume starts fresh loads. Logout is a guarded sequence: credential check, recording check, a
 * bounded BLE wait, a second recording check, key clearing, then session revoke and navigation to
 * login.
 */
package com.bravavio.aiows.android.home.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.CredentialStorageUnavailableException
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.view.FirebaseLoginActivity
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.BoundDevicesState
import com.bravavio.aiows.android.box.device.DeviceManagementActivity
import com.bravavio.aiows.android.box.device.KeyManager
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.localization.LanguageDisplayNames
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.IdentitiesData
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.common.utils.ActivityCollector
import com.bravavio.aiows.android.common.utils.DeviceUtils
import com.bravavio.aiows.android.common.utils.PhoneDisplay
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.common.web.WebPageActivity
import com.bravavio.aiows.android.databinding.ActivityAppSettingsBinding
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.subscription.SubscriptionPlanTier
import com.bravavio.aiows.android.subscription.SubscriptionPlatformProvider
import com.bravavio.aiows.android.subscription.SubscriptionUiMapper
import com.bravavio.aiows.android.subscription.view.SubscriptionActivity
import com.bravavio.aiows.android.trash.TrashRepository
import com.bravavio.aiows.android.trash.view.TrashActivity
import com.bravavio.aiows.android.voiceprint.VoiceprintRepository
import com.bravavio.aiows.android.voiceprint.view.VoiceprintManageActivity

import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withTimeoutOrNull

class AppSettingsActivity : BaseActivity() {

    private val epochGate: AccountEpochGate by lazy {
        AccountEpochGates.get(applicationContext)
    }

    /**
     * The first instance creates the cache and stores it in the companion, so later instances of
     * this screen reuse the same cache and can render the last known values at once.
     */
    private val pageCache: AppSettingsCache by lazy {
        cachedPage ?: AppSettingsCache(epochGate).also { cachedPage = it }
    }
    /**
     * Captured once in onCreate; null means no user was signed in, and every load method returns
     * early in that case.
     */
    private var pageEpoch: AccountEpochToken? = null
    /**
     * Each load job is kept so that the next call can cancel it, which stops an older response
     * from rendering after a newer request has started.
     */
    private var accountLoadJob: Job? = null
    private var subscriptionLoadJob: Job? = null
    private var avatarNameJob: Job? = null
    private var feedbackDialog: FigDialog? = null
    private var recordActionsHelpDialog: FigDialog? = null
    private var logoutDialog: FigDialog? = null
    /**
     * Set by performLogout and reset in its finally block; it blocks both a second logout run and
     * reopening the confirmation dialog while one is in progress.
     */
    private var isLoggingOut = false
    private var voiceprintLoad: Job? = null

    companion object {
        private const val TAG = "AppSettingsActivity"
        private const val SUPPORT_URL = "https://support.example/support"
        /**
         * Enforced on the feedback EditText through an InputFilter.LengthFilter, so typing or
         * pasting past this many characters is cut off.
         */
        private const val FEEDBACK_NOTE_MAX_LENGTH = 500
        /**
         * Upper bound for waiting on the BLE disconnect before logout; when it passes, logout
         * continues anyway.
         */
        private const val LOGOUT_BLE_QUIESCE_TIMEOUT_MS = 3000L
        const val EXTRA_REPLAY_HOME_RECORD_ACTIONS_GUIDE =
            "extra_replay_home_record_actions_guide"

        /**
         * Lives for the whole process rather than one activity, so cached values must be checked
         * against an epoch token before use.
         */
        private var cachedPage: AppSettingsCache? = null

        /**
         * Lets other code drop the cached display values without an activity instance; it does
         * nothing if no settings page has created a cache yet.
         */
        internal fun clearDisplayCache() {
            cachedPage?.clearDisplayCache()
        }
    }

    lateinit var binding: ActivityAppSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAppSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The original toolbar padding and scroll margin are read before the listener is
        // installed, so each inset pass adds to these baselines instead of piling up. For example,
        // 8px of padding plus a 24px status bar gives 32px on every dispatch, never 56px.
        val initialToolbarPaddingTop = binding.toolbar.paddingTop
        val initialScrollBottomMargin =
            (binding.settingsScroll.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin

        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.setPadding(
                binding.toolbar.paddingLeft,
                initialToolbarPaddingTop + systemBars.top,
                binding.toolbar.paddingRight,
                binding.toolbar.paddingBottom
            )
            val layoutParams =
                binding.settingsScroll.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin = initialScrollBottomMargin + systemBars.bottom
            // Assigning the changed params back is what makes the new bottom margin take effect in
            // layout.
            binding.settingsScroll.layoutParams = layoutParams
            // The insets are returned unconsumed so child views still receive them.
            insets
        }
        ViewCompat.requestApplyInsets(binding.main)

        initViews()

        // The token is derived from a fingerprint of the current user id; no user gives a null
        // token, and the screen closes before any loading begins.
        pageEpoch = HybridAuthManager.getInstance(this).currentUserId
            ?.let { epochGate.capture(AccountEpochGates.fingerprintFor(it)) }
        if (pageEpoch == null) {
            finish()
            return
        }
        // A snapshot, when the cache returns one for this token, is painted right away, and only
        // the parts it holds are rendered.
        pageCache.read(requireNotNull(pageEpoch))?.let { snapshot ->
            renderAccountAvatar()
            snapshot.identities?.let(::renderAccountCard)
            snapshot.tier?.let(::renderSubscriptionPlan)
        }
        // Registered once; repeatOnLifecycle restarts the collection on every start and stops it
        // when the screen drops below STARTED.
        observeDeviceStatus()
    }

    private fun initViews() {
        binding.backBtn.setOnClickListener { finish() }
        binding.cardAccount.setOnClickListener {
            startActivity(Intent(this, AccountSettingsActivity::class.java))
        }
        // 订阅平台可用时显示"我的订阅"，否则显示"我的用量"。
        binding.tvSubscriptionLabel.setText(
            if (SubscriptionPlatformProvider.platform.isAvailable) R.string.my_subscription
            else R.string.my_usage
        )
        binding.btnSubscription.setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }
        binding.btnDeviceManagement.setOnClickListener { onDeviceManagementClicked() }
        binding.btnTrash.setOnClickListener {
            startActivity(TrashActivity.intent(this))
        }
        binding.btnVoiceprint.setOnClickListener { startActivity(Intent(this, VoiceprintManageActivity::class.java)) }
        binding.btnLanguage.setOnClickListener {
            startActivity(Intent(this, LanguageSettingsActivity::class.java))
        }
        // Left blank here because onResume fills in the language each time the screen comes back.
        binding.tvLanguageValue.text = ""
        binding.btnSupport.setOnClickListener { openSupportPage() }
        binding.btnFeedback.setOnClickListener { onFeedbackClicked() }
        binding.btnHomeRecordActionsGuide.setOnClickListener { showRecordActionsHelp() }
        binding.btnPrivacyLegal.setOnClickListener {
            startActivity(Intent(this, PrivacyLegalActivity::class.java))
        }
        binding.btnAbout.setOnClickListener {
            startActivity(Intent(this, AboutHeraActivity::class.java))
        }
        binding.tvVersion.text = "v4.4.3"
        binding.btnLogOut.setOnClickListener { showLogOutDialog() }
    }

    /**
     * The token is checked again on each resume, because the account may have changed while this
     * screen was in the background; an invalid token closes the page.
     */
    override fun onResume() {
        super.onResume()
        val resumedEpoch = pageEpoch
        if (resumedEpoch == null || !epochGate.isTokenValid(resumedEpoch)) {
            finish()
            return
        }

        // 语言显示刷新：onCreate 只跑一次，从 LanguageSettingsActivity 返回时需读最新状态。
        // 空 tag = Follow system，按系统 UI 语言展示。
        val tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        // An empty tag list means the app follows the system, so the label names the system UI
        // language inside the follow-system string; otherwise it names the chosen tags.
        binding.tvLanguageValue.text = if (tags.isEmpty()) {
            val base = LanguageDisplayNames.uiLanguageName(
                AppLocaleResolver.systemUiLanguage(this),
                AppLocaleResolver.uiLanguage(),
            )
            getString(R.string.language_follow_system_with_value, base)
        } else {
            LanguageDisplayNames.uiLanguageName(tags, AppLocaleResolver.uiLanguage())
        }

        val adapter = BleDeviceManager.getInstance(applicationContext)
        adapter.getPairedDevice()
        // Each resume reloads subscription, account, avatar name and trash count, so changes made
        // on child screens show up when the user returns.
        loadSubscriptionPlan()
        loadAccountCard()
        loadAvatarName()
        loadTrashCount()
        // A dash stays in place unless the summary call succeeds; failures and non-success results
        // leave it untouched.
        binding.tvVoiceprintValue.text = "—"
        // 行态从 summary 的 self.hasReading 派生。
        voiceprintLoad?.cancel()
        voiceprintLoad = lifecycleScope.launch {
            // runCatching turns any error from the call into null, which then falls through the
            // Success check without changing the row.
            val summary = runCatching {
                VoiceprintRepository.summary().subscribeOn(Schedulers.io()).await()
            }.getOrNull()
            // Checked after the suspension point because the account may change or the activity
            // may finish while the request is in flight.
            if (!epochGate.isTokenValid(resumedEpoch) || isFinishing || isDestroyed) return@launch
            if (summary is MemoryResult.Success) {
                binding.tvVoiceprintValue.setText(
                    if (summary.data.self?.hasReading == true) R.string.voiceprint_reading_recorded
                    else R.string.voiceprint_reading_none,
                )
            }
        }
    }

    /** Trash 行的聚合计数。badge 用 [TrashRepository.Counts.total]；任一 failed 时跳过。 */
    private fun loadTrashCount() {
        val epoch = pageEpoch ?: return
        lifecycleScope.launch {
            val counts = runCatching { TrashRepository.getInstance(this@AppSettingsActivity).counts() }.getOrNull()
                ?: return@launch
            // anyFailed 时不写 badge，保留占位，避免误显示为"空"
            if (counts.anyFailed || !epochGate.isTokenValid(epoch)) return@launch
            // For example, a total of 3 yields the plural count string for 3, while a total of 0
            // yields the separate empty-trash text.
            binding.tvTrashValue.text = when {
                counts.total > 0 -> AppLocaleResolver.quantityString(
                    this@AppSettingsActivity,
                    R.plurals.my_trash_count,
                    counts.total,
                    counts.total,
                )
                else -> getString(R.string.my_trash_empty)
            }
        }
    }

    /**
     * 订阅 [BleDeviceManager.boundDevicesState]，仅更新"My devices"行显示已绑定设备数；
     * 非 Ready 状态时显示 "—"。
     */
    private fun observeDeviceStatus() {
        val adapter = BleDeviceManager.getInstance(applicationContext)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Only the Ready state carries a device list; any other state shows a dash, and a
                // Ready state with no devices still gets the plural string for 0.
                adapter.boundDevicesState.collect { st ->
                    val count = (st as? BoundDevicesState.Ready)?.devices?.size
                    binding.tvDeviceStatus.text =
                        if (count != null) {
                            AppLocaleResolver.quantityString(
                                this@AppSettingsActivity,
                                R.plurals.my_devices_count,
                                count,
                                count,
                            )
                                ?: "—"
                        } else {
                            "—"
                        }
                }
            }
        }
    }

    /**
     * getBoundIdentities returns a Result. On success the card renders only when the cache reports
     * new data for this token. On failure the primary line changes only if it still shows the
     * loading text, so an identity already rendered from cache is kept.
     */
    private fun loadAccountCard() {
        val epoch = pageEpoch ?: return
        accountLoadJob?.cancel()
        accountLoadJob = lifecycleScope.launch {
            val identities = HybridAuthManager.getInstance(this@AppSettingsActivity)
                .getBoundIdentities()
            // isActive guards against a job that was cancelled by a newer load but resumed after
            // its await.
            if (!isActive || !epochGate.isTokenValid(epoch)) return@launch
            identities
                .onSuccess { item ->
                    if (pageCache.putIdentities(epoch, item)) renderAccountCard(item)
                }
                .onFailure {
                    Log.w(TAG, "loadAccountCard failed: ${it.javaClass.simpleName}")
                    if (binding.tvAccountPrimary.text == getString(R.string.settings_bind_phone_status_loading)) {
                        binding.tvAccountPrimary.text = getString(R.string.my_account_no_identity)
                    }
                }
        }
    }

    /**
     * 拉取 about-you 资料中的名字写入页面缓存；成功且缓存有更新时刷新头像 initials。
     */
    private fun loadAvatarName() {
        val epoch = pageEpoch ?: return
        avatarNameJob?.cancel()
        avatarNameJob = lifecycleScope.launch {
            // Only a Success result that also changes the cached names triggers an avatar
            // re-render.
            val result = MemoryRepository.getAboutYou()
                .subscribeOn(Schedulers.io())
                .await()
            if (!isActive || !epochGate.isTokenValid(epoch)) return@launch
            if (result is MemoryResult.Success && pageCache.putProfileName(epoch, result.data.names)) {
                renderAccountAvatar()
            }
        }
    }

    /**
     * Initials are read from the cache rather than passed in, so both the profile name load and
     * the identity load feed the same avatar text.
     */
    private fun renderAccountAvatar() {
        val epoch = pageEpoch ?: return
        pageCache.read(epoch)?.let {
            binding.tvAvatarInitials.text = it.avatarInitials()
        }
    }

    /**
     * Primary identity priority is email, then masked phone, then Google email, then Apple email,
     * with blank strings skipped. Example: blank email, phone set and Google bound gives the
     * masked phone as primary and only Google in the linked list. An Apple binding with no email
     * gives the Apple label as primary and Apple in the list.
     */
    private fun renderAccountCard(item: IdentitiesData) {
        val email = item.email?.takeIf { it.isNotBlank() }
        val phone = item.phone?.takeIf { it.isNotBlank() }
        val phoneLabel = phone?.let {
            // When the number cannot be masked, a generic phone label is shown instead of the raw
            // number.
            PhoneDisplay.maskedAccountSummary(it) ?: getString(R.string.my_account_link_phone)
        }
        val googleEmail = item.googleEmail?.takeIf { it.isNotBlank() }
        // A provider counts as bound if its flag is true or it has a non-blank email, even when
        // the flag is missing.
        val googleBound = item.googleBound == true || googleEmail != null
        val appleEmail = item.appleEmail?.takeIf { it.isNotBlank() }
        val appleBound = item.appleBound == true || appleEmail != null
        val displayIdentity = email
            ?: phoneLabel
            ?: googleEmail
            ?: appleEmail

        renderAccountAvatar()
        binding.tvAccountPrimary.text = displayIdentity ?: getString(
            if (appleBound) R.string.settings_apple_label else R.string.my_account_no_identity,
        )
        val linkedMethods = mutableListOf<String>()
        // The phone is left out of the secondary list when it is already the primary line, so it
        // is not shown twice.
        if (phoneLabel != null && displayIdentity != phoneLabel) {
            linkedMethods += phoneLabel
        }
        if (googleBound) {
            linkedMethods += getString(R.string.my_account_link_google)
        }
        if (appleBound) {
            linkedMethods += getString(R.string.my_account_link_apple)
        }
        binding.tvAccountSecondary.text =
            if (linkedMethods.isEmpty()) {
                getString(R.string.my_account_link_none)
            } else {
                getString(
                    R.string.my_account_linked_fmt,
                    linkedMethods.joinToString(getString(R.string.my_account_link_separator)),
                )
            }
    }

    /**
     * 拉订阅状态，映射为 [SubscriptionPlanTier] 后写入缓存并渲染套餐档位标签；
     * 失败时不改动当前显示。
     */
    private fun loadSubscriptionPlan() {
        // Any exception, an unsuccessful response or missing data ends the job without changing
        // what is shown; the tier is rendered only when the cache accepts it for this token.
        val epoch = pageEpoch ?: return
        subscriptionLoadJob?.cancel()
        subscriptionLoadJob = lifecycleScope.launch {
            val data = runCatching {
                ApiClient.getApiService().getSubscriptionStatus()
                    .subscribeOn(Schedulers.io())
                    .await()
            }.getOrNull()
                ?.takeIf { it.success }
                ?.data
                ?: return@launch
            if (!isActive || !epochGate.isTokenValid(epoch)) return@launch
            val tier = SubscriptionUiMapper.map(data).tier
            if (pageCache.putTier(epoch, tier)) renderSubscriptionPlan(tier)
        }
    }

    private fun renderSubscriptionPlan(tier: SubscriptionPlanTier) {
        binding.tvSubscriptionPlan.setText(
            when (tier) {
                SubscriptionPlanTier.MAX -> R.string.subscription_plan_max
                SubscriptionPlanTier.PRO -> R.string.subscription_plan_pro
                SubscriptionPlanTier.BASIC -> R.string.subscription_plan_free
            },
        )
    }

    private fun onDeviceManagementClicked() {
        startActivity(Intent(this, DeviceManagementActivity::class.java))
    }

    private fun showRecordActionsHelp() {
        if (isFinishing || isDestroyed) return
        // A second tap while the dialog is open is ignored; the dismiss listener clears the
        // reference so a later tap can open it again.
        if (recordActionsHelpDialog?.isShowing == true) return

        recordActionsHelpDialog = FigDialog.Builder(this)
            .setTitle(R.string.settings_home_record_actions_guide)
            .setMessage(R.string.settings_record_actions_help_message)
            .setPrimaryAction(R.string.home_record_actions_guide_got_it)
            .setOnDismissListener { recordActionsHelpDialog = null }
            .show()
    }

    /**
     * Recording is checked before the dialog opens and checked again in performLogout, because a
     * recording can start while the dialog is showing.
     */
    private fun showLogOutDialog() {
        // 录音未结束时禁止退登。
        if (PhoneRecordingService.hasUnfinishedRecording()) {
            ToastHelper.showMessage(this, getString(R.string.account_change_recording_active))
            return
        }
        if (isLoggingOut || logoutDialog?.isShowing == true) return
        logoutDialog = FigDialog.Builder(this)
            .setTitle(R.string.login_out_hint_title)
            .setMessage(R.string.login_out_hint)
            .setPrimaryAction(R.string.confirm, tone = FigDialog.ActionTone.DESTRUCTIVE) { performLogout() }
            .setSecondaryAction(R.string.cancel)
            .setOnDismissListener { logoutDialog = null }
            .show()
    }

    /**
     * 退登前先等 BLE 连接收敛，最多等待 [LOGOUT_BLE_QUIESCE_TIMEOUT_MS]，超时仍继续登出。
     * 等待前后各检查一次录音状态；会话凭证不可读时拒绝登出并提示。
     */
    private fun performLogout() {
        // The flag is set synchronously, before the coroutine starts, so a fast double confirm
        // cannot launch two logout runs.
        if (isLoggingOut) return
        isLoggingOut = true
        lifecycleScope.launch {
            try {
                // 先确认会话凭证仍可读；不可读 → 拒绝登出并提示。
                HybridAuthManager.getInstance(applicationContext)
                    .getTokenManager().requireSessionStorageReadable()

                // 录音未结束时不登出。
                if (PhoneRecordingService.hasUnfinishedRecording()) {
                    ToastHelper.showMessage(
                        this@AppSettingsActivity,
                        getString(R.string.account_change_recording_active),
                    )
                    return@launch
                }

                // 等 BLE 连接收敛，超时后仍继续登出。
                val ble = BleDeviceManager.getInstance(applicationContext)
                // withTimeoutOrNull returns null only on timeout; the quiesce result is otherwise
                // used only for this log line.
                val reached = withTimeoutOrNull(LOGOUT_BLE_QUIESCE_TIMEOUT_MS) {
                    ble.quiesceConnectionForAccountSwitch()
                }
                if (reached == null) {
                    Log.w(TAG, "退出登录：BLE 未在 ${LOGOUT_BLE_QUIESCE_TIMEOUT_MS}ms 内收敛为 DISCONNECTED，继续登出")
                }

                // 等待之后再检查一次录音状态。
                if (PhoneRecordingService.hasUnfinishedRecording()) {
                    ToastHelper.showMessage(
                        this@AppSettingsActivity,
                        getString(R.string.account_change_recording_active),
                    )
                    return@launch
                }

                // Keys are cleared only after both recording checks pass, and before the session
                // is revoked.
                KeyManager.getInstance(applicationContext).clearAllKeys()
                ble.clearAllKeys()

                loginOut()
            } catch (e: CredentialStorageUnavailableException) {
                ToastHelper.showError(this@AppSettingsActivity, R.string.startup_session_recovery_failed)
            } finally {
                // Runs on success, on the early returns, on the credential error and on
                // cancellation, so the screen never stays stuck in the logging-out state.
                isLoggingOut = false
            }
        }
    }

    /**
     * 用户登出 app：注销会话、清除用户数据并跳转登录页。
     */
    private fun loginOut() {
        // Order: revoke the session, clear the in-memory user id and last audio record data, close
        // the tracked activities, then start the login screen with a stable device id extra and
        // finish this one.
        HybridAuthManager.getInstance(this).logoutAndRevokeSession()

        // 清除用户ID
        HeraApp.getInstance().userId = null
        HeraApp.getInstance().clearLastAudioRecordData()

        // 关闭所有Activity并跳转到登录界面
        ActivityCollector.finishAll()
        val intent = Intent(this, FirebaseLoginActivity::class.java)
        intent.putExtra("device_id", DeviceUtils.getStableDeviceId(this))
        startActivity(intent)
        finish()
    }

    /**
     * The in-app web page is tried first; if it throws, an external VIEW intent is tried; if that
     * also throws, an error toast is shown.
     */
    private fun openSupportPage() {
        try {
            WebPageActivity.start(this, SUPPORT_URL, getString(R.string.my_help_feedback))
        } catch (e: Exception) {
            Log.w(TAG, "in-app web page failed, fallback to browser: ${e.javaClass.simpleName}")
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL)))
            } catch (e2: Exception) {
                ToastHelper.showError(this, R.string.settings_privacy_policy_open_failed)
            }
        }
    }

    /**
     * The note field is built in code and sized in dp through the display density. For example, at
     * density 2.0 the minimum height is 192px and the padding is 24px horizontal and 20px
     * vertical.
     */
    private fun onFeedbackClicked() {
        if (feedbackDialog?.isShowing == true) return
        val noteInput = EditText(this).apply {
            hint = getString(R.string.settings_upload_log_note_hint)
            background = getDrawable(R.drawable.bg_fig_dialog_input)
            gravity = Gravity.TOP or Gravity.START
            maxLines = 4
            setFilters(arrayOf(InputFilter.LengthFilter(FEEDBACK_NOTE_MAX_LENGTH)))
            minHeight = (96 * resources.displayMetrics.density).toInt()
            setPadding(
                (12 * resources.displayMetrics.density).toInt(),
                (10 * resources.displayMetrics.density).toInt(),
                (12 * resources.displayMetrics.density).toInt(),
                (10 * resources.displayMetrics.density).toInt(),
            )
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

        feedbackDialog = FigDialog.Builder(this)
            .setTitle(R.string.settings_upload_log)
            .setMessage(R.string.settings_upload_log_message)
            .setCustomContent(noteInput, FigDialog.ContentScrollMode.FIXED_GESTURE)
            .setPrimaryAction(R.string.feedback_review_submit) {
                // The note text is passed as typed, with any empty input still sent through; the
                // toast stays for 2000 ms while the submission is prepared.
                HeraApp.getInstance().submitFeedback(noteInput.text?.toString())
                ToastHelper.showMessage(this, getString(R.string.feedback_review_preparing), 2000L)
            }
            .setSecondaryAction(R.string.cancel)
            .setOnDismissListener { feedbackDialog = null }
            .build()
        feedbackDialog?.show()
    }

    /**
     * Only the avatar-name job is cancelled here, and onResume starts it again; the other jobs
     * keep running in lifecycleScope until they finish or the activity is destroyed.
     */
    override fun onStop() {
        avatarNameJob?.cancel()
        avatarNameJob = null
        super.onStop()
    }

    /**
     * Open dialogs are dismissed and their references cleared so none outlives the activity
     * window.
     */
    override fun onDestroy() {
        feedbackDialog?.dismiss()
        feedbackDialog = null
        recordActionsHelpDialog?.dismiss()
        recordActionsHelpDialog = null
        logoutDialog?.dismiss()
        logoutDialog = null
        super.onDestroy()
    }
}
