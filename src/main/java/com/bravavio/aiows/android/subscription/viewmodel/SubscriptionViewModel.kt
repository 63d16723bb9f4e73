/*
 * Holds the paywall state as LiveData and fills it from backend reads (device benefits, status,
 * overview, refresh), a bounded status poll and the store offer callback. Every read captures
 * DeviceBenefitsRepository.revision and its own request id, and drops its result if either has
 * moved on. Status-shaped results also take a ticket from readSequence, so applySubscriptionRead
 * can reject a snapshot older than the last one written. After a purchase or restore,
 * onPurchaseSettled may raise the optimistic flag, then refreshes the backend and falls back to
 * polling. LiveData is written with value on uiScheduler, except the store callback, which uses
 * postValue.
 */
package com.bravavio.aiows.android.subscription.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ApiService
import com.bravavio.aiows.android.common.network.bean.DeviceBenefitsResponse
import com.bravavio.aiows.android.common.network.bean.SubscriptionOverviewResponse
import com.bravavio.aiows.android.common.network.bean.SubscriptionStatusResponse
import com.bravavio.aiows.android.subscription.SubscriptionOffer
import com.bravavio.aiows.android.subscription.SubscriptionOfferLoadException
import com.bravavio.aiows.android.subscription.SubscriptionOfferLoadFailure
import com.bravavio.aiows.android.subscription.SubscriptionPlatformProvider
import com.bravavio.aiows.android.subscription.SubscriptionUiMapper
import com.bravavio.aiows.android.subscription.device.DeviceBenefitsPolicy
import com.bravavio.aiows.android.subscription.device.DeviceBenefitsRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Paywall / 订阅页 ViewModel：桥接后端状态 [SubscriptionStatusResponse] 与商店档位
 * [SubscriptionOffer]，并处理购买·恢复成功后的「立即 refresh + status 轮询」。
 *
 * 设计要点：
 *  - 后端是权益真源；SDK 档位仅供展示与触发购买，不直接授权
 *  - 购买/恢复的 result 只触发乐观标记，最终以 status 的权益判定为准
 *  - 有限轮询，结束仍未命中权益时发出同步提示
 */
