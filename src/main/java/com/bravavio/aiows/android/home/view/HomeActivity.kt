/*
 * Home screen activity that routes a cold start through authentication and an about-you onboarding
 * check before building the bottom-nav shell, then switches among three cached fragment tabs by
 * hiding and showing them. onCreate picks a route from the auth state, and every route leads to
 * gateOnboardingThenProceed; in the login branch this happens from the callback given to
 * openInitialLogin. The gate calls proceedWithAuthenticated when the user is onboarded, offline or
 * the check fails, and leaves for onboarding or login otherwise. proceedWithAuthenticated installs
 * the insets and layout listeners, sets navReady, shows the starting tab and consumes any tab
 * requested by an intent. selectedTabId, deferredTabId and pendingNavTab are shared between
 * switchTo, the save/resume callbacks and onNewIntent, and the selection-bar setters hide the nav
 * and recompute the container's bottom padding.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AuthMethod
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.RefreshResult
import com.bravavio.aiows.android.auth.SessionExpiryUiRuntime
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.databinding.ActivityHomeBinding
import com.bravavio.aiows.android.fignote.view.FigNoteFragment
import com.bravavio.aiows.android.home.viewmodel.HomeViewModel
import com.bravavio.aiows.android.home.viewmodel.HomeViewModelFactory
import com.bravavio.aiows.android.memory.network.AboutYouCache
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.memory.view.FigMemoryFragment
import com.bravavio.aiows.android.onboarding.view.OnboardingActivity
import com.bravavio.aiows.android.upgrade.AppUpgradeManager
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Hosts the home shell: the home, note and memory tabs live here as cached
 * Fragments, while Chat opens as a separate Activity.
 */
class HomeActivity : BaseActivity() {

    /**
     * Set in onCreate before any route runs; all view access goes through it.
     */
    private lateinit var mBinding: ActivityHomeBinding

    /**
     * Receives the current user id in initializeApp and a reset tab index whenever switchTo shows
     * the home tab.
     */
    private lateinit var homeViewModel: HomeViewModel

    /**
     * Decides the cold-start route in onCreate and supplies the session used by the background
     * token refresh.
     */
    private lateinit var authManager: HybridAuthManager
    /**
     * Time of the last press handled by the exit callback; 0 means none yet, so the first press
     * always shows the toast.
     */
    private var backPressedTime: Long = 0
    /**
     * Null until initBackPressed runs inside proceedWithAuthenticated, so the selection-bar
     * setters change nothing before then.
     */
    private var exitBackCallback: OnBackPressedCallback? = null
    /**
     * Becomes true only after setupBottomNav; until then consumePendingNavTab returns early and a
     * requested tab waits in pendingNavTab.
     */
    private var navReady: Boolean = false
    /**
     * Tab named by an intent extra, read on first creation or in onNewIntent and cleared once
     * consumed.
     */
    private var pendingNavTab: String? = null
    /**
     * Holds the about-you subscriptions; cleared in onDestroy so a pending result is no longer
     * delivered to a destroyed activity.
     */
    private val onboardingDisposables = CompositeDisposable()
    /**
     * Tab that should be visible; switchTo updates it even when the transaction is deferred, and
     * it seeds the bottom nav's initial selection.
     */
    private var selectedTabId: String = NAV_ID_HOME
    /**
     * Set when switchTo runs after state is saved; onSaveInstanceState prefers it and
     * onResumeFragments replays it.
     */
    private var deferredTabId: String? = null
    /**
     * Created in setupBottomNav; before that the open methods that use it do nothing.
     */
    private var dualRecording: HomeDualRecordingController? = null

