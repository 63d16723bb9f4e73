/*
 * Shows the signed-in user's per-device coverage and loads it from DeviceBenefitsRepository on
 * resume, on reload, on repository invalidation, or through an activation call from a card button.
 * Each load captures requestId, the repository revision and the user, and accepts drops any
 * callback where one of these has since changed. render rebuilds every card from busy, failed and
 * data, and records each card in cards. A one-minute main-thread tick then re-evaluates status
 * labels against a DeviceBenefitClock anchored to server time. A resolved fixture replaces network
 * loading entirely and disables the reload and activate buttons.
 */
package com.bravavio.aiows.android.subscription.view

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.DeviceBenefit
import com.bravavio.aiows.android.common.network.bean.DeviceBenefitsResponse
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityDeviceBenefitsBinding
import com.bravavio.aiows.android.databinding.ItemDeviceBenefitBinding
import com.bravavio.aiows.android.subscription.DeviceBenefitsFixtureLoader
import com.bravavio.aiows.android.subscription.device.DeviceBenefitClock
import com.bravavio.aiows.android.subscription.device.DeviceBenefitsPolicy
import com.bravavio.aiows.android.subscription.device.DeviceBenefitsRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * List of device coverage. Its load callbacks are generation checked so
 * a slow response cannot update a newer request or a different account.
 */
class DeviceBenefitsActivity : BaseActivity() {

