/*
 * Runs the app's cold start. It installs the system splash screen, plays a brand reveal of the
 * mark and wordmark, and resolves the startup route on an IO coroutine at the same time. A
 * StartupTimeline is fed the time elapsed since the first pre-draw and whether a decision exists.
 * It returns frames that carry a brand phase, a loading-visibility flag and an action. tick()
 * applies each frame and calls navigate() when the action is NAVIGATE or FALLBACK. Ticks come from
 * the first pre-draw, from the route coroutine finishing and from handler posts at fixed marks.
 * These share the decision, revealStartMs, brandReveal and revealAnimationStarted fields.
 */
package com.bravavio.aiows.android.startup.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.lifecycleScope

import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.proxy.StoredSessionRead
import com.bravavio.aiows.android.auth.view.FirebaseLoginActivity
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.utils.DeviceUtils
import com.bravavio.aiows.android.databinding.ActivityStartupBinding
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.startup.AuthSnapshot
import com.bravavio.aiows.android.startup.FirstInstallWelcomeStore
import com.bravavio.aiows.android.startup.ProcessBrandRevealGate
import com.bravavio.aiows.android.startup.StartupDecision
import com.bravavio.aiows.android.startup.StartupRoute
import com.bravavio.aiows.android.startup.StartupRouteResolver
import com.bravavio.aiows.android.startup.StartupTimeline

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 冷启动编排点。
 *
 * 启动序列：
 * 1. 在 setContentView 之前调用 installSplashScreen()。
 * 2. 注册 OnExitAnimationListener：系统 splash 只做 alpha 淡出（150ms）后移除。
 * 3. setContentView 切到真实 UI。
 * 4. 品牌揭示：标记平移与缩放归位，同时字标揭示（300ms）→ 全 Logo 停驻。
 * 5. 后台并行解析启动路由；按 200/800/1500/5000ms 节点推进时间线，
 *    未就绪时显示加载指示与状态文案，超时走兜底路由。
 */
class StartupActivity : BaseActivity() {

  private lateinit var binding: ActivityStartupBinding
  private lateinit var timeline: StartupTimeline
  /**
   * Main-looper handler used only to post the delayed tickRunnable; onDestroy removes those posts.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /** 启动路由决策；null = 仍在解析。 */
  private var decision: StartupDecision? = null
  /** 揭示动画（或 FULL 快照）已触发，防止重复启动。 */
  private var revealAnimationStarted = false
  /** 时间线原点（elapsedRealtime）；0 = 首帧尚未锚定。 */
  private var revealStartMs = 0L
  /** 字标揭示 ValueAnimator；Activity 销毁时取消。 */
  private var wordmarkRevealAnimator: ValueAnimator? = null

  /** 是否播放品牌揭示入场：首次创建时由 ProcessBrandRevealGate 决定，重建时从 savedInstanceState 恢复。 */
  private var brandReveal = true

  override fun onCreate(savedInstanceState: Bundle?) {
    // ActivityInjector pre/post calls wrap super in onCreate and in most other lifecycle overrides
    // below, so each callback is bracketed on both sides.
    ActivityInjector.onActivityPreCreated(this)
    // 必须在 setContentView 之前调用。
    val splash = installSplashScreen()
    super.onCreate(savedInstanceState)
    binding = ActivityStartupBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // 重建时复用已保存的状态，不重复消费门控。
    if (savedInstanceState == null) {
      brandReveal = ProcessBrandRevealGate.consume()
    } else {
      brandReveal = savedInstanceState.getBoolean(KEY_BRAND_REVEAL, true)
      // Restoring the origin keeps elapsed time counting from the first frame before recreation.
      // If it is still 0, the pre-draw listener anchors a fresh origin.
      revealStartMs = savedInstanceState.getLong(KEY_REVEAL_START, 0L)
    }

    val reducedMotion = isReducedMotion()
    // The brand stays on screen for at least 800 ms only when the reveal plays; with the reveal
    // skipped, minBrandMs is 0.
    timeline = StartupTimeline(reducedMotion = reducedMotion, minBrandMs = if (brandReveal) 800L else 0L)

    // SplashScreen 退出动画：淡出 150ms 后移除。
    splash.setOnExitAnimationListener { splashView ->
      splashView.view
        .animate()
        .alpha(0f)
        .setDuration(SPLASH_CROSSFADE_MS)
        .withEndAction { splashView.remove() }
        .start()
    }

    // 不播揭示时品牌 Logo 首帧即隐藏。
    binding.brandLogo.visibility = if (brandReveal) View.VISIBLE else View.GONE

    // 时间原点锚定到首帧预绘制时刻。
    anchorTimelineOnFirstFrame()

    // The route may resolve before the first frame. In that case its tick() returns early while
    // revealStartMs is 0, and the pre-draw tick picks up the stored decision.
    resolveRouteAsync()
    ActivityInjector.onActivityPostCreated(this)
  }

