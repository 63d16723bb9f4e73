/*
 * Decides, on the main thread, when to overlay the record-card actions guide on the home list, and
 * keeps it on its card. Host events re-read a fresh Snapshot and resolve the first eligible, fully
 * visible card. They then reposition or dismiss a guide already shown, or start a 700 ms window
 * whose runnable asks the policy to present or skip. The policy owns the presentation state; this
 * class tracks card ids and Handler timeouts for stability, manual replay and menu confirmation.
 * It writes outcomes through the store on an IO coroutine.
 */
package com.bravavio.aiows.android.home.guide

import android.animation.ValueAnimator
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.home.actions.HomeCardActionEligibility
import com.bravavio.aiows.android.home.bean.HomeCardTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 记录卡片操作引导的 UI 协调器。
 *
 * 持有 RecyclerView 引用，目标卡在稳定窗口（700ms）内保持不变后才投递展示，并把中断原因转发给
 * [HomeRecordActionsGuidePolicy]（决策中心）；通过 [snapshot] 回调读取宿主当前状态，
 * Controller 自身不独立拥有会话/阻塞状态。
 *
 * 应在主线程调用 [evaluate]/[onVisitStarted]/[onVisitEnded] 等方法。
 */
class HomeRecordActionsGuideController(
    private val guideView: HomeRecordActionsGuideView,
    private val recyclerView: RecyclerView,
    private val scope: CoroutineScope,
    private val store: HomeRecordActionsGuideStore,
    private val snapshot: () -> Snapshot,
    /** 手动重放在宽限期内未能展示时回调。 */
    private val onManualReplayUnavailable: () -> Unit,
) {
    /** 当前屏幕快照（由宿主每次求值时提供，Controller 不独立缓存真实会话状态）。 */
    data class Snapshot(
        val ownerId: String,
        val items: List<HomeCardTask>,
        val blocked: Boolean,
    )

    private data class Target(val cardId: String, val bounds: RectF)

    /**
     * The animator check is passed as a lambda, so the policy reads the current system setting
     * each time it asks rather than once at construction.
     */
    private val policy = HomeRecordActionsGuidePolicy(store) { ValueAnimator.areAnimatorsEnabled() }
    /**
     * Every timer posts to this main-looper Handler, so release can drop all pending work with one
     * call.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var released = false
    private var inVisit = false

    /** 稳定窗口内记录的目标卡 id。 */
    private var pendingTargetCardId: String? = null

    /** 当前正在展示（或刚展示）的目标卡 id；菜单回调按它精确匹配。 */
    private var presentedCardId: String? = null

    /** 已请求菜单、等待展示回调确认的卡 id。 */
    private var awaitingMenuForCardId: String? = null

    init {
        guideView.setOnAcknowledge {
            // 确认后立即隐藏，异步写入确认结果；持久化失败也保持本次隐藏。
            persist(policy.onAcknowledge())
            dismissOverlay()
        }
    }

    private val stabilityRunnable = Runnable {
        // Cleared first, so a later evaluate for the same card starts a new window instead of
        // assuming one is still running.
        pendingTargetCardId = null
        if (released) return@Runnable
        // A fresh snapshot is read because the list may have moved or changed during the 700 ms
        // wait. If no target resolves now, nothing is shown and the policy is not consulted.
        val snap = snapshot()
        val target = resolveTarget(snap) ?: return@Runnable
        when (val decision = policy.onEligibleStable(snap.ownerId)) {
            is HomeRecordActionsGuidePolicy.Decision.Present -> {
                presentedCardId = target.cardId
                guideView.showFor(target.bounds, decision.mode == HomeRecordActionsGuidePolicy.PresentationMode.ANIMATED)
                // 成功展示后解除手动重放的宽限超时，避免误报"引导不可用"。
                handler.removeCallbacks(manualReplayTimeoutRunnable)
            }
            is HomeRecordActionsGuidePolicy.Decision.Skip -> {
                logDebug("guide skipped: ${decision.reason}")
            }
        }
    }

    /** 手动重放入队后，在宽限内未能展示则取消挂起并提示用户不可用。 */
    private val manualReplayTimeoutRunnable = Runnable {
        if (released || !policy.hasPendingManualReplay) return@Runnable
        policy.cancelManualReplay()
        onManualReplayUnavailable()
    }

    /** 菜单展示确认兜底：超时后按更高优先级模态中断处理。 */
    private val menuConfirmTimeoutRunnable = Runnable {
        // Cleared before interrupting, because interrupt ignores HIGHER_PRIORITY_MODAL while a
        // menu confirmation is awaited.
        awaitingMenuForCardId = null
        interrupt(HomeRecordActionsGuidePolicy.InterruptReason.HIGHER_PRIORITY_MODAL)
    }

    /**
     * 重新求值入口：按当前快照解析目标卡；展示中则跟随重定位或因锚点丢失而中断，
     * 否则为新目标启动稳定窗口计时。
     */
    fun evaluate() {
        if (released || !inVisit) return
        val snap = snapshot()
        // While a menu confirmation is pending this interrupt is ignored, so a blocked snapshot
        // then just returns without dismissing.
        if (snap.blocked) {
            interrupt(HomeRecordActionsGuidePolicy.InterruptReason.HIGHER_PRIORITY_MODAL)
            return
        }
        val target = resolveTarget(snap)

        if (target == null) {
            cancelPendingWindow()
            if (policy.isPresenting) {
                policy.onInterrupt(HomeRecordActionsGuidePolicy.InterruptReason.ANCHOR_LOST)
                dismissOverlay()
            }
            return
        }

        // While presenting, the overlay follows its own card. New bounds for the same id
        // reposition it, and a different first eligible card counts as losing the anchor.
        if (policy.isPresenting) {
            if (presentedCardId == target.cardId) {
                guideView.reposition(target.bounds)
            } else {
                policy.onInterrupt(HomeRecordActionsGuidePolicy.InterruptReason.ANCHOR_LOST)
                dismissOverlay()
            }
            return
        }

        // 若目标卡未变，保持原稳定计时不重置（防持续重置永不投递）。
        if (pendingTargetCardId == target.cardId) return
        // A different target card restarts the window from zero; the full 700 ms must pass with no
        // change of card.
        cancelPendingWindow()
        pendingTargetCardId = target.cardId
        handler.postDelayed(stabilityRunnable, STABILITY_WINDOW_MS)
    }

    /** 首页可见后调用：立即评估一次，并在下一帧再评估一次。 */
    fun onVisitStarted() {
        if (released) return
        inVisit = true
        evaluate()
        // 单次 post 兜住延迟到下一帧的列表提交。
        handler.post { evaluate() }
    }

    /**
     * 菜单请求：cardId 必须匹配当前展示卡，否则忽略。
     * 匹配后等待菜单展示确认，超时则按中断处理，防止确认回调缺失时引导残留。
     */
    fun onCardMenuRequested(cardId: String) {
        if (released || !policy.isPresenting) return
        if (cardId.isBlank() || cardId != presentedCardId) return
        awaitingMenuForCardId = cardId
        handler.removeCallbacks(menuConfirmTimeoutRunnable)
        // Removing first means repeated requests restart a single 1000 ms timeout rather than
        // queuing several.
        handler.postDelayed(menuConfirmTimeoutRunnable, MENU_CONFIRM_TIMEOUT_MS)
    }

    /** 用户拖拽/滚动开始。 */
    fun onUserScrollStarted() {
        interrupt(HomeRecordActionsGuidePolicy.InterruptReason.SCROLL_STARTED)
    }

    /** 更高优先级模态框出现（菜单确认等待中不中断）。 */
    fun onHigherPriorityModal() {
        interrupt(HomeRecordActionsGuidePolicy.InterruptReason.HIGHER_PRIORITY_MODAL)
    }

    /**
     * 菜单展示确认回调：清除菜单等待；展示中且 cardId 匹配当前展示卡时记录菜单已打开，
     * 否则按更高优先级模态中断；两种情况都收起展示。
     */
    fun onMenuPresented(cardId: String) {
        // The wait is cleared even when not presenting, so a confirmation that arrives after
        // dismissal still stops the timeout.
        awaitingMenuForCardId = null
        handler.removeCallbacks(menuConfirmTimeoutRunnable)
        if (!policy.isPresenting) return
        if (cardId.isNotBlank() && cardId == presentedCardId) {
            persist(policy.onMenuOpened())
        } else {
            policy.onInterrupt(HomeRecordActionsGuidePolicy.InterruptReason.HIGHER_PRIORITY_MODAL)
        }
        dismissOverlay()
    }

    /** 首页可见性丢失：取消所有计时并收起展示。 */
    fun onVisitEnded() {
        inVisit = false
        awaitingMenuForCardId = null
        cancelPendingWindow()
        handler.removeCallbacks(manualReplayTimeoutRunnable)
        handler.removeCallbacks(menuConfirmTimeoutRunnable)
        // Timers are cancelled before the policy and view are reset, so none of them can fire into
        // the ended visit.
        policy.onVisitEnded()
        dismissOverlay()
    }

    /** 销毁清理：清空 Handler 队列并解除确认回调。 */
    fun release() {
        released = true
        inVisit = false
        // Passing null removes every queued runnable and message, including the post from
        // onVisitStarted.
        handler.removeCallbacksAndMessages(null)
        policy.onVisitEnded()
        guideView.setOnAcknowledge(null)
        guideView.hide()
    }

    /** 手动重放：标记挂起并立即求值，2500ms 宽限后仍未展示则回调不可用。 */
    fun requestManualReplay() {
        if (released) return
        policy.requestManualReplay()
        handler.removeCallbacks(manualReplayTimeoutRunnable)
        // The grace timer is armed before evaluating. Presentation itself waits for the 700 ms
        // window, well inside the 2500 ms grace, and a successful show cancels the timer.
        handler.postDelayed(manualReplayTimeoutRunnable, MANUAL_REPLAY_GRACE_MS)
        evaluate()
    }

    /** 宿主判断手动重放是否有可用上下文。 */
    val hasManualReplayContext: Boolean get() = policy.hasManualReplayContext

    private fun interrupt(reason: HomeRecordActionsGuidePolicy.InterruptReason) {
        if (released || !inVisit) return
        // 菜单确认等待中忽略更高优先级模态中断。
        if (awaitingMenuForCardId != null
            && reason == HomeRecordActionsGuidePolicy.InterruptReason.HIGHER_PRIORITY_MODAL
        ) return
        cancelPendingWindow()
        // Scrolls and modals cancel a pending window even when nothing is shown; the policy hears
        // of the interruption only while it is presenting.
        if (policy.isPresenting) {
            policy.onInterrupt(reason)
            dismissOverlay()
        }
    }

    private fun cancelPendingWindow() {
        handler.removeCallbacks(stabilityRunnable)
        pendingTargetCardId = null
    }

    private fun dismissOverlay() {
        presentedCardId = null
        guideView.hide()
    }

    /** 经 Store 写入引导结果，写入带上同步取得的代号。 */
    private fun persist(pending: HomeRecordActionsGuidePolicy.PendingPersist?) {
        if (pending == null) return
        // Read before switching threads, so the value reflects the store at the moment the outcome
        // was decided.
        val generation = store.generation(pending.ownerId)
        // The store write runs on the IO dispatcher; a false result is only logged.
        scope.launch(Dispatchers.IO) {
            // 写入不随 scope 取消而中断。
            withContext(NonCancellable) {
                val applied = store.markDisposition(pending.ownerId, pending.disposition, generation)
                if (!applied) logDebug("disposition persist failed (${pending.disposition})")
            }
        }
    }

    /**
     * 目标解析：按 snapshot.items 顺序取首个可作为引导目标的卡，且该卡需在 RecyclerView 内完整可见。
     */
    private fun resolveTarget(snap: Snapshot): Target? {
        if (snap.ownerId.isBlank()) return null
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return null
        // The same index is used below as the layout position, so items must be in the adapter's
        // order. An eligible item must be a Card, or the cast throws.
        val index = snap.items.indexOfFirst { HomeCardActionEligibility.isFirstGuideTarget(it) }
        if (index < 0) return null
        val cardVo = (snap.items[index] as HomeCardTask.Card).cardVo
        val cardId = cardVo?.card_id.orEmpty()
        if (cardId.isBlank()) return null
        // findViewByPosition returns null for a card that is not laid out, such as one scrolled
        // off screen.
        val child: View = lm.findViewByPosition(index) ?: return null
        // 必须完整处于 RecyclerView 的可见内容区（扣除 padding），否则不展示。
        if (child.top < recyclerView.paddingTop) return null
        if (child.bottom > recyclerView.height - recyclerView.paddingBottom) return null
        val rvLoc = IntArray(2).also { recyclerView.getLocationInWindow(it) }
        val dstLoc = IntArray(2).also { guideView.getLocationInWindow(it) }
        // Bounds are translated into the guide view's coordinates. With the list at window y 200,
        // the guide at y 0 and child.top 50, top becomes 250.
        val left = (rvLoc[0] - dstLoc[0] + child.left).toFloat()
        val top = (rvLoc[1] - dstLoc[1] + child.top).toFloat()
        return Target(cardId, RectF(left, top, left + child.width, top + child.height))
    }

    private fun logDebug(message: String) {
        runCatching { Log.d(TAG, message) }
    }

    companion object {
        /**
         * Delays in ms for the target to stay unchanged, for a manual replay to present, and for a
         * menu request to be confirmed.
         */
        private const val STABILITY_WINDOW_MS = 700L
        private const val MANUAL_REPLAY_GRACE_MS = 2500L
        private const val MENU_CONFIRM_TIMEOUT_MS = 1000L
        private const val TAG = "HomeRecordGuide"
    }
}