    private lateinit var binding: ActivityDeviceBenefitsBinding
    private val disposables = CompositeDisposable()
    private val tokens by lazy { TokenManager(applicationContext) }
    /**
     * Incremented by every load and by each invalidation, so only the newest request's callbacks
     * can pass accepts.
     */
    private var requestId = 0L
    private var busy = false
    private var failed = false
    private var data: DeviceBenefitsResponse? = null
    /**
     * Anchored to the response's serverTime and the elapsedRealtime at receipt, so status states
     * follow server time and not the device wall clock. It is null until data arrives and after a
     * user switch.
     */
    private var clock: DeviceBenefitClock? = null
    /**
     * Kept in the same order as data.items by render, so clockTick can update status text and
     * colour without inflating the cards again.
     */
    private val cards = mutableListOf<Pair<DeviceBenefit, ItemDeviceBenefitBinding>>()
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 60,000 ms. onStart posts it at once and onStop removes it, so it runs
     * only while the screen is started.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            refreshVisibleBenefitStates()
            clockHandler.postDelayed(this, 60_000)
        }
    }
    /**
     * User id whose data is currently held. A different user in load clears data and clock, so one
     * account's items are not shown while another account's request runs.
     */
    private var owner: String? = null

    /**
     * Resolved once from the "fixture" and "ui_testing" extras. When it is non-null, load returns
     * immediately and onResume skips loading.
     */
    private val fixture by lazy {
        DeviceBenefitsFixtureLoader.resolve(
            intent.getStringExtra("fixture"),
            intent.getBooleanExtra("ui_testing", false)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceBenefitsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The base paddings are captured outside the listener so each insets pass adds the bars to
        // the original value. For example, a base of 8 plus a 24 bar gives 32 on every pass
        // instead of growing to 56.
        val toolbarTop = binding.toolbar.paddingTop
        val scrollBottom = binding.contentScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = toolbarTop + bars.top)
            binding.contentScroll.updatePadding(bottom = scrollBottom + bars.bottom)
            insets
        }
        binding.backBtn.setOnClickListener { finish() }
        binding.reload.setOnClickListener { load() }

        // Returns before subscribing to invalidations, so fixture data is never replaced by
        // repository changes.
        fixture?.let {
            data = it
            clock = DeviceBenefitClock.from(it.serverTime, SystemClock.elapsedRealtime())
            render()
            return
        }

        disposables.add(
            DeviceBenefitsRepository.invalidations
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Bumping requestId makes any in-flight response fail accepts. Clearing data
                    // shows the empty state before the fresh load starts.
                    requestId += 1
                    data = null
                    clock = null
                    render()
                    load()
                }
        )
    }

    override fun onResume() {
        super.onResume()
        if (fixture == null) load()
    }

    /**
     * A non-null device id turns this into the activation request. The toast and event fire only
     * if the returned data shows that device active.
     */
    private fun load(activateAfterAuthoritativeRefresh: Int? = null) {
        if (fixture != null) return
        val session = tokens.getCurrentSession()
        val user = session?.userId
        // With no user, this clears data and shows the failure message. An in-flight callback is
        // still rejected because the session user no longer matches the captured one.
        if (user.isNullOrBlank()) {
            data = null
            failed = true
            busy = false
            render()
            return
        }
        if (owner != user) {
            data = null
            clock = null
        }
        owner = user
        // For example, if the revision moves from 3 to 4 while this request is pending, accepts
        // returns false and the result is ignored.
        val id = ++requestId
        val invalidation = DeviceBenefitsRepository.revision
        busy = true
        failed = false
        render()

        val load = activateAfterAuthoritativeRefresh?.let {
            DeviceBenefitsRepository.activate(it)
        } ?: DeviceBenefitsRepository.load()
        // Both callbacks check accepts first. A stale one returns without touching busy or failed,
        // because the newer request owns those flags.
        disposables.add(
            load.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        if (!accepts(id, invalidation, user)) return@subscribe
                        data = result
                        // Re-anchored on every accepted response, so status computation uses the
                        // latest server time.
                        clock = DeviceBenefitClock.from(result.serverTime, SystemClock.elapsedRealtime())
                        busy = false
                        render()
                        // Confirmation waits for the refreshed response rather than the button
                        // tap, so it reflects what the server reports.
                        activateAfterAuthoritativeRefresh?.let { deviceId ->
                            if (DeviceBenefitsPolicy.activeFor(result, deviceId)) {
                                ToastHelper.showMessage(
                                    this,
                                    getString(R.string.device_membership_confirmed),
                                    3000L
                                )
                                EventBusUtils.post(AppEvent.SubscriptionEntitlementActivatedEvent)
                            }
                        }
                    },
                    {
                        if (!accepts(id, invalidation, user)) return@subscribe
                        busy = false
                        failed = true
                        render()
                    }
                )
        )
    }

    /**
     * All three must still match: the request id, the repository revision and the current session
     * user.
     */
    private fun accepts(id: Long, revision: Long, user: String?): Boolean =
        id == requestId &&
            revision == DeviceBenefitsRepository.revision &&
            tokens.getCurrentSession()?.userId == user

    private fun render() {
        binding.progress.visibility = if (busy) View.VISIBLE else View.GONE
        binding.reload.isEnabled = !busy && fixture == null
        binding.paidSummary.visibility = if (data != null) View.VISIBLE else View.GONE
        // Only "free" maps to the no-plan text. Any other value, including null, goes through
        // planName, where unknown plans fall back to the free plan name. When data is null the
        // text is still set, but the view is hidden.
        binding.paidSummary.text = if (data?.paidPlan == "free") {
            getString(R.string.subscription_paid_none)
        } else {
            getString(R.string.device_membership_paid_plan, planName(data?.paidPlan))
        }
        // The message is hidden while busy, or after a successful load with at least one item and
        // no hasMore. A failure, an empty list or hasMore == true shows it.
        binding.message.visibility =
            if (busy || (!failed && !data?.items.orEmpty().isEmpty() && data?.hasMore != true)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        // failed takes precedence over hasMore, and the empty text is used when neither applies.
        binding.message.setText(
            when {
                failed -> R.string.device_membership_failed
                data?.hasMore == true -> R.string.device_membership_more
                else -> R.string.device_membership_empty
            }
        )

        // Every render discards and re-inflates all cards, so cards must be cleared with them to
        // stay in step.
        binding.items.removeAllViews()
        cards.clear()
        for (item in data?.items.orEmpty()) {
            val card = ItemDeviceBenefitBinding.inflate(layoutInflater, binding.items, false)
            card.deviceName.text = item.deviceName?.takeIf { it.isNotBlank() }
                ?: getString(R.string.device_membership_device)
            val sourceRes = when (item.source) {
                "purchase" -> R.string.device_membership_purchase
                "influencer" -> R.string.device_membership_influencer
                "admin" -> R.string.device_membership_admin
                else -> null
            }
            // An unknown source is omitted, and a date that the policy cannot parse drops out
            // because formattedDate returns null.
            card.details.text = listOfNotNull(
                sourceRes?.let { getString(it) },
                formattedDate(item.startsAt)?.let { getString(R.string.device_membership_started, it) },
                formattedDate(item.expiresAt)?.let { getString(R.string.device_membership_until, it) }
            ).joinToString("\n")
            // Hidden when all three lines are absent, which leaves the joined text blank.
            card.details.visibility = if (card.details.text.isBlank()) View.GONE else View.VISIBLE
            card.activate.visibility = if (DeviceBenefitsPolicy.mayActivate(item)) View.VISIBLE else View.GONE
            card.activate.isEnabled = !busy && fixture == null
            // A card without a deviceId does nothing when tapped.
            card.activate.setOnClickListener { item.deviceId?.let { load(it) } }
            binding.items.addView(card.root)
            cards.add(item to card)
        }
        // Fills in status labels immediately instead of waiting up to a minute for the next tick.
        refreshVisibleBenefitStates()
    }

    private fun planName(plan: String?): String = getString(
        when (plan) {
            "pro" -> R.string.subscription_plan_pro
            "max" -> R.string.subscription_plan_max
            else -> R.string.subscription_plan_free
        }
    )

    /**
     * Converts the parsed instant to the system zone, then formats it in MEDIUM style using the
     * app's effective locale.
     */
    private fun formattedDate(raw: String?): String? = DeviceBenefitsPolicy.date(raw)
        ?.atZoneSameInstant(ZoneId.systemDefault())
        ?.format(
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(AppLocaleResolver.effectiveLocale())
        )

    private fun refreshVisibleBenefitStates() {
        // Null while no clock exists, and displayState receives that null.
        val serverDate = clock?.date(SystemClock.elapsedRealtime())
        cards.forEach { (item, card) ->
            val state = DeviceBenefitsPolicy.displayState(item, serverDate)
            val label = getString(statusLabel(state))
            // Leaves the text untouched when the label has not changed, so the per-minute tick
            // does not rewrite identical text.
            if (card.status.text.toString() != label) card.status.text = label
            card.status.setTextColor(
                getColor(
                    if (state == DeviceBenefitsPolicy.DisplayState.ACTIVE) R.color.primary_color
                    else R.color.color_text_content
                )
            )
        }
    }

    private fun statusLabel(status: DeviceBenefitsPolicy.DisplayState): Int = when (status) {
        DeviceBenefitsPolicy.DisplayState.ACTIVE -> R.string.device_membership_active
        DeviceBenefitsPolicy.DisplayState.ELIGIBLE -> R.string.device_membership_eligible
        DeviceBenefitsPolicy.DisplayState.PENDING -> R.string.device_membership_pending
        DeviceBenefitsPolicy.DisplayState.EXPIRED -> R.string.device_membership_expired
        DeviceBenefitsPolicy.DisplayState.REVOKED -> R.string.device_membership_revoked
        DeviceBenefitsPolicy.DisplayState.UNBOUND -> R.string.device_membership_unbound
        DeviceBenefitsPolicy.DisplayState.UNREGISTERED -> R.string.device_membership_none
        DeviceBenefitsPolicy.DisplayState.UNAVAILABLE -> R.string.device_membership_status_unavailable
    }

    override fun onStart() {
        super.onStart()
        clockHandler.post(clockTick)
    }

    override fun onStop() {
        // The tick is removed before super.onStop, so no status refresh runs once the activity is
        // stopped.
        clockHandler.removeCallbacks(clockTick)
        super.onStop()
    }

    override fun onDestroy() {
        // Disposing all subscriptions stops load and invalidation callbacks from rendering into a
        // destroyed activity.
        disposables.clear()
        super.onDestroy()
    }
}