  /** 首帧预绘制回调：锚定时间原点 + 首帧状态机推进 + 首 tick。 */
  private fun anchorTimelineOnFirstFrame() {
    binding.root.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
      override fun onPreDraw(): Boolean {
        // Removing the listener first makes this body run only once; returning true lets the frame
        // draw.
        binding.root.viewTreeObserver.removeOnPreDrawListener(this)
        // 时间原点只设置一次；重建时沿用保存的值。
        if (revealStartMs == 0L) {
          revealStartMs = SystemClock.elapsedRealtime()
        }
        if (brandReveal) {
          // Views are measured by pre-draw, so the first drawn frame can already show the initial
          // phase, such as the centred, scaled-down mark.
          applyBrandPhase(timeline.advance(elapsedMs(), decision != null).brandPhase)
        }
        scheduleTicks()
        tick()
        return true
      }
    })
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putBoolean(KEY_BRAND_REVEAL, brandReveal)
    outState.putLong(KEY_REVEAL_START, revealStartMs)
  }

  override fun onDestroy() {
    ActivityInjector.onActivityPreDestroyed(this)
    wordmarkRevealAnimator?.cancel()
    // tickRunnable is a single instance, so this one call drops every pending timed tick.
    mainHandler.removeCallbacks(tickRunnable)
    super.onDestroy()
    ActivityInjector.onActivityPostDestroyed(this)
  }

  private fun resolveRouteAsync() {
    lifecycleScope.launch {
      val resolved = withContext(Dispatchers.IO) {
        try {
          // Runs on the IO dispatcher because reading the stored session and the welcome prefs may
          // touch disk.
          val snapshot = readAuthSnapshot(HybridAuthManager.getInstance(applicationContext))
          // 欢迎页状态读取失败时按 null 处理。
          val welcomePrefs = FirstInstallWelcomeStore.get(applicationContext)
          val welcomeState = runCatching { welcomePrefs.current() }.getOrNull()
          val resolved = StartupRouteResolver.resolve(snapshot, welcomeState)
          // The resolver signals when the welcome screen should count as seen; it is persisted
          // here, before navigation.
          if (resolved.promoteWelcomeToSeen) {
            // 标记欢迎页已读；失败忽略。
            runCatching { welcomePrefs.markSeen() }
          }
          resolved
        } catch (error: Throwable) {
          // 解析异常时按会话不可读兜底。
          Log.w(TAG, "route resolve failed: ${error.javaClass.simpleName}")
          // Any Throwable, including one from the session read, degrades to an UNREADABLE snapshot
          // with no welcome state.
          StartupRouteResolver.resolve(AuthSnapshot.UNREADABLE, null)
        }
      }
      // The decision is dropped if the activity is already leaving; a navigate() triggered by this
      // tick would also return early.
      if (!isFinishing && !isDestroyed) {
        decision = resolved
        tick()
      }
    }
  }

  /**
   * 会话快照：Present 但已过期且无 refreshToken → NO_SESSION，其余 Present → SESSION_USABLE；
   * Absent → NO_SESSION；Unavailable → UNREADABLE。
   */
  internal fun readAuthSnapshot(authManager: HybridAuthManager): AuthSnapshot {
    // For example, a Present session that is expired but still has a refreshToken counts as
    // SESSION_USABLE, since it can be refreshed.
    return when (val read = authManager.readRefreshableSession()) {
      is StoredSessionRead.Present -> {
        if (read.session.isExpired() && read.session.refreshToken == null) AuthSnapshot.NO_SESSION
        else AuthSnapshot.SESSION_USABLE
      }
      StoredSessionRead.Absent -> AuthSnapshot.NO_SESSION
      StoredSessionRead.Unavailable -> AuthSnapshot.UNREADABLE
    }
  }

  // region timeline ticking

  private fun elapsedMs(): Long = SystemClock.elapsedRealtime() - revealStartMs

  /**
   * Shared by all timed posts so that removeCallbacks in onDestroy cancels them together.
   */
  private val tickRunnable = Runnable { tick() }

  /** 按 200/800/1500/5000ms 节点排定 tick；已过的节点立即执行。 */
  private fun scheduleTicks() {
    // After recreation at elapsed 1000 ms, the 200 and 800 ms marks post with delay 0, the 1500
    // mark with 500 and the 5000 mark with 4000.
    val now = elapsedMs()
    listOf(200L, 800L, 1500L, 5000L).forEach { mark ->
      mainHandler.postDelayed(tickRunnable, (mark - now).coerceAtLeast(0L))
    }
  }

  private fun tick() {
    // 首帧锚定之前 revealStartMs=0，不推进。
    if (revealStartMs == 0L) return
    // 时间线已提交动作后不再推进。
    if (timeline.committedAction() != StartupTimeline.Action.WAIT) return
    // routeReady only reports that a decision exists; the decision itself is read again when the
    // action is handled.
    val frame = timeline.advance(elapsedMs(), routeReady = decision != null)
    if (brandReveal) {
      applyBrandPhase(frame.brandPhase)
    }
    // 加载指示与状态文案同由 loadingVisible 控制。
    binding.startupIndicator.visibility = if (frame.loadingVisible) View.VISIBLE else View.GONE
    binding.startupStatusText.visibility = if (frame.loadingVisible) View.VISIBLE else View.GONE
    // 不播揭示时，显示加载指示的同时补显全 Logo。
    if (!brandReveal && frame.loadingVisible && binding.brandLogo.visibility != View.VISIBLE) {
      binding.brandLogo.visibility = View.VISIBLE
      applyBrandPhase(StartupTimeline.BrandPhase.FULL)
    }
    when (frame.action) {
      StartupTimeline.Action.WAIT -> Unit
      // If NAVIGATE arrives with no decision, the timeout fallback route is used instead.
      StartupTimeline.Action.NAVIGATE -> navigate(decision ?: StartupRouteResolver.timeoutFallback())
      StartupTimeline.Action.FALLBACK -> navigate(StartupRouteResolver.timeoutFallback())
    }
  }

  // endregion

  // region brand reveal (phased wordmark slide)

  private fun applyBrandPhase(phase: StartupTimeline.BrandPhase) {
    val mark = binding.brandMark
    val wordmark = binding.brandWordmark
    when (phase) {
      StartupTimeline.BrandPhase.MARK_ONLY -> {
        // layout 未定型则 no-op，等下一 tick。
        if (mark.width == 0 || wordmark.width == 0) return
        // 标记居中并缩至初始尺寸；字标透明并裁剪为零宽。
        mark.translationX = markCenteringShift()
        val markScale = markInitialScale()
        mark.scaleX = markScale
        mark.scaleY = markScale
        wordmark.alpha = 0f
        // A zero-width clip hides the wordmark entirely while keeping its laid-out width, so the
        // reveal can grow the clip from 0.
        wordmark.clipBounds = Rect(0, 0, 0, wordmark.height)
      }
      // REVEALING 会在多次 tick 中重复出现；startRevealAnimation 自身保证只起一次。
      StartupTimeline.BrandPhase.REVEALING -> {
        if (mark.width == 0 || wordmark.width == 0) return
        startRevealAnimation()
      }
      // 终态快照：tick 的 FULL 分支与揭示动画结束共用。
      StartupTimeline.BrandPhase.FULL -> snapToFullBrand()
    }
  }

  /** 标记横向居中位移：把标记平移到 brandLogo 正中。 */
  private fun markCenteringShift(): Float {
    val slotWidth = binding.brandLogo.width
    // For example, a 240 px slot with an 80 px mark gives a shift of 80 px, which places the mark
    // in the middle of the slot.
    return (slotWidth - binding.brandMark.width) / 2f
  }

  /** 起始缩放：初始宽度与最终宽度之比。 */
  private fun markInitialScale(): Float =
    resources.getDimension(R.dimen.startup_mark_initial_width) /
      resources.getDimension(R.dimen.startup_brand_mark_width)

  private fun startRevealAnimation() {
    // Both this flag and snapToFullBrand block a restart, since REVEALING repeats across ticks.
    if (revealAnimationStarted) return
    revealAnimationStarted = true

    val interpolator = FastOutSlowInInterpolator()
    binding.brandMark
      .animate()
      .translationX(0f)
      .scaleX(1f)
      .scaleY(1f)
      .setDuration(300L)
      .setInterpolator(interpolator)
      .start()

    val wordmark = binding.brandWordmark
    // Progress drives the clip width and alpha together. At 0.5 on a 200 px wordmark, the clip is
    // 100 px wide and alpha is 0.5.
    val slide = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 300L
      this.interpolator = interpolator
      addUpdateListener { animator ->
        val progress = animator.animatedValue as Float
        wordmark.clipBounds = Rect(0, 0, (wordmark.width * progress).toInt(), wordmark.height)
        wordmark.alpha = progress
      }
      addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) = Unit
        override fun onAnimationRepeat(animation: Animator) = Unit
        override fun onAnimationCancel(animation: Animator) = Unit
        // onAnimationEnd also runs after cancel(), so a cancelled slide still snaps to the full
        // logo.
        override fun onAnimationEnd(animation: Animator) = snapToFullBrand()
      })
      start()
    }
    // Kept so that onDestroy and snapToFullBrand can cancel the slide.
    wordmarkRevealAnimator = slide
  }

  /**
   * 复位揭示动画写过的全部视觉属性（clip/alpha/scale/translation）到全 Logo 终态；可重复调用。
   */
  private fun snapToFullBrand() {
    // Also set here so that a FULL snapshot taken before any REVEALING tick suppresses a later
    // reveal.
    revealAnimationStarted = true // 终态：不再启动揭示
    wordmarkRevealAnimator?.cancel()
    wordmarkRevealAnimator = null
    // Stops the mark's property animation so it cannot overwrite the translation and scale reset
    // below.
    binding.brandMark.animate().cancel()
    binding.brandMark.translationX = 0f
    binding.brandMark.scaleX = 1f
    binding.brandMark.scaleY = 1f
    binding.brandWordmark.alpha = 1f
    binding.brandWordmark.clipBounds = null
  }

  /** 系统「动画时长缩放」为 0 时视为减少动态效果；读取失败按 false。 */
  private fun isReducedMotion(): Boolean =
    runCatching {
      // The setting defaults to 1 when absent, so reduced motion is reported only when the scale
      // is explicitly 0.
      Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }.getOrDefault(false)

  // endregion

  private fun navigate(target: StartupDecision) {
    // finish() below makes isFinishing true, so any later tick that reaches navigate returns here
    // and the target starts only once.
    if (isFinishing || isDestroyed) return
    // Logs the elapsed time since the first frame, whether the loading indicator was showing, and
    // whether the route came with a recovery notice.
    val elapsed = elapsedMs()
    Log.i(
      TAG,
      "route=${target.route} resolve_ms=$elapsed " +
        "loading_shown=${binding.startupIndicator.visibility == View.VISIBLE} " +
        "fallback_reason=${if (target.showRecoveryNotice) "unreadable_or_timeout" else "none"}",
    )

    // The when covers every StartupRoute value, so each route maps to exactly one target activity.
    val intent = when (target.route) {
      StartupRoute.HOME -> Intent(this, HomeActivity::class.java)
      StartupRoute.WELCOME -> Intent(this, FirstInstallWelcomeActivity::class.java)
      StartupRoute.AUTH -> {
        Intent(this, FirebaseLoginActivity::class.java).apply {
          putExtra(EXTRA_DEVICE_ID, DeviceUtils.getStableDeviceId(this@StartupActivity))
          if (target.showRecoveryNotice) {
            // Tells the login screen that the stored session could not be recovered.
            putExtra("session_recovery_failed", true)
          }
        }
      }
    }
    // With CLEAR_TOP plus SINGLE_TOP, an existing instance of the target in the task is reused via
    // onNewIntent, and the activities above it are cleared.
    intent.addFlags(
      Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_CLEAR_TOP
    )
    startActivity(intent)
    // Passing 0 for both animations removes the window transition, so the switch from the brand
    // screen is instant.
    overridePendingTransition(0, 0)
    finish()
  }

  override val showRecordingMiniBar: Boolean get() = false

  override fun onPause() {
    ActivityInjector.onActivityPrePaused(this)
    super.onPause()
    ActivityInjector.onActivityPostPaused(this)
  }

  override fun onRestart() {
    ActivityInjector.onActivityPreRestarted(this)
    super.onRestart()
    ActivityInjector.onActivityPostRestarted(this)
  }

  override fun onResume() {
    ActivityInjector.onActivityPreResumed(this)
    super.onResume()
    ActivityInjector.onActivityPostResumed(this)
  }

  override fun onStart() {
    ActivityInjector.onActivityPreStarted(this)
    super.onStart()
    ActivityInjector.onActivityPostStarted(this)
  }

  override fun onStop() {
    ActivityInjector.onActivityPreStopped(this)
    super.onStop()
    ActivityInjector.onActivityPostStopped(this)
  }

  companion object {
    private const val TAG = "StartupActivity"
    /**
     * Key under which the stable device id is passed to the login screen.
     */
    private const val EXTRA_DEVICE_ID = "device_id"
    private const val SPLASH_CROSSFADE_MS = 150L
    /** 揭示门控决策跨重建持久化。 */
    private const val KEY_BRAND_REVEAL = "brand_reveal"
    /** 时间原点跨重建持久化。 */
    private const val KEY_REVEAL_START = "reveal_start_ms"
  }
}