class SubscriptionViewModel(
    private val api: () -> ApiService,
    private val uiScheduler: Scheduler,
    private val ioScheduler: Scheduler,
) : ViewModel() {

    /**
     * Production wiring: the ApiService is fetched through the lambda on every request, results
     * are observed on the Android main thread and network calls run on the io scheduler; the
     * primary constructor lets tests pass their own schedulers.
     */
    constructor() : this({ ApiClient.apiService }, AndroidSchedulers.mainThread(), Schedulers.io())

    /**
     * Owns every request, timer and poll started here; onCleared clears it, which disposes them so
     * none of their callbacks write LiveData afterwards.
     */
    private val disposables = CompositeDisposable()

    private val _deviceBenefits = MutableLiveData<DeviceBenefitsResponse?>()
    val deviceBenefits: LiveData<DeviceBenefitsResponse?> = _deviceBenefits
    /**
     * A plain flag rather than LiveData, because it only stops loadDeviceBenefitsOverview from
     * overlapping itself; doFinally resets it only for the current request id, and an invalidation
     * also resets it.
     */
    private var deviceBenefitsLoading = false
    private val _deviceBenefitsFailed = MutableLiveData(false)
    val deviceBenefitsFailed: LiveData<Boolean> = _deviceBenefitsFailed

    private val _backendStatus = MutableLiveData<SubscriptionStatusResponse?>()
    /** nullable：尚未成功读到状态时为 null。 */
    val backendStatus: LiveData<SubscriptionStatusResponse?> = _backendStatus

    // 主动读需尊重信封 success，后端返回业务失败时不写入 backendStatus（避免假已订阅）。
    private val _statusLoading = MutableLiveData(false)
    val statusLoading: LiveData<Boolean> = _statusLoading
    private val _statusFailed = MutableLiveData(false)
    val statusFailed: LiveData<Boolean> = _statusFailed

    private val _overview = MutableLiveData<SubscriptionOverviewResponse?>()
    val overview: LiveData<SubscriptionOverviewResponse?> = _overview
    private val _overviewLoading = MutableLiveData(false)
    val overviewLoading: LiveData<Boolean> = _overviewLoading
    private val _overviewFailed = MutableLiveData(false)
    val overviewFailed: LiveData<Boolean> = _overviewFailed

    private val _offers = MutableLiveData<Result<List<SubscriptionOffer>>?>()
    /** null=加载中；success=档位列表(可能为空)；failure=加载失败或超时 */
    val offers: LiveData<Result<List<SubscriptionOffer>>?> = _offers
    @Volatile
    private var offersRequestId = 0
    /**
     * Kept so the next loadOffers can remove the previous timer from disposables before starting
     * its own.
     */
    private var offersTimeout: Disposable? = null

    /**
     * 乐观标记：购买/恢复成功即置 true，不等轮询。
     * 读到已权益或终态状态、或 120s 超时后回退为 false。
     */
    private val _optimisticPaid = MutableLiveData(false)
    val optimisticPaid: LiveData<Boolean> = _optimisticPaid

    // 买后轮询结束仍未命中 Pro 时的提示；消费后置 null。
    private val _syncPendingNotice = MutableLiveData<Boolean?>()
    val syncPendingNotice: LiveData<Boolean?> = _syncPendingNotice

    // 读序号：丢弃过期读回调，避免晚到的旧快照覆盖更新的状态（"买完仍免费/刚买即回免费"）。
    private var readSequence = 0L
    /**
     * Per-endpoint request ids: only the newest call of each loader may clear its loading flag or
     * write its result, separately from the shared ticket ordering.
     */
    private var overviewReadId = 0L
    private var deviceBenefitsReadId = 0L
    private var statusReadId = 0L
    /**
     * Highest ticket whose subscription state has been written; refresh and polling also raise it,
     * so any read issued before them becomes stale.
     */
    private var latestSubscriptionSnapshot = 0L

    init {
        // 设备权益失效（如身份变更）时清空旧状态并重新读取。
        disposables.add(DeviceBenefitsRepository.invalidations
            .observeOn(uiScheduler)
            .subscribe {
                // Bumping the id orphans any device benefits request in flight, so its late reply
                // can neither fill the cleared state nor reset the loading flag; clearing the flag
                // lets the next load start at once.
                deviceBenefitsReadId += 1
                deviceBenefitsLoading = false
                _deviceBenefits.value = null
                _deviceBenefitsFailed.value = false
                // 先清旧快照避免账号切换后短暂显示上一账号权益。
                _backendStatus.value = _backendStatus.value?.withoutDeviceMembership()
                // Overview and the optimistic flag are dropped before new status and overview
                // reads are issued; those reads capture the repository revision current at that
                // moment.
                _overview.value = null
                _optimisticPaid.value = false
                loadStatus()
                loadOverview()
            })
    }

    /** 拉取设备会员权益总览；失败只置 deviceBenefitsFailed，不影响订阅状态。 */
    fun loadDeviceBenefitsOverview() {
        // A call made while a request is in flight is ignored instead of starting a second
        // request.
        if (deviceBenefitsLoading) return
        deviceBenefitsReadId += 1
        val requestId = deviceBenefitsReadId
        // Captured so a reply that arrives after the repository revision changes is discarded,
        // even when no newer request was made.
        val revisionAtRequest = DeviceBenefitsRepository.revision
        deviceBenefitsLoading = true
        _deviceBenefitsFailed.value = false
        disposables.add(
            api().getDeviceBenefits()
                .subscribeOn(ioScheduler)
                .timeout(10, TimeUnit.SECONDS)
                .observeOn(uiScheduler)
                .doFinally {
                    // Only the newest request clears the flag; an older one finishing after an
                    // invalidation must not clear the flag of a request started after it.
                    if (requestId == deviceBenefitsReadId) deviceBenefitsLoading = false
                }
                .subscribe({ env ->
                    if (requestId != deviceBenefitsReadId ||
                        revisionAtRequest != DeviceBenefitsRepository.revision
                    ) return@subscribe
                    // A successful envelope that fails DeviceBenefitsPolicy.valid counts as a
                    // failure, and the previous deviceBenefits value is kept, not cleared.
                    if (env.success && env.data != null &&
                        DeviceBenefitsPolicy.valid(env.data)) {
                        _deviceBenefits.value = env.data
                    } else {
                        _deviceBenefitsFailed.value = true
                    }
                }, { _ ->
                    if (requestId == deviceBenefitsReadId &&
                        revisionAtRequest == DeviceBenefitsRepository.revision
                    ) {
                        _deviceBenefitsFailed.value = true
                    }
                })
        )
    }

    /**
     * 主动拉取一次订阅状态并写入 backendStatus。
     * 信封失败或网络错误只置 statusFailed，不覆盖已有状态；过期的读只补目录与参考价。
     */
    fun loadStatus() {
        val revisionAtRequest = DeviceBenefitsRepository.revision
        statusReadId += 1
        val requestId = statusReadId
        readSequence += 1
        val ticket = readSequence
        // Existing backendStatus stays visible while loading; only a newer valid reply replaces
        // it.
        _statusLoading.value = true
        _statusFailed.value = false
        disposables.add(
            api().getSubscriptionStatus()
                .subscribeOn(ioScheduler)
                .timeout(10, TimeUnit.SECONDS)
                .observeOn(uiScheduler)
                .doFinally {
                    // Same guard as the result handlers: a superseded request leaves statusLoading
                    // to the request that replaced it.
                    if (revisionAtRequest == DeviceBenefitsRepository.revision &&
                        requestId == statusReadId
                    ) _statusLoading.value = false
                }
                .subscribe({ env ->
                    if (revisionAtRequest != DeviceBenefitsRepository.revision ||
                        requestId != statusReadId) {
                        return@subscribe
                    }
                    // 身份修订已变更时，丢弃旧回调。
                    val data = env.data
                    if (revisionAtRequest != DeviceBenefitsRepository.revision) {
                        return@subscribe
                    }
                    // 后端返回 200 但 success=false 时保持失败可感知。
                    if (env.success && data != null) {
                        _statusFailed.value = false
                        // includesCatalogProjection is true because this endpoint carries
                        // planBenefits and referencePrices, so even a stale reply can still fill
                        // those two fields.
                        applySubscriptionRead(data, ticket, includesCatalogProjection = true)
                    } else {
                        _statusFailed.value = true
                        Log.w(TAG, "subscription status envelope invalid: success=${env.success}")
                    }
                }, { e ->
                    // 置失败态；加载态由 doFinally 结束。
                    if (revisionAtRequest == DeviceBenefitsRepository.revision &&
                        requestId == statusReadId
                    ) {
                        _statusFailed.value = true
                        Log.w(TAG, "load subscription status failed: ${e.javaClass.simpleName}")
                    }
                })
        )
    }

    /**
     * 拉取 [SubscriptionOverviewResponse]；其中的 subscription 子集同步写入 backendStatus
     * （保留已有的目录与参考价）。
     */
    fun loadOverview() {
        val revisionAtRequest = DeviceBenefitsRepository.revision
        overviewReadId += 1
        val requestId = overviewReadId
        readSequence += 1
        val ticket = readSequence
        _overviewLoading.value = true
        // The failure flag is reset only when no overview is shown yet; otherwise it keeps its
        // earlier value until this request ends.
        if (_overview.value == null) {
            _overviewFailed.value = false
        }
        disposables.add(
            api().getSubscriptionOverview()
                .subscribeOn(ioScheduler)
                .observeOn(uiScheduler)
                .doFinally {
                    if (revisionAtRequest == DeviceBenefitsRepository.revision &&
                        requestId == overviewReadId
                    ) _overviewLoading.value = false
                }
                .subscribe({ env ->
                    if (revisionAtRequest != DeviceBenefitsRepository.revision ||
                        requestId != overviewReadId) {
                        return@subscribe
                    }
                    val data = env.data
                    if (revisionAtRequest != DeviceBenefitsRepository.revision) {
                        return@subscribe
                    }
                    if (env.success && data != null) {
                        _overview.value = data
                        _overviewFailed.value = false
                        // An overview without a subscription part updates only overview and leaves
                        // backendStatus untouched.
                        val sub = data.subscription
                        if (sub != null) {
                            applySubscriptionRead(sub, ticket, includesCatalogProjection = false)
                        }
                    } else {
                        _overviewFailed.value = true
                        Log.w(TAG, "subscription overview envelope invalid: success=${env.success}")
                    }
                }, { e ->
                    if (revisionAtRequest == DeviceBenefitsRepository.revision &&
                        requestId == overviewReadId
                    ) {
                        _overviewFailed.value = true
                        Log.w(TAG, "load subscription overview failed: ${e.javaClass.simpleName}")
                    }
                })
        )
    }

    /**
     * Merges one successful read into backendStatus by ticket order. Example: with latest snapshot
     * 7, a status reply with ticket 6 only copies its planBenefits and referencePrices into the
     * current value, an overview reply with ticket 6 is ignored, and a reply with ticket 8
     * replaces the state (an overview keeps the current catalog fields).
     */
    private fun applySubscriptionRead(
        data: SubscriptionStatusResponse,
        ticket: Long,
        includesCatalogProjection: Boolean
    ) {
        val current = _backendStatus.value
        // Strict comparison: only tickets below the latest are stale.
        if (ticket < latestSubscriptionSnapshot) {
            // 过期读不覆盖订阅状态，但其目录与参考价仍可补入当前状态。
            if (includesCatalogProjection && current != null) {
                _backendStatus.value = current.copy(
                    planBenefits = data.planBenefits,
                    referencePrices = data.referencePrices
                )
            }
            return
        }
        latestSubscriptionSnapshot = ticket
        val next = if (includesCatalogProjection) data else data.copy(
            // overview 不含目录，沿用当前的目录与参考价。
            planBenefits = current?.planBenefits,
            referencePrices = current?.referencePrices
        )
        _backendStatus.value = next
        // 任一读若回已权益或终态即熄乐观标记。
        settleOptimisticFromStatus(next)
    }

    /** 对一次成功读回的订阅状态样本判定 Pro 权益，复用 [SubscriptionUiMapper] 的判定。 */
    private fun isEntitled(resp: SubscriptionStatusResponse): Boolean =
        SubscriptionUiMapper.mapPaid(resp).isPaid

    /**
     * 拉取商店档位。**含 8s 兜底定时器**：SDK 迟迟无回调时先发出 failure，
     * UI 不会卡在加载；SDK 稍后回调仍会覆盖。
     */
    fun loadOffers() {
        // null means loading to observers, and it is also what the timeout checks, so a reply
        // already written keeps the timer from writing a failure.
        _offers.value = null
        offersRequestId += 1
        val requestId = offersRequestId
        // Removing the previous timer from the composite also disposes it, so only the latest
        // call's timer can fire.
        offersTimeout?.let(disposables::remove)
        // Observable.timer runs on RxJava's computation scheduler by default, so the result is
        // moved to uiScheduler before touching LiveData.
        offersTimeout = Observable.timer(OFFERS_TIMEOUT_SEC, TimeUnit.SECONDS)
            .observeOn(uiScheduler)
            .subscribe {
                if (requestId == offersRequestId && _offers.value == null) {
                    Log.w(TAG, "商店档位 ${OFFERS_TIMEOUT_SEC}s 未回调，先落降级参考价（SDK 稍后回调仍会覆盖）")
                    _offers.value = Result.failure(SubscriptionOfferLoadException(SubscriptionOfferLoadFailure.NETWORK, "offerings timeout"))
                }
        }
        disposables.add(offersTimeout!!)
        // A callback for a superseded request is ignored; a callback that arrives after the
        // timeout still replaces the failure with the real result.
        SubscriptionPlatformProvider.platform.getOfferings { result ->
            if (requestId != offersRequestId) return@getOfferings
            offersTimeout?.let(disposables::remove)
            _offers.postValue(result)
        }
    }

    /**
     * 购买/恢复结束入口：paidActive 时先乐观解锁，再主动 refresh；
     * 未拿到权益时轮询 status。
     */
    fun onPurchaseSettled(paidActive: Boolean) {
        // The optimistic flag is raised before the network call, so the UI unlocks at once; the
        // refresh then decides whether to poll.
        if (paidActive) beginOptimisticPro()
        refreshBackend()
    }

    /**
     * Observers call this after showing the notice so it is not shown again.
     */
    fun consumeSyncPendingNotice() { _syncPendingNotice.value = null }

    /**
     * Asks the backend to re-sync and treats a valid reply as the newest snapshot. An entitled
     * reply announces activation and reloads the overview; any other outcome, including an
     * envelope failure or a network error, starts pollStatusUntilPro.
     */
    private fun refreshBackend() {
        val revisionAtRequest = DeviceBenefitsRepository.revision
        disposables.add(
            api().refreshSubscriptionStatus()
                .subscribeOn(ioScheduler)
                .observeOn(uiScheduler)
                .subscribe({ env ->
                    if (revisionAtRequest != DeviceBenefitsRepository.revision) return@subscribe
                    // refresh 结果作为最新快照，使之前发出的旧读失效。
                    val data = env.data
                    if (revisionAtRequest == DeviceBenefitsRepository.revision &&
                        env.success &&
                        data != null
                    ) {
                        // A fresh ticket made the latest marks every read issued earlier as stale,
                        // so an older free-tier status cannot overwrite this reply.
                        readSequence += 1
                        latestSubscriptionSnapshot = readSequence
                        _backendStatus.value = data
                        settleOptimisticFromStatus(data)
                        if (!isEntitled(data)) pollStatusUntilPro() else {
                            announceEntitlementActivated()
                            loadOverview()
                        }
                    } else {
                        // refresh 信封异常(HTTP 200 但 success=false/data=null)：降级到有限状态轮询。
                        Log.w(TAG, "refresh 信封异常(success=${env.success}),降级 status 轮询")
                        pollStatusUntilPro()
                    }
                }, { e ->
                    if (revisionAtRequest != DeviceBenefitsRepository.revision) return@subscribe
                    // refresh 失败不等于没买，降级到 status 轮询。
                    Log.w(TAG, "refresh 未生效（后端未上线/网络），降级 status 轮询: ${e.javaClass.simpleName}")
                    pollStatusUntilPro()
                })
        )
    }

    override fun onCleared() { disposables.clear() }

    /**
     * 每 3s 拉一次 status，最多 5 次（POLL_TIMES）；命中已权益立即停。
     * 轮询结束仍未命中时发出 syncPendingNotice。
     */
    private fun pollStatusUntilPro() {
        // Polling is tied to the revision at start; after an identity change its results and the
        // final notice are suppressed, though the requests keep running until the poll ends.
        val revisionAtStart = DeviceBenefitsRepository.revision
        // Set once an entitled sample is applied; the completion handler reads it. Example: five
        // samples, none entitled, revision unchanged, so after about 15s plus request time
        // syncPendingNotice becomes true.
        var entitledSeen = false
        disposables.add(
            Observable.intervalRange(
                1L,
                POLL_TIMES,
                POLL_INTERVAL_SEC,
                POLL_INTERVAL_SEC,
                TimeUnit.SECONDS
            )
                // 单次轮询失败不中断后续轮询。
                .concatMap {
                    // concatMap runs the requests one after another in tick order; a failed
                    // request becomes an empty sample, so it neither stops the poll nor reaches
                    // the subscriber.
                    api().getSubscriptionStatus()
                        .subscribeOn(ioScheduler)
                        .toObservable()
                        .onErrorResumeNext { _: Throwable -> Observable.empty() }
                }
                .observeOn(uiScheduler)
                // 命中 Pro 立即终止轮询，避免无谓请求
                .takeUntil { env ->
                    val data = env.data
                    // takeUntil passes the matching sample downstream before completing, so the
                    // subscriber applies the entitled status and onComplete then sees entitledSeen
                    // already true.
                    env.success && data != null && isEntitled(data)
                }
                .subscribe({ resp ->
                    if (revisionAtStart != DeviceBenefitsRepository.revision) return@subscribe
                    val data = resp.data
                    if (revisionAtStart != DeviceBenefitsRepository.revision) return@subscribe
                    // Invalid envelopes are skipped and never set entitledSeen, so a run of them
                    // still ends with the notice.
                    if (!resp.success || data == null) return@subscribe
                    readSequence += 1
                    latestSubscriptionSnapshot = readSequence
                    _backendStatus.value = data
                    settleOptimisticFromStatus(data)
                    if (isEntitled(data)) {
                        entitledSeen = true
                        announceEntitlementActivated()
                        // 权益确认后补载总览。
                        loadOverview()
                    }
                }, { e -> Log.w(TAG, "status 轮询意外终止: ${e.javaClass.simpleName}") }, {
                    if (revisionAtStart == DeviceBenefitsRepository.revision && !entitledSeen) {
                        _syncPendingNotice.value = true
                    }
                })
        )
    }

    /**
     * Posts the activation event on EventBusUtils; both refresh and polling call it after they
     * apply an entitled status.
     */
    private fun announceEntitlementActivated() {
        EventBusUtils.post(AppEvent.SubscriptionEntitlementActivatedEvent)
    }

    /**
     * Each call adds its own 120s timer, and any of them firing sets the flag back to false; a
     * status read showing entitlement or a terminal state can clear it sooner.
     */
    private fun beginOptimisticPro() {
        _optimisticPaid.value = true
        disposables.add(
            Observable.timer(OPTIMISTIC_PRO_TIMEOUT_SEC, TimeUnit.SECONDS)
                .observeOn(uiScheduler)
                .subscribe { _optimisticPaid.value = false }
        )
    }

    private fun settleOptimisticFromStatus(status: SubscriptionStatusResponse) {
        val paid = isEntitled(status)
        // 已权益或处于终态时关闭乐观标记。
        val terminal = status.paidView()?.status in TERMINAL_STATUSES
        if (paid || terminal) _optimisticPaid.value = false
    }

    companion object {
        private const val TAG = "SubscriptionViewModel"
        /**
         * How long loadOffers waits for the store before writing a timeout failure.
         */
        private const val OFFERS_TIMEOUT_SEC = 8L

        /**
         * Five ticks three seconds apart, first one after three seconds, so a poll that never sees
         * entitlement gives up after about 15s plus request time.
         */
        private const val POLL_INTERVAL_SEC = 3L
        private const val POLL_TIMES = 5L
        // 乐观解锁兜底超时
        private const val OPTIMISTIC_PRO_TIMEOUT_SEC = 120L

        // 这些状态出现时关闭乐观标记。
        private val TERMINAL_STATUSES = setOf(
            "canceled",
            "paused",
            "expired",
            "refunded",
        )
    }

}