    /** Opens the same dual-recording controller launched by the bottom-nav mic. */
    fun openDualRecordingControls() {
        // Same call as openRecordingOptions.
        dualRecording?.open()
    }

    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this);
        super.onDestroy()
        // Clearing disposes any about-you request still in flight, so its callback cannot proceed,
        // finish or open login afterwards.
        onboardingDisposables.clear()
        ActivityInjector.onActivityPostDestroyed(this);
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A tab chosen after state was saved still wins on recreation; onCreate accepts the saved
        // value only if it is a fragment tab.
        outState.putString(STATE_SELECTED_TAB, deferredTabId ?: selectedTabId)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Transactions are allowed again here, so a switch that switchTo parked is applied now;
        // clearing it first keeps it from replaying twice.
        val pendingTab = deferredTabId ?: return
        deferredTabId = null
        switchTo(pendingTab)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this);
        // Edge-to-edge is set before super.onCreate and setContentView with transparent light
        // bars; the insets listener added later pads the bottom bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT,
            ),
        )
        super.onCreate(savedInstanceState)
        
        mBinding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        // ViewModelProvider returns the same instance across configuration changes; the factory
        // only supplies how to build it the first time.
        homeViewModel = ViewModelProvider(this, HomeViewModelFactory.forContext(this))
            .get(HomeViewModel::class.java)
        
        authManager = HybridAuthManager.getInstance(this)

        // About You 引导分流：
        //  - 本地 cache 命中 → 直接进入，避免重复阻塞
        //  - cache miss → 先检查网络，再调用 about-you：
        //        · hasOnboarded=false → OnboardingActivity
        //        · hasOnboarded=true  → 写入 cache，进入主界面
        //        · 网络失败 → 降级，跳过引导（记录日志，保持可用性）

        // 处理 intent 带来的导航目标（屏幕旋转/重建时由 savedInstanceState 恢复）
        if (savedInstanceState == null) pendingNavTab = intent.getStringExtra(EXTRA_NAV_TAB)
            .also { intent.removeExtra(EXTRA_NAV_TAB) }
        // On recreation the tab comes from saved state rather than the intent, whose extra was
        // removed above so it cannot replay; a missing or non-fragment value such as "chat" falls
        // back to home.
        selectedTabId = savedInstanceState?.getString(STATE_SELECTED_TAB)
            ?.takeIf { it in FRAGMENT_TAB_IDS }
            ?: NAV_ID_HOME

        // 冷启动路由分流
        when {
            // 直接进首页：已认证且为 Firebase 登录
            authManager.isAuthenticated &&
                    authManager.authMethod == AuthMethod.FIREBASE -> {
                // A Firebase-authenticated user goes straight to the gate without any token
                // refresh.
                gateOnboardingThenProceed(savedInstanceState)
            }
            // Any other state that still holds a refresh token, such as an expired idToken, enters
            // home at once and refreshes afterwards, so startup does not wait on the network.
            authManager.refreshableSession?.refreshToken != null -> {
                Log.d("ChatFragment", "Existing session found (idToken may be expired), entering home; refresh in background")
                gateOnboardingThenProceed(savedInstanceState)
                triggerBackgroundRefreshIfOnline()
            }
            else -> {
                // 无可刷新 session 时立即打开登录页
                SessionExpiryUiRuntime.openInitialLogin(this) {
                    // The gate and refresh run only when openInitialLogin invokes this callback.
                    gateOnboardingThenProceed(savedInstanceState)
                    triggerBackgroundRefreshIfOnline()
                }
            }
        }
        ActivityInjector.onActivityPostCreated(this);
    }

    /**
     * About You 引导分流。
     */
    private fun gateOnboardingThenProceed(savedInstanceState: Bundle?) {
        // Cache hit: home is shown at once and the cache is refreshed afterwards, so a server-side
        // change takes effect on a later launch.
        if (AboutYouCache.hasOnboardedLocally()) {
            Log.d("ChatFragment", "Local about-you cache hit, proceed without blocking")
            proceedWithAuthenticated(savedInstanceState)
            refreshAboutYouSilently()   // 后台刷新缓存，不阻塞
            return
        }
        // Offline: the gate is skipped rather than blocking; nothing is cached, so the next online
        // launch checks again.
        if (!NetworkManager.isNetworkAvailable(this)) {
            Log.d("ChatFragment", "Offline at onboarding gate, skip and proceed to home")
            proceedWithAuthenticated(savedInstanceState)
            return
        }
        // The blocking about-you call is bounded to ONBOARDING_GATE_TIMEOUT_SEC seconds, and each
        // of the three result kinds is handled below.
        onboardingDisposables.add(
            MemoryRepository.subscribeUi(
                MemoryRepository.getAboutYou().timeout(ONBOARDING_GATE_TIMEOUT_SEC, TimeUnit.SECONDS)
            ) { result ->
                when (result) {
                    is MemoryResult.Success -> {
                        // Only a confirmed onboarded user is cached; that cache is what lets later
                        // launches skip this network wait.
                        if (result.data.hasOnboarded()) {
                            AboutYouCache.put(result.data)
                            proceedWithAuthenticated(savedInstanceState)
                        } else {
                            // Not onboarded: the cache is cleared and home is replaced by
                            // onboarding without a transition animation; finish removes home from
                            // the back stack.
                            AboutYouCache.clear()
                            val intent = Intent(this, OnboardingActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            startActivity(intent)
                            finish()
                        }
                    }

                    // Unauthorized does not proceed to home; re-authentication is requested
                    // instead.
                    MemoryResult.Unauthorized -> goToLogin()

                    is MemoryResult.Failure -> {
                        Log.w(
                            "ChatFragment",
                            "about-you gate failed: ${result.code} ${result.message}, proceed to home as fallback"
                        )
                        // Other failures fall back to home without caching, so the gate runs again
                        // on the next launch.
                        proceedWithAuthenticated(savedInstanceState)
                    }
                }
            }
        )
    }

    /**
     * cache 命中时的后台刷新：拿到最新引导状态后更新 cache。
     * 静默执行，网络失败只记日志。
     */
    private fun refreshAboutYouSilently() {
        // Unlike the gate this has no timeout and never calls proceedWithAuthenticated, because
        // home is already showing.
        if (!NetworkManager.isNetworkAvailable(this)) return
        onboardingDisposables.add(
            MemoryRepository.subscribeUi(MemoryRepository.getAboutYou()) { result ->
                when (result) {
                    is MemoryResult.Success -> {
                        // Clearing on a not-onboarded result makes the next launch miss the cache
                        // and hit the blocking gate.
                        if (result.data.hasOnboarded()) {
                            AboutYouCache.put(result.data)
                        } else {
                            // 服务端变为未引导：清除 cache，下次进入强制拦截
                            AboutYouCache.clear()
                        }
                    }
                    // Unauthorized is not silent: it still asks for re-authentication while home
                    // is visible.
                    MemoryResult.Unauthorized -> goToLogin()
                    is MemoryResult.Failure -> Log.d(
                        "ChatFragment",
                        "Silent about-you refresh failed: ${result.code} ${result.message}"
                    )
                }
            }
        )
    }

    /** 跳转登录页。 */
    private fun goToLogin() {
        // Both about-you paths and the background refresh send auth failures here.
        SessionExpiryUiRuntime.requestReauthentication(this)
    }

    /**
     * 冷启动后台刷新：残留 session 进首页后刷新一次 idToken。
     * 凭证失效且 session 未变时登出并跳转登录页；离线时静默跳过。
     */
    private fun triggerBackgroundRefreshIfOnline() {
        if (!NetworkManager.isNetworkAvailable(this)) {
            Log.d("ChatFragment", "Offline at cold start, skipping background token refresh")
            return
        }
        // Runs in lifecycleScope, so the coroutine is cancelled with the activity.
        lifecycleScope.launch {
            // The session is captured before refreshing, so a credential failure logs out only if
            // this is still the current session; a session replaced meanwhile is kept.
            val refreshedSession = authManager.refreshableSession ?: return@launch
            // Success and NetworkError need no action; a network error leaves the current session
            // in place.
            when (authManager.refreshToken()) {
                is RefreshResult.Success -> Unit
                is RefreshResult.NetworkError -> Unit
                RefreshResult.CredentialInvalid -> {
                    if (authManager.logoutIfSessionMatches(refreshedSession)) {
                        goToLogin()
                    }
                }
                RefreshResult.Superseded ->
                    Log.w("ChatFragment", "Background refresh superseded by identity change")
            }
        }
    }

    private fun proceedWithAuthenticated(savedInstanceState: Bundle?) {
        // Preserve XML paddings, then add only the system navigation height
        // that the bottom bars would otherwise overlap after edge-to-edge.
        val bottomNavBasePadding = mBinding.bottomNav.paddingBottom
        val actionBarBasePadding = mBinding.multiSelectActionBar.paddingBottom
        // The base paddings are read once, outside the listener, so repeated inset dispatches do
        // not accumulate; e.g. XML 8px plus a 48px system bar gives 56px on every pass.
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            mBinding.bottomNav.setPadding(
                mBinding.bottomNav.paddingLeft,
                mBinding.bottomNav.paddingTop,
                mBinding.bottomNav.paddingRight,
                bottomNavBasePadding + systemBars.bottom,
            )
            mBinding.multiSelectActionBar.setPadding(
                mBinding.multiSelectActionBar.paddingLeft,
                mBinding.multiSelectActionBar.paddingTop,
                mBinding.multiSelectActionBar.paddingRight,
                actionBarBasePadding + systemBars.bottom,
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // A size change of either bar recomputes the container padding; the nine layout parameters
        // are not used.
        mBinding.bottomNav.addOnLayoutChangeListener {
                _,
                _,
                _,
                _,
                _,
                _,
                _,
                _,
                _,
            ->
            updateBottomNavReservation()
        }
        mBinding.multiSelectActionBar.addOnLayoutChangeListener {
                _,
                _,
                _,
                _,
                _,
                _,
                _,
                _,
                _,
            ->
            updateBottomNavReservation()
        }

        // Back handling and the nav are installed only after the gate, so no exit-confirmation
        // callback exists before this point.
        initBackPressed()

        setupBottomNav()
        // Set after setupBottomNav and before consumePendingNavTab, which returns early while this
        // is false.
        navReady = true

        // 旋转/进程重建时 fragment 已由 FragmentManager 恢复，只确保可见 tab 正确；
        // 首次启动才创建默认 tab。若存在待导航 tab，不提前创建默认 fragment 再切走。
        val activeTabId = FRAGMENT_TAB_IDS.firstOrNull { tabId ->
            supportFragmentManager.findFragmentByTag(tabId)?.isHidden == false
        }
        // After restoration the FragmentManager has already re-added the fragments, so switchTo is
        // needed only on first launch or when the visible fragment differs from the restored tab.
        // When a pending navigation tab names a fragment tab, the default tab is not created first,
        // because consumePendingNavTab would switch away at once.
        if (pendingNavTab?.let { it in FRAGMENT_TAB_IDS } != true && (savedInstanceState == null || activeTabId != selectedTabId)) {
            // Example: a first launch with pendingNavTab "note" skips creating home here and
            // consumePendingNavTab creates note instead; a recreation whose visible fragment is
            // already the restored tab skips the switch.
            switchTo(selectedTabId)
        }
        // Also consumes a tab that onNewIntent stored while the gate was still running.
        consumePendingNavTab()

        // Link this activity to the FileSyncCoordinator
        // 将主Activity关联到FileSyncCoordinator
        try {
            // A failure to reach the coordinator is logged and swallowed so it does not stop entry
            // to home.
            val fileSyncCoordinator = RecordingManager.getInstance(this).fileSyncCoordinator
            fileSyncCoordinator.setActivity(this)
            Log.d("ChatFragment", "已设置Activity引用到文件同步协调器")
        } catch (e: Exception) {
            Log.e("ChatFragment", "设置Activity引用失败: ${e.message}")
        }

        Log.d("ChatFragment", "Firebase authenticated, initializing app")
        // The user id reaches the ViewModel only after the auth and onboarding checks have let the
        // user in.
        initializeApp()

        AppUpgradeManager.checkOnLaunch(this)
    }

    private fun updateBottomNavReservation() {
        // Priority is the multi-select bar, then the selection bar, else the bottom nav; the first
        // visible one sets the padding.
        val activeBar = when {
            mBinding.multiSelectActionBar.visibility == View.VISIBLE -> mBinding.multiSelectActionBar
            mBinding.selectionActionBar.visibility == View.VISIBLE -> mBinding.selectionActionBar
            else -> mBinding.bottomNav
        }
        // Pad the content by the active bar's height beyond the fixed
        // bottom-nav reservation.
        val reservedBottom = (activeBar.height - resources.getDimensionPixelSize(R.dimen.fig_bottom_nav_reserved))
            .coerceAtLeast(0)
        // Example: a 200px bar with a 160px reservation pads 40px, and a bar shorter than the
        // reservation pads 0. Padding is set only on change because this runs from layout-change
        // listeners.
        if (mBinding.fragmentContainer.paddingBottom != reservedBottom) {
            mBinding.fragmentContainer.setPadding(
                mBinding.fragmentContainer.paddingLeft,
                mBinding.fragmentContainer.paddingTop,
                mBinding.fragmentContainer.paddingRight,
                reservedBottom,
            )
        }
    }

    private fun initializeApp() {
        // Initialize user data
        val currentUserId = authManager.currentUserId ?: ""
        // A missing user id is sent as the empty string, so the ViewModel never receives null.
        homeViewModel.updateCurrentUserId(currentUserId)
        Log.d("ChatFragment", "App initialized with the current open account")
    }

    private fun initBackPressed() {
        // The callback is added enabled. The selection bars toggle it so that, while selecting,
        // back is handled elsewhere instead of starting the exit flow.
        exitBackCallback = onBackPressedDispatcher.addCallback(this, true) {
            // A second press within 2000 ms closes the whole task; e.g. presses at t=0 and t=1500
            // exit, while t=0 and t=2500 only show the toast again.
            if (backPressedTime + 2000 > System.currentTimeMillis()) {
                ActivityCompat.finishAffinity(this@HomeActivity)
            } else {
                Toast.makeText(
                    this@HomeActivity,
                    getString(R.string.press_again_to_exit),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Updated on every press, so each toast restarts the two-second window.
            backPressedTime = System.currentTimeMillis()
        }
    }

    private fun setupBottomNav() {
        // Chat never changes the selected tab or fragment; only the other ids go through
        // setSelectedId and switchTo.
        mBinding.bottomNav.bind(selectedId = selectedTabId) { id ->
            if (id == NAV_ID_CHAT) {
                // Chat opens as its own activity, anchored at the tab's centre.
                val center = mBinding.bottomNav.getTabCenterInWindow(NAV_ID_CHAT)
                // Without a tab centre, chat opens with no anchor point.
                if (center != null) {
                    ChatHostActivity.start(this, center[0], center[1])
                } else {
                    ChatHostActivity.start(this)
                }
            } else {
                mBinding.bottomNav.setSelectedId(id)
                switchTo(id)
            }
        }

        // Bottom-nav 正中 mic 的录音控制器。
        dualRecording = HomeDualRecordingController(this) { request ->
            val homeFragment = supportFragmentManager.findFragmentByTag(NAV_ID_HOME) as? HomeFragment
            // Recording is delegated to the home fragment found by its tag; if home was never
            // created, for example when only note was opened, the request fails with the
            // quota-check-unavailable message.
            if (homeFragment == null) {
                request.fail(getString(R.string.recording_quota_check_unavailable))
            } else {
                homeFragment.startLocalPhoneRecording(request)
            }
        }

        // Pro-recording banner controller.
        HomeProRecordingController(this, mBinding.proRecordingBanner)

        // The centre mic opens the same controller as openDualRecordingControls.
        mBinding.bottomNav.setMicClickListener {
            openRecordingOptions()
        }
    }
    
    /**
     * 打开录音选项弹窗。供 mic 点击调用。
     */
    internal fun openRecordingOptions() {
        dualRecording?.open()
    }

    /** 跳转到指定 tab（如 "note"）。合法则立即生效，否则忽略。 */
    fun selectTab(id: String) {
        // Chat and unknown ids are ignored; the nav selection is set here because switchTo does
        // not touch the bottom nav.
        if (id !in FRAGMENT_TAB_IDS) return
        mBinding.bottomNav.setSelectedId(id)
        switchTo(id)
    }

    /** 首页多选态：显示自定义 overlay 批量条并隐藏默认导航栏（导出 + 删除）。 */
    fun setMultiSelectBar(
        visible: Boolean,
        onExport: (() -> Unit)? = null,
        onDelete: (() -> Unit)? = null,
        allowExport: Boolean = true,
        deleteEnabled: Boolean = true,
    ) {
        exitBackCallback?.isEnabled = !visible
        mBinding.multiSelectActionBar.isVisible = visible
        mBinding.bottomNav.isVisible = !visible
        // Recomputed at once for the newly visible bar; the layout-change listeners correct it
        // again after the bar is laid out.
        updateBottomNavReservation()
        mBinding.multiSelectExport.isVisible = allowExport
        mBinding.multiSelectDelete.isEnabled = deleteEnabled
        mBinding.multiSelectDelete.alpha = if (deleteEnabled) 1f else 0.5f
        // Click listeners are bound only while visible and removed on hide, so the passed lambdas
        // are not held after selection ends.
        if (visible) {
            mBinding.multiSelectExport.setOnClickListener { onExport?.invoke() }
            mBinding.multiSelectDelete.setOnClickListener { onDelete?.invoke() }
        } else {
            mBinding.multiSelectExport.setOnClickListener(null)
            mBinding.multiSelectDelete.setOnClickListener(null)
        }
    }


    /** 选择态动作条中的单个动作。 */
    data class SelectionAction(
        val label: Int,
        val icon: Int,
        val destructive: Boolean = false,
        val enabled: Boolean = true,
        val onClick: () -> Unit,
    )

    /** 主 tab 选择态统一动作条；传 null 退出选择态。 */
    fun setSelectionActions(actions: List<SelectionAction>?) {
        /**
         * Null leaves selection; an empty list still counts as selecting and shows an empty bar.
         */
        val selecting = actions != null
        exitBackCallback?.isEnabled = !selecting
        mBinding.selectionActionBar.isVisible = selecting
        /**
         * The bottom nav returns only if the multi-select bar is also hidden, since both setters
         * control it.
         */
        mBinding.bottomNav.isVisible = !selecting && !mBinding.multiSelectActionBar.isVisible
        /**
         * Cells are rebuilt from scratch on every call, dropping the previous actions and their
         * listeners.
         */
        mBinding.selectionActionRow.removeAllViews()
        actions?.forEach { spec ->
            // Destructive actions use the delete colour; others the neutral action colour.
            val textColor = ContextCompat.getColor(
                this,
                if (spec.destructive) R.color.fig_home_multi_delete
                else R.color.fig_home_multi_action
            )
            // Converts dp to pixels with truncation; e.g. 22dp at density 2.75 is 60.5, giving
            // 60px.
            fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                isEnabled = spec.enabled
                alpha = if (spec.enabled) 1f else 0.4f
                // The cell carries the label as its description while icon and text are hidden
                // from accessibility, so the action is read once.
                contentDescription = getString(spec.label)
                // Framework bounded touch feedback.
                val outValue = TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                setBackgroundResource(outValue.resourceId)
                // The click also checks spec.enabled before invoking the action.
                setOnClickListener { if (spec.enabled) spec.onClick() }
            }
            val iconView = ImageView(this).apply {
                setImageResource(spec.icon)
                imageTintList = ColorStateList.valueOf(textColor)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            cell.addView(iconView, LinearLayout.LayoutParams(dp(22), dp(22)))
            val textView = TextView(this).apply {
                setText(spec.label)
                setTextColor(textColor)
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            cell.addView(textView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(8) })
            // Each cell has zero width and weight 1, so all actions share the row equally.
            mBinding.selectionActionRow.addView(
                cell,
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
            )
        }
        updateBottomNavReservation()
    }

    fun isMultiSelectBarVisible(): Boolean = mBinding.multiSelectActionBar.isVisible

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A missing extra sets this to null, dropping any earlier request not yet consumed.
        pendingNavTab = intent.getStringExtra(EXTRA_NAV_TAB)
        // The extra is removed before setIntent so a later getIntent or recreation does not repeat
        // the navigation.
        intent.removeExtra(EXTRA_NAV_TAB)
        setIntent(intent)
        // Before navReady this returns early and the tab waits for proceedWithAuthenticated.
        consumePendingNavTab()
    }

    private fun consumePendingNavTab() {
        if (!navReady) return
        // Only fragment tabs navigate; selectTab updates both the nav selection and the visible
        // fragment.
        val tab = pendingNavTab?.takeIf { it in FRAGMENT_TAB_IDS } ?: return
        pendingNavTab = null
        selectTab(tab)
        // The note fragment may already exist, so ask it directly to show its to-do tab.
        if (tab == NAV_ID_NOTE) {
            (supportFragmentManager.findFragmentByTag(NAV_ID_NOTE) as? FigNoteFragment)?.showTodoTab()
        }
    }

    /** 在三个固定 Fragment 之间切换：隐藏/显示而非替换，保留各自滚动与状态。 */
    private fun switchTo(id: String) {
        // Unknown ids and a finishing or destroyed activity return with no state change.
        if (id !in FRAGMENT_TAB_IDS || isFinishing || isDestroyed) return
        val fm = supportFragmentManager
        // Updated before the saved-state check, so a later save or restore sees the requested tab
        // even when the transaction waits.
        selectedTabId = id
        // commit after state is saved throws, so the switch is parked in deferredTabId for
        // onResumeFragments.
        if (fm.isStateSaved) {
            deferredTabId = id
            return
        }
        deferredTabId = null
        val transaction = fm.beginTransaction()
        FRAGMENT_TAB_IDS.forEach { tag ->
            if (tag != id) {
                fm.findFragmentByTag(tag)?.let {
                    if (!it.isHidden) transaction.hide(it)
                    // Hidden tabs are capped at STARTED so only the visible tab is resumed, while
                    // their views and state stay in memory.
                    transaction.setMaxLifecycle(it, Lifecycle.State.STARTED)
                }
            }
        }
        // An existing fragment is shown; otherwise one is created and added with its id as tag,
        // which is how every later lookup finds it.
        val target = fm.findFragmentByTag(id)?.also { transaction.show(it) } ?: createFragment(id).also {
            transaction.add(R.id.fragmentContainer, it, id)
        }
        transaction.setMaxLifecycle(target, Lifecycle.State.RESUMED)
        // commit schedules the transaction rather than running it immediately.
        transaction.commit()
        if (id == NAV_ID_HOME) {
            // 切到 home 时重置 tab 索引。
            homeViewModel.updateTabIndex(0 to 0)
        }
    }

    /**
     * Only the three fragment tab ids are valid; switchTo filters ids first, so the error branch
     * is not reached from there.
     */
    private fun createFragment(id: String): Fragment = when (id) {
        NAV_ID_HOME -> HomeFragment.newInstance()
        NAV_ID_NOTE -> FigNoteFragment()
        NAV_ID_MEMORY -> FigMemoryFragment()
        else -> error("unknown tab: $id")
    }

    companion object {
        private const val EXTRA_NAV_TAB = "extra_nav_tab"
        private const val EXTRA_USER_ID = "extra_user_id"

        /** bottom-nav tab id。 */
        const val NAV_ID_HOME = "home"
        /**
         * A nav id only: selecting it opens ChatHostActivity instead of a fragment.
         */
        const val NAV_ID_CHAT = "chat"
        const val NAV_ID_NOTE = "note"
        const val NAV_ID_MEMORY = "memory"

        // Chat opens its own activity, so it is not a fragment tab.
        private val FRAGMENT_TAB_IDS = setOf(NAV_ID_HOME, NAV_ID_NOTE, NAV_ID_MEMORY)
        private const val STATE_SELECTED_TAB = "home_selected_tab"
        /**
         * Seconds the blocking onboarding check may wait for the about-you call.
         */
        private const val ONBOARDING_GATE_TIMEOUT_SEC = 10L

        // Create Intent for navigation
        fun newInstance(context: Context, userId: String? = null): Intent {
            return Intent(context, HomeActivity::class.java).apply {
                putExtra(EXTRA_USER_ID, userId)
            }
        }

        /** 跳转/切换到指定 tab：复用已存在实例并经 [onNewIntent] 切 tab。 */
        fun navIntent(context: Context, tabId: String): Intent =
            Intent(context, HomeActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity at the top of the task
                // and delivers this intent to onNewIntent, where the tab id is validated.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_NAV_TAB, tabId)
            }
    }
}
