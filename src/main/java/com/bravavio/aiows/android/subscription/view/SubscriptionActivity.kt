/*
 * Renders the subscription screen: the user's current plan, usage and device membership, store
 * offers for paid tiers and billing cycles, and the purchase, restore and store-management flows.
 * Data comes from SubscriptionViewModel LiveData (status, overview, device benefits, offers). When
 * a fixture resolves from the intent extras, frozen fixture data is used instead and no backend or
 * store calls are made; currentStatus and currentOverview hide which source is in use.
 * renderStatus draws the status card and decides which sections are visible; renderCatalog turns
 * an offer result into catalogOffers; renderPlanCards redraws cycle controls, cards and the
 * currency notice from catalogOffers plus userTier and userCycle. Purchase and restore share the
 * purchaseInFlight flag and both end in onPurchaseOutcome, and updateActionButtons runs at the end
 * of most renders so the buttons follow the latest status and catalog.
 */
package com.bravavio.aiows.android.subscription.view

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.SessionExpiryUiRuntime
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.SubscriptionOverviewBonus
import com.bravavio.aiows.android.common.network.bean.SubscriptionOverviewResponse
import com.bravavio.aiows.android.common.network.bean.SubscriptionStatusResponse
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.common.telemetry.PurchaseFlow
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import com.bravavio.aiows.android.common.utils.PrivacyPolicy
import com.bravavio.aiows.android.common.utils.TermsOfService
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivitySubscriptionBinding
import com.bravavio.aiows.android.databinding.ItemSubscriptionBenefitRowBinding
import com.bravavio.aiows.android.databinding.ViewSubscriptionPlanCardBinding
import com.bravavio.aiows.android.subscription.CatalogState
import com.bravavio.aiows.android.subscription.PlanBenefitKind
import com.bravavio.aiows.android.subscription.PlanSelection
import com.bravavio.aiows.android.subscription.PurchaseOutcome
import com.bravavio.aiows.android.subscription.QuotaDisplay
import com.bravavio.aiows.android.subscription.QuotaUpsellPolicy
import com.bravavio.aiows.android.subscription.SubscriptionCatalogPolicy
import com.bravavio.aiows.android.subscription.SubscriptionChangePolicy
import com.bravavio.aiows.android.subscription.SubscriptionCurrencyDisclosure
import com.bravavio.aiows.android.subscription.SubscriptionFallbackCatalog
import com.bravavio.aiows.android.subscription.SubscriptionFixtureLoader
import com.bravavio.aiows.android.subscription.SubscriptionOffer
import com.bravavio.aiows.android.subscription.SubscriptionOfferCache
import com.bravavio.aiows.android.subscription.SubscriptionOfferErrorPolicy
import com.bravavio.aiows.android.subscription.SubscriptionOfferPolicy
import com.bravavio.aiows.android.subscription.SubscriptionPlanBenefitPolicy
import com.bravavio.aiows.android.subscription.SubscriptionPlanTier
import com.bravavio.aiows.android.subscription.SubscriptionPlatform
import com.bravavio.aiows.android.subscription.SubscriptionPlatformProvider
import com.bravavio.aiows.android.subscription.SubscriptionQuotaPresentation
import com.bravavio.aiows.android.subscription.SubscriptionSavingsPolicy
import com.bravavio.aiows.android.subscription.SubscriptionSectionVisibilityPolicy
import com.bravavio.aiows.android.subscription.SubscriptionUiMapper
import com.bravavio.aiows.android.subscription.SubscriptionUpgradeContact
import com.bravavio.aiows.android.subscription.bean.SubscriptionDisplay
import com.bravavio.aiows.android.subscription.bean.SubscriptionUiModel
import com.bravavio.aiows.android.subscription.viewmodel.SubscriptionViewModel
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Reads the optional "fixture" and "ui_testing" extras. Without a resolved fixture it needs a
 * refreshable session; if there is none, the activity asks for reauthentication and finishes
 * before any layout is inflated.
 */
class SubscriptionActivity : BaseActivity() {

    /**
     * Assigned in onCreate before anything renders. It stays unassigned when onCreate finishes
     * early for a missing session, so code that runs on that path must not touch it.
     */
    private lateinit var binding: ActivitySubscriptionBinding
    /**
     * Obtained through ViewModelProvider, so the same instance and its LiveData values survive
     * configuration changes of this activity.
     */
    private lateinit var viewModel: SubscriptionViewModel

    /**
     * Built lazily from the application context, so it is only created when currentHeraUserId
     * first runs.
     */
    private val tokenManager: TokenManager by lazy { TokenManager(applicationContext) }

    /** 当前目录是否为回退参考目录：决定能否发起购买与按钮文案 */
    private var isReferenceCatalog = false

    /**
     * 当前呈现的套餐目录。
     */
    private var catalogOffers: List<SubscriptionOffer> = emptyList()

    /**
     * Captured once at construction. Its isAvailable flag decides between the full paywall and the
     * usage-only page, and it carries all store calls (purchase, restore, store country, active
     * ids).
     */
    private val platform: SubscriptionPlatform = SubscriptionPlatformProvider.platform

    /** 用户在页面上选中的档位与周期；为 null 时按当前付费态推断。 */
    private var userTier: SubscriptionPlanTier? = null
    /**
     * Holds "MONTHLY" or "ANNUAL", and only after selectCycle has confirmed that the catalog
     * offers that cycle.
     */
    private var userCycle: String? = null

    // 客户端防抖：发出购买请求后置 true，直至收到结果回调。
    private var purchaseInFlight = false

    /**
     * Last bottom system-bar inset seen by the insets listener. It is kept so
     * applyScrollBottomInset can reapply it when the bottom actions' visibility changes outside
     * that listener.
     */
    private var navigationBarInset = 0
    /**
     * Scroll padding read before any inset is applied, used as the fixed base so repeated inset
     * passes do not add up.
     */
    private var scrollOriginalBottom = 0

    // 参考目录的提示原因，决定按钮文案与重试
    private var referenceNotice: SubscriptionOfferErrorPolicy.Message? = null

    // 商店侧仍有效的订阅产品 id，用于推断当前 Play 产品
    private var activeStoreSubscriptionIds: Set<String>? = null

    /**
     * Resolved once from the intent. A non-null value switches the screen to frozen data: session
     * check, backend loads, store probes, cache writes, purchase and restore are all skipped or
     * blocked wherever the code tests fixture.
     */
    private val fixture by lazy {
        SubscriptionFixtureLoader.resolve(
            intent?.getStringExtra(EXTRA_FIXTURE),
            intent?.getBooleanExtra(EXTRA_UI_TESTING, false) == true
        )
    }

    /**
     * The order matters: session gate, inflate, optional large-font relayout, view model, insets,
     * telemetry, listeners and observers, then the first data load or fixture render.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fixture runs skip the session gate. Returning right after finish() keeps the rest of
        // onCreate, including the loads, from running for a signed-out user.
        if (fixture == null && HybridAuthManager.getInstance(this).refreshableSession == null) {
            SessionExpiryUiRuntime.requestReauthentication(this)
            finish()
            return
        }

        binding = ActivitySubscriptionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 大字体下把底部按钮区从固定底栏移进内容列随滚动
        if (resources.configuration.fontScale >= 1.3f) {
            binding.main.removeView(binding.bottomActions)
            binding.subscriptionContent.addView(binding.bottomActions, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            // The scroll view was constrained above bottomActions, which is no longer a sibling.
            // Its bottom is re-anchored to the parent, and the params are reassigned so the change
            // takes effect.
            val scrollParams = binding.subscriptionScroll.layoutParams as ConstraintLayout.LayoutParams
            scrollParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            scrollParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            binding.subscriptionScroll.layoutParams = scrollParams
        }

        viewModel = ViewModelProvider(this)[SubscriptionViewModel::class.java]

        // Base paddings are captured once so every inset pass computes base plus inset. For
        // example, 8 + 24 gives 32 on each pass, instead of growing to 56 on the second.
        val originalToolbarTop = binding.toolbar.paddingTop
        val actionButtonBottom = binding.bottomActions.paddingBottom
        scrollOriginalBottom = binding.subscriptionScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = originalToolbarTop + systemBars.top)
            binding.bottomActions.updatePadding(bottom = actionButtonBottom + systemBars.bottom)
            // The bottom inset is stored before applyScrollBottomInset runs, because that method
            // reads it.
            navigationBarInset = systemBars.bottom
            applyScrollBottomInset()
            // Insets are returned unconsumed so child views can still react to them.
            insets
        }

        // 页面打开埋点
        TelemetryReporter.track(
            "paywall_viewed",
            mapOf("trigger_source" to PurchaseFlow.trigger()),
            PurchaseFlow.currentOrStart("manual")
        )

        // Listeners and observers are attached before the fixture branch, so the fixture render
        // and later LiveData emissions use the same callbacks.
        initViews()
        observeViewModel()

        // The fixture path renders the plan and frozen offers (or the usage-only page when the
        // store is unavailable), then returns so loadOffers is never called.
        fixture?.let { frozen ->
            Log.w(TAG, "视觉夹具已生效，本页不访问后端与商店")
            renderPlan()
            if (platform.isAvailable) {
                renderCatalog(frozen.offers)
            } else {
                renderUsageOnly()
            }
            return
        }

        // The catalog is requested only where a store exists. Otherwise the screen becomes the
        // usage-only page and no offers section is shown.
        if (platform.isAvailable) {
            viewModel.loadOffers()
        } else {
            renderUsageOnly()
        }
    }

    /**
     * Runs on every return to the foreground, including the first after onCreate. Status, usage
     * overview and device benefits are refetched together so the cards never mix fresh and old
     * data sources for long.
     */
    override fun onResume() {
        super.onResume()
        // Fixture runs keep their frozen data and make no network or store calls.
        if (fixture != null) return
        // 每次回到前台都重询后端
        viewModel.loadStatus()
        viewModel.loadOverview()
        viewModel.loadDeviceBenefitsOverview()
        // 商店主体订阅探测一并刷新
        if (platform.isAvailable) {
            // The active store subscription ids feed currentPlayProductId, which in turn drives
            // the cycle, the purchase action and the switch product.
            loadActiveStoreSubscriptions()
        }
    }

    /**
     * Wires each control to its handler once. Handlers read current state when tapped rather than
     * capturing it here.
     */
    private fun initViews() {
        binding.backBtn.setOnClickListener { finish() }
        binding.btnUpgradeConsult.setOnClickListener { contactUpgradeSupport() }

        // The raw strings "MONTHLY" and "ANNUAL" must match what SubscriptionOfferPolicy.cycleOf
        // returns, or selectCycle ignores the tap.
        binding.cycleMonthly.setOnClickListener { selectCycle("MONTHLY") }
        binding.cycleAnnual.setOnClickListener { selectCycle("ANNUAL") }

        // Passes the plan benefits from the current status, which may be null before the status
        // loads.
        binding.compareLink.setOnClickListener {
            SubscriptionCompareSheet.show(this, currentStatus()?.planBenefits)
        }

        binding.planCardPro.root.setOnClickListener { selectTier(SubscriptionPlanTier.PRO) }
        binding.planCardMax.root.setOnClickListener { selectTier(SubscriptionPlanTier.MAX) }

        // The tap uses the same priority as the button label in updateActionButtons: manage at the
        // other store first, then a pending retry, then purchase. With an App Store subscription,
        // a tap therefore never starts a Play purchase.
        binding.btnSubscribe.setOnClickListener {
            if (crossStoreManageTarget() != null) {
                openManageSubscription()
                return@setOnClickListener
            }
            val retry = mainButtonRetry()
            if (retry != null) {
                retry()
                return@setOnClickListener
            }
            startPurchase()
        }

        binding.btnRestore.setOnClickListener {
            // Ignored while a purchase or restore is pending, and in fixture mode.
            if (purchaseInFlight || fixture != null) return@setOnClickListener
            // The flag is set before the store call so a double tap cannot start a second restore.
            // onPurchaseOutcome clears it when the callback arrives.
            purchaseInFlight = true
            updateActionButtons()
            // The user id may be null when reading the session threw; it is passed to the platform
            // as is.
            platform.restorePurchases(currentHeraUserId()) { onPurchaseOutcome(it, isRestore = true) }
        }

        binding.btnManage.setOnClickListener { openManageSubscription() }
        binding.retrySubscriptionStatus.setOnClickListener { reloadSubscriptionStatus() }
        // The card only looks tappable in usage-only mode (see renderUsageOnly), but the listener
        // is attached in every mode.
        binding.currentPlanCard.setOnClickListener { showUsageSheet() }
    }

    /**
     * Each observer re-renders from the activity's accessors rather than from the emitted value. A
     * change in any one source therefore redraws everything that depends on the combined state.
     */
    private fun observeViewModel() {
        // 套餐态变化统一联动两张卡片
        viewModel.backendStatus.observe(this) { renderPlan() }
        viewModel.statusLoading.observe(this) { renderStatus() }
        viewModel.statusFailed.observe(this) { renderStatus() }
        // The optimistic paid flag also changes the default selection and the purchase action, so
        // it redraws the cards too.
        viewModel.optimisticPaid.observe(this) { renderPlan() }
        viewModel.overviewLoading.observe(this) { renderStatus() }
        viewModel.overviewFailed.observe(this) { renderStatus() }
        viewModel.overview.observe(this) {
            // The reset time is handed to QuotaResetDate before rendering, so the render that
            // follows sees the same overview.
            QuotaResetDate.remember(this, it?.usage?.resetAt)
            renderStatus()
        }
        viewModel.deviceBenefits.observe(this) { renderStatus() }
        viewModel.deviceBenefitsFailed.observe(this) { renderStatus() }
        viewModel.offers.observe(this) { result -> renderCatalog(result) }
        // The pending notice is consumed right after the toast, so a later emission or a
        // re-observation does not show it again.
        viewModel.syncPendingNotice.observe(this) { pending ->
            if (pending == true) {
                ToastHelper.showMessage(this, getString(R.string.subscription_sync_pending), 3000L)
                viewModel.consumeSyncPendingNotice()
            }
        }
    }

    /** 套餐态或目录变化时联动两张卡片。 */
    private fun renderPlan() {
        // renderStatus runs first; renderPlanCards then recomputes the selection and ends with
        // updateActionButtons, which it also reaches on its own.
        renderStatus()
        renderPlanCards()
    }

    // region 套餐状态卡片

    private fun renderStatus() {
        // native maps every status, including device membership, while currentPaidUiModel only
        // reflects a paid subscription. The status line and the paid card therefore use different
        // models.
        val native = currentUiModel()
        val optimisticPaid = viewModel.optimisticPaid.value == true
        val statusRefreshing = viewModel.statusLoading.value == true ||
            viewModel.overviewLoading.value == true
        // A fixture value overrides the view model flag only when it is non-null; otherwise the
        // live flag applies.
        val statusFailed = fixture?.usageStale ?: (viewModel.overviewFailed.value == true)
        val deviceUnknown = fixture?.deviceBenefitsFailed ?: (viewModel.deviceBenefitsFailed.value == true)
        // True only when there is no status at all, the status load failed, and no purchase is
        // pending confirmation.
        val sourceMissing = currentStatus() == null && viewModel.statusFailed.value == true && !optimisticPaid
        val unknownPaidSource = currentStatus()?.let(SubscriptionSectionVisibilityPolicy::paidSourceUnknown) == true
        // Outside fixture mode the notice also appears whenever the status has no paid view, so a
        // user whose paid state is unknown always sees a line to retry from.
        binding.subscriptionStatusNoticeContainer.isVisible = deviceUnknown ||
            unknownPaidSource ||
            statusFailed ||
            (fixture == null && (currentStatus()?.paidView() == null || viewModel.statusFailed.value == true))
        // The first matching branch wins. For example, with status failed and device benefits
        // unknown, the text is "refresh failed", and during any refresh it reads "checking"
        // regardless of failures.
        binding.subscriptionStatusNotice.text = getString(
            when {
                statusRefreshing -> R.string.subscription_status_checking
                unknownPaidSource -> R.string.subscription_status_refresh_failed
                viewModel.statusFailed.value == true -> R.string.subscription_status_refresh_failed
                deviceUnknown -> R.string.device_membership_failed
                // If no usage has ever loaded, the text asks for a retry; if older usage is still
                // shown, it only says that the refresh failed.
                statusFailed -> if (currentOverview()?.usage == null) {
                    R.string.subscription_usage_error_retry
                } else {
                    R.string.subscription_usage_refresh_failed
                }
                else -> R.string.subscription_status_refresh_failed
            }
        )
        // Retry is disabled while any status or overview load is running, which avoids stacked
        // parallel reloads.
        binding.retrySubscriptionStatus.isEnabled = !statusRefreshing

        // A status that has not loaded yet (and has not failed) still shows a plan name, Basic or
        // optimistic Pro. A loaded status that has neither a paid view nor device membership shows
        // the "unavailable" text instead.
        binding.tvSubPlanBadge.text = if (sourceMissing) {
            getString(R.string.subscription_membership_unavailable)
        } else if (currentStatus() == null || currentStatus()?.paidView() != null || native.display == SubscriptionDisplay.DEVICE_MEMBERSHIP) {
            getString(R.string.subscription_current_plan_prefix, currentPlanName(native, optimisticPaid))
        } else {
            getString(R.string.subscription_membership_unavailable)
        }
        binding.tvSubBillingCycle.isVisible = !sourceMissing
        binding.tvSubBillingCycle.text = billingCycleText()
        // The listener is reattached on every render. In fixture mode it forwards the ui-testing
        // flag and the fixture's device-benefits fixture name, so the next screen also runs
        // frozen.
        binding.deviceMembershipLink.setOnClickListener {
            startActivity(Intent(this, DeviceBenefitsActivity::class.java).apply {
                fixture?.let {
                    putExtra(EXTRA_UI_TESTING, true)
                    putExtra(EXTRA_FIXTURE, it.deviceBenefitsFixtureName)
                }
            })
        }

        val paid = currentPaidUiModel()
        // Visibility rules for the paid card and the device-membership link come from
        // SubscriptionSectionVisibilityPolicy. Fixture values override the live device-benefit
        // data and failure flag.
        binding.paidSubscriptionCard.isVisible = SubscriptionSectionVisibilityPolicy.paid(currentStatus(), optimisticPaid)
        binding.deviceMembershipLink.isVisible = SubscriptionSectionVisibilityPolicy.gift(
            currentStatus(),
            fixture?.deviceBenefits ?: viewModel.deviceBenefits.value,
            fixture?.deviceBenefitsFailed ?: (viewModel.deviceBenefitsFailed.value == true)
        )
        // A purchase awaiting backend confirmation reads "syncing" until the status reports it as
        // paid. Otherwise the text is the plan name and status text of the paid model only.
        binding.paidSubscriptionSummary.text = when {
            optimisticPaid && !paid.isPaid -> getString(R.string.subscription_status_syncing_short)
            unknownPaidSource -> getString(R.string.subscription_status_refresh_failed)
            !paid.isPaid -> getString(R.string.subscription_paid_none)
            else -> getString(
                R.string.device_membership_paid_summary,
                currentPlanName(paid, optimistic = false),
                statusText(paid, optimistic = false)
            )
        }
        binding.tvSubStatusDesc.isVisible = !sourceMissing
        binding.tvSubStatusDesc.text = currentPlanSummary(native, optimisticPaid)

        // 当期转录用量：概览就绪才露出
        val overview = currentOverview()
        binding.currentTranscriptionMeter.root.isVisible = overview != null
        if (overview != null) {
            SubscriptionUsageSheet.bindUsageRow(
                binding.currentTranscriptionMeter,
                this,
                PlanBenefitKind.TRANSCRIPTION_MINUTES,
                SubscriptionQuotaPresentation.of(overview.usage?.transcription),
                false
            )
        }

        // 跨商店（如 Apple）的有效订阅：隐藏本地报价与购买，按钮改为到该商店管理
        if (!platform.isAvailable) {
            binding.upgradeConsultCard.isVisible = crossStoreManageTarget() == null &&
                QuotaUpsellPolicy.action(false, currentStatus()) == QuotaUpsellPolicy.Action.CONSULT
        }
        // An active App Store subscription hides the local offers, subscribe and restore, leaving
        // only manage, which is labelled with the store name.
        binding.offersSection.isVisible = platform.isAvailable && crossStoreManageTarget() == null
        binding.btnSubscribe.isVisible = platform.isAvailable && crossStoreManageTarget() == null
        binding.btnRestore.isVisible = platform.isAvailable && crossStoreManageTarget() == null
        binding.bottomActions.isVisible = platform.isAvailable
        binding.btnManage.isVisible = platform.isAvailable || crossStoreManageTarget() != null
        binding.btnManage.text = crossStoreManageTarget()?.let {
            getString(R.string.subscription_manage_at_store, it)
        } ?: getString(R.string.subscription_manage)

        // bottomActions visibility may have just changed, so the scroll padding is recomputed
        // before the buttons are refreshed.
        applyScrollBottomInset()
        updateActionButtons()
    }

    /**
     * A paid model whose tier is not a paid tier gets a generic "other paid" name. An unpaid model
     * is named Pro while a purchase is being confirmed, otherwise Basic.
     */
    private fun currentPlanName(model: SubscriptionUiModel, optimistic: Boolean): String {
        if (model.isPaid && !model.tier.isPaid) {
            return getString(R.string.subscription_plan_other_paid)
        }
        val tier = when {
            model.isPaid -> model.tier
            optimistic -> SubscriptionPlanTier.PRO
            else -> SubscriptionPlanTier.BASIC
        }
        return SubscriptionBenefitCopy.planName(this, tier)
    }

    /**
     * Attention states (grace, canceled, paused, device membership) and unconfirmed purchases show
     * only the status text. Other states prefer the usage summary and fall back to the status text
     * when it is null.
     */
    private fun currentPlanSummary(model: SubscriptionUiModel, optimistic: Boolean): String {
        val status = statusText(model, optimistic)
        return if (model.display in ATTENTION_DISPLAYS || optimistic && !model.isPaid) {
            status
        } else {
            usageSummary() ?: status
        }
    }

    /** 限额用量的概要：重置日与赠送分钟，均无则为 null。 */
    private fun usageSummary(): String? {
        val usage = currentOverview()?.usage ?: return null
        val quota = SubscriptionQuotaPresentation.of(usage.transcription)
        if (quota !is QuotaDisplay.Limited) return null
        val reset = formatResetDate(usage.resetAt)
        return listOfNotNull(
            reset?.let { getString(R.string.subscription_reset_on, it) },
            bonusSummary(usage.bonus).takeIf { quota.breakdown == null }
        ).joinToString("\n").takeIf { it.isNotBlank() }
    }

    /**
     * Needs positive bonus minutes and a formattable expiry; zero minutes or an unparseable expiry
     * hides the bonus line. Once minutes is non-null, bonus is known to be non-null, which allows
     * reading bonus.validUntil directly.
     */
    private fun bonusSummary(bonus: SubscriptionOverviewBonus?): String? {
        val minutes = bonus?.transcriptionMinutes?.takeIf { it > 0 } ?: return null
        val expiry = formatResetDate(bonus.validUntil) ?: return null
        return getString(R.string.subscription_summary_bonus_minutes, formatCount(minutes), expiry)
    }

    /**
     * Opens the usage sheet with the overview, a description line, the reset line (or the
     * "unavailable" text when no date formats) and the stale flag. The sheet's refresh callback
     * reloads the overview only outside fixture mode.
     */
    private fun showUsageSheet() {
        SubscriptionUsageSheet.show(
            this,
            currentOverview(),
            usageSheetDescription(),
            formatResetDate(currentOverview()?.usage?.resetAt)
                ?.let { getString(R.string.subscription_reset_on, it) }
                ?: getString(R.string.subscription_reset_unavailable),
            fixture?.usageStale ?: (viewModel.overviewFailed.value == true)
        ) {
            if (fixture == null) viewModel.loadOverview()
        }
    }

    /**
     * Uses the same name and status helpers as the status card, so the sheet header and the card
     * always agree.
     */
    private fun usageSheetDescription(): String {
        val model = currentUiModel()
        val optimisticPaid = viewModel.optimisticPaid.value == true
        return "${currentPlanName(model, optimisticPaid)} · ${statusText(model, optimisticPaid)}"
    }

    /**
     * An unconfirmed purchase reads "syncing". Otherwise the when covers every SubscriptionDisplay
     * value without an else, so adding a display value will not compile until a branch is written
     * here.
     */
    private fun statusText(model: SubscriptionUiModel, optimistic: Boolean): String {
        if (optimistic && !model.isPaid) return getString(R.string.subscription_status_syncing_short)
        return when (model.display) {
            // A missing membership end date renders as an empty string inside the text rather than
            // switching to a no-date variant.
            SubscriptionDisplay.DEVICE_MEMBERSHIP -> getString(
                R.string.device_membership_until,
                formatLocalDate(model.periodEndLocalDate).orEmpty()
            )
            SubscriptionDisplay.FREE -> getString(R.string.subscription_status_basic)
            SubscriptionDisplay.PAID_ACTIVE -> {
                // A null or missing end date uses the no-date text; a date that fails to parse is
                // shown raw, because formatLocalDate falls back to its input.
                val date = formatLocalDate(model.periodEndLocalDate)
                if (date != null) {
                    getString(R.string.subscription_status_active, date)
                } else {
                    getString(R.string.subscription_status_active_no_date)
                }
            }
            SubscriptionDisplay.PAID_IN_GRACE -> getString(R.string.subscription_status_in_grace)
            SubscriptionDisplay.PAID_CANCELED -> {
                val date = formatLocalDate(model.periodEndLocalDate)
                if (date != null) {
                    getString(R.string.subscription_status_canceled, date)
                } else {
                    getString(R.string.subscription_status_canceled_no_date)
                }
            }
            SubscriptionDisplay.PAUSED -> getString(R.string.subscription_status_paused)
        }
    }

    /**
     * Device membership wins over the paid cycle. Unpaid users see "free", and an unrecognized
     * cycle falls to the "unavailable" text.
     */
    private fun billingCycleText(): String {
        if (currentUiModel().display == SubscriptionDisplay.DEVICE_MEMBERSHIP) {
            return getString(R.string.device_membership_title)
        }
        if (!currentPaidUiModel().isPaid) return getString(R.string.subscription_plan_free)
        return when (currentBillingCycle()) {
            "MONTHLY" -> getString(R.string.subscription_current_monthly)
            "ANNUAL" -> getString(R.string.subscription_current_annual)
            else -> getString(R.string.subscription_billing_cycle_unavailable)
        }
    }

    // endregion

    // region 本地套餐目录

    private fun renderCatalog(result: Result<List<SubscriptionOffer>>?) {
        // 目录替换或重试都会使旧币种详情失效，先关闭已打开的详情
        currencyDialog?.dismiss()
        // The reference is dropped after dismissal so that onStop and onDestroy do not act on a
        // sheet for a catalog that no longer applies.
        currencyDialog = null

        // 记录商店目录中认不出档位/周期的条目
        result?.getOrNull()?.let(::warnAboutDroppedOffers)
        // Loading shows a placeholder with no retry. Purchasable clears referenceNotice and caches
        // the offers. Reference keeps the notice, which drives the button text and
        // mainButtonRetry, and shows the fallback catalog as display only.
        when (val state = SubscriptionCatalogPolicy.resolve(result)) {
            CatalogState.Loading -> showCatalogUnavailable(R.string.subscription_offers_loading, retry = false)
            is CatalogState.Purchasable -> {
                referenceNotice = null
                // 可售目录才写缓存
                if (fixture == null) SubscriptionOfferCache.save(this, state.offers)
                applyCatalog(state.offers, isReference = false, noticeRes = null, retry = false)
            }
            is CatalogState.Reference -> {
                referenceNotice = state.notice
                // The fallback catalog is rendered with isReference set, which blocks
                // startPurchase and disables restore.
                val degraded = degradedOffers(state.notice)
                applyCatalog(
                    degraded.offers,
                    isReference = true,
                    noticeRes = noticeRes(state.notice),
                    retry = state.retry,
                    showReferencePriceNote = degraded.hasCachedPrice
                )
            }
        }
    }

    /**
     * Builds the fallback catalog with the localized "price unavailable" text as the price and the
     * app locale. hasCachedPrice is false here, so the reference-price note stays hidden.
     */
    private fun degradedOffers(notice: SubscriptionOfferErrorPolicy.Message): DegradedOffers {
        // 无可售目录时以代码兜底目录呈现，价格显示为不可得占位
        val resolved = SubscriptionFallbackCatalog.resolve(
            null,
            getString(R.string.parity_price_unavailable),
            currentLocale()
        )
        return DegradedOffers(resolved.offers, hasCachedPrice = false)
    }

    /**
     * 记录目录中认不出档位/周期、不会在页面呈现的条目。
     */
    private fun warnAboutDroppedOffers(raw: List<SubscriptionOffer>) {
        // Comparison is by offer id. An unsupported raw entry that shares an id with a supported
        // one is therefore not logged.
        val kept = SubscriptionOfferPolicy.supportedOffers(raw).mapTo(mutableSetOf()) { it.id }
        raw
            .filter { it.id !in kept }
            .forEach { offer ->
                Log.w(TAG, "商店档位认不出档位/周期，已从页面丢弃: productId=${offer.productId} packageType=${offer.packageType}")
            }
    }

    /**
     * NETWORK_RETRY and GENERIC_RETRY share one text. The when has no else, so new message values
     * must be mapped here.
     */
    private fun noticeRes(message: SubscriptionOfferErrorPolicy.Message) = when (message) {
        SubscriptionOfferErrorPolicy.Message.REGION_UNSUPPORTED -> R.string.subscription_offers_region_unsupported
        SubscriptionOfferErrorPolicy.Message.NETWORK_RETRY,
        SubscriptionOfferErrorPolicy.Message.GENERIC_RETRY -> R.string.subscription_offers_error_retry
        SubscriptionOfferErrorPolicy.Message.CATALOG_EMPTY -> R.string.subscription_offers_empty
    }

    /**
     * showReferencePriceNote defaults to isReference; renderCatalog overrides it with the
     * cached-price flag for the fallback catalog.
     */
    private fun applyCatalog(
        offers: List<SubscriptionOffer>,
        isReference: Boolean,
        noticeRes: Int?,
        retry: Boolean,
        showReferencePriceNote: Boolean = isReference
    ) {
        // An empty list falls back to the unavailable state, using the notice text if one was
        // given and the "empty" text otherwise.
        if (offers.isEmpty()) {
            showCatalogUnavailable(noticeRes ?: R.string.subscription_offers_empty, retry)
            return
        }
        // catalogOffers and isReferenceCatalog are assigned before renderPlanCards, because the
        // selection, cards and buttons all read them.
        catalogOffers = offers
        isReferenceCatalog = isReference
        binding.tvPriceReferenceNote.isVisible = showReferencePriceNote
        binding.tvOffersState.isVisible = noticeRes != null
        noticeRes?.let { binding.tvOffersState.setText(it) }
        // The retry handler is set only when the state can be retried; passing null removes any
        // handler left from an earlier state.
        binding.tvOffersState.setOnClickListener(if (retry) View.OnClickListener { viewModel.loadOffers() } else null)
        renderPlanCards()
    }

    /**
     * Clearing the catalog makes currentSelection null, so updateActionButtons disables purchase.
     * Resetting isReferenceCatalog lets restore become enabled again.
     */
    private fun showCatalogUnavailable(textRes: Int, retry: Boolean) {
        catalogOffers = emptyList()
        isReferenceCatalog = false
        binding.planCardPro.root.isVisible = false
        binding.planCardMax.root.isVisible = false
        binding.cycleGroup.isVisible = false
        binding.tvPriceReferenceNote.isVisible = false
        binding.currencyNotice.isVisible = false
        binding.tvOffersState.isVisible = true
        binding.tvOffersState.setText(textRes)
        binding.tvOffersState.setOnClickListener(
            if (retry) View.OnClickListener { viewModel.loadOffers() } else null
        )
        updateActionButtons()
    }

    // endregion

    // region 档位与周期选择

    private fun currentSelection(): PlanSelection? = SubscriptionOfferPolicy.preferredSelection(
        catalogOffers,
        userTier ?: currentPaidUiModel().tier.takeIf { it.isPaid },
        userCycle ?: currentBillingCycle().takeIf { currentPaidUiModel().isPaid }
    )

    /**
     * currentSelection prefers the user's explicit tier and cycle. Otherwise it uses the current
     * paid tier and billing cycle, but only while the paid model is paid, and
     * SubscriptionOfferPolicy reconciles that with what the catalog offers.
     */
    private fun selectedOffer(): SubscriptionOffer? {
        val selection = currentSelection() ?: return null
        return SubscriptionOfferPolicy.offerFor(catalogOffers, selection)
    }

    /**
     * A tier with no offer in the catalog is ignored, so userTier never names a tier that cannot
     * be shown.
     */
    private fun selectTier(tier: SubscriptionPlanTier) {
        val offers = catalogOffers
        if (offers.isEmpty()) return
        if (offers.any { SubscriptionOfferPolicy.tierOf(it) == tier }) {
            userTier = tier
            renderPlanCards()
        }
    }

    /**
     * As with tiers, a cycle missing from the catalog is ignored and the current selection is
     * kept.
     */
    private fun selectCycle(cycle: String) {
        val offers = catalogOffers
        if (offers.isEmpty()) return
        if (offers.any { SubscriptionOfferPolicy.cycleOf(it) == cycle }) {
            userCycle = cycle
            renderPlanCards()
        }
    }

    /**
     * The toggle appears only when more than one cycle exists. A null selection counts as not
     * annual, so monthly is then styled as selected.
     */
    private fun renderCycleControls() {
        val cycles = SubscriptionOfferPolicy.availableCycles(catalogOffers)
        binding.cycleGroup.isVisible = cycles.size > 1
        binding.cycleMonthly.isVisible = "MONTHLY" in cycles
        binding.cycleAnnual.isVisible = "ANNUAL" in cycles

        val selected = currentSelection()?.cycle
        val annual = selected == "ANNUAL"
        binding.cycleMonthly.setBackgroundResource(
            if (annual) R.drawable.bg_subscription_cycle_unselected else R.drawable.bg_subscription_cycle_selected
        )
        binding.cycleAnnual.setBackgroundResource(
            if (annual) R.drawable.bg_subscription_cycle_selected else R.drawable.bg_subscription_cycle_unselected
        )
        // The monthly control itself is colored, while on the annual side it is the inner label
        // that is colored, next to the savings badge.
        binding.cycleMonthly.setTextColor(Color.parseColor(if (annual) CYCLE_IDLE_TEXT else CYCLE_ACTIVE_TEXT))
        binding.tvCycleAnnualLabel.setTextColor(Color.parseColor(if (annual) CYCLE_ACTIVE_TEXT else CYCLE_IDLE_TEXT))
        renderAnnualSavingBadge(selected == "ANNUAL")
    }

    // 取各付费档中最大的年付折扣展示
    private fun renderAnnualSavingBadge(isAnnual: Boolean) {
        // Savings are computed for every paid tier, and the policy picks the best percentage,
        // which may come from a tier other than the selected one.
        val bestPercent = SubscriptionSavingsPolicy.bestPercentOff(
            SubscriptionOfferPolicy.paidTiers.map { tier ->
                annualSavingsOf(tier)
            }
        )

        binding.tvCycleAnnualSaving.isVisible = bestPercent != null
        if (bestPercent == null) return
        binding.tvCycleAnnualSaving.text = getString(R.string.subscription_annual_best_saving, bestPercent)
        // A resource id of 0 clears the badge background while monthly is selected, leaving only
        // colored text.
        binding.tvCycleAnnualSaving.setBackgroundResource(if (isAnnual) R.drawable.bg_subscription_save_badge else 0)
        binding.tvCycleAnnualSaving.setTextColor(Color.parseColor(if (isAnnual) "#FFE56D18" else "#FF6D7585"))
    }

    /**
     * Either offer may be null when a tier lacks that cycle. annualSavings receives both and may
     * return null, in which case no saving is shown.
     */
    private fun annualSavingsOf(tier: SubscriptionPlanTier): SubscriptionSavingsPolicy.AnnualSavings? {
        val monthlyOffer = SubscriptionOfferPolicy.offerFor(
            catalogOffers,
            PlanSelection(tier, "MONTHLY")
        )
        val annualOffer = SubscriptionOfferPolicy.offerFor(
            catalogOffers,
            PlanSelection(tier, "ANNUAL")
        )
        return SubscriptionSavingsPolicy.annualSavings(monthlyOffer, annualOffer)
    }

    /**
     * Cycle controls come first because they may change which cycle is styled. The cards and
     * currency notice follow, and the buttons are last so they see the final selection.
     */
    private fun renderPlanCards() {
        renderCycleControls()
        val selection = currentSelection()
        renderPlanCard(binding.planCardPro, SubscriptionPlanTier.PRO, selection)
        renderPlanCard(binding.planCardMax, SubscriptionPlanTier.MAX, selection)
        renderCurrencyNotice()
        updateActionButtons()
    }

    /**
     * Kept so the currency sheet can be dismissed when the catalog is replaced, and in onStop and
     * onDestroy.
     */
    private var currencyDialog: BottomSheetDialog? = null

    // 只取当前选中档位与周期对应条目的价格来源。
    private fun currencyInfo(): SubscriptionCurrencyDisclosure.Info? {
        // Only the first offer matching both the selected tier and cycle is disclosed;
        // isReferenceCatalog is passed along so the disclosure reflects fallback pricing.
        val selection = currentSelection() ?: return null
        val offer = catalogOffers.firstOrNull {
            SubscriptionOfferPolicy.tierOf(it) == selection.tier && SubscriptionOfferPolicy.cycleOf(it) == selection.cycle
        }
        return SubscriptionCurrencyDisclosure.resolve(offer, isReferenceCatalog)
    }

    /**
     * The ⓘ suffix marks the label as tappable. The title and explanation depend on the price
     * source reported by the disclosure info.
     */
    private fun renderCurrencyNotice() {
        val info = currencyInfo()
        binding.currencyNotice.isVisible = info != null
        if (info == null) return
        binding.currencyInfo.text = "${getString(SubscriptionCurrencyCopy.title(info.source), info.label(currentLocale()))} ⓘ"
        binding.currencyExplanation.setText(SubscriptionCurrencyCopy.explanation(info.source))
        // The user id is read on tap. The sheet's validity check closes or ignores it once the
        // activity is finishing or destroyed, the disclosed info changes, or a different user is
        // signed in. In fixture mode the store country comes from the fixture instead of the
        // store.
        binding.currencyInfo.setOnClickListener {
            val userId = currentHeraUserId()
            currencyDialog = SubscriptionCurrencySheet.show(
                this,
                info,
                { callback ->
                    if (fixture != null) callback(fixture?.storeCountryCode) else platform.getStoreCountry(callback)
                },
                { !isFinishing && !isDestroyed && currencyInfo() == info && currentHeraUserId() == userId }
            )
        }
    }

    /**
     * Both sheets are dismissed and forgotten when the screen leaves view, so none is left showing
     * over another screen.
     */
    override fun onStop() {
        currencyDialog?.dismiss()
        currencyDialog = null
        storeManagementDialog?.dismiss()
        storeManagementDialog = null
        super.onStop()
    }

    /**
     * Each card looks up its own tier with the shared selected cycle, so both cards always show
     * the same cycle. A tier without that cycle hides its card.
     */
    private fun renderPlanCard(
        card: ViewSubscriptionPlanCardBinding,
        tier: SubscriptionPlanTier,
        selection: PlanSelection?
    ) {
        val offer = selection?.let {
            SubscriptionOfferPolicy.offerFor(catalogOffers, PlanSelection(tier, it.cycle))
        }
        card.root.isVisible = offer != null
        if (selection == null || offer == null) return

        // Exactly one visible card can be selected: the one matching selection.tier.
        val selected = tier == selection.tier
        card.root.setBackgroundResource(
            if (selected) R.drawable.bg_subscription_offer_selected else R.drawable.bg_subscription_offer
        )
        card.ivPlanSelected.setImageResource(
            if (selected) R.drawable.ic_subscription_plan_mark_checked else R.drawable.ic_subscription_plan_mark_unchecked
        )
        card.tvPlanName.text = SubscriptionBenefitCopy.planName(this, tier)
        card.tvPlanSummary.text = SubscriptionBenefitCopy.planSummary(this, tier).orEmpty()

        // The user's current paid tier is tagged "current plan", and PRO is otherwise tagged
        // "recommended". A MAX card that is not current gets no tag.
        val currentPlan = currentPaidUiModel().let { it.isPaid && it.tier == tier }
        card.tvPlanTag.isVisible = currentPlan || tier == SubscriptionPlanTier.PRO
        card.tvPlanTag.setText(
            if (currentPlan) R.string.subscription_current_plan else R.string.subscription_recommended
        )

        renderPlanPrice(card, tier, offer, selection.cycle)
        renderPlanBenefits(card, tier)
    }

    /**
     * For annual with savings, the price shows the monthly equivalent with a per-month suffix, and
     * the note shows the annual price and the saved amount. If the equivalent cannot be formatted,
     * the annual price is shown with a per-year suffix. Monthly shows its own price per month with
     * no badge or note.
     */
    private fun renderPlanPrice(
        card: ViewSubscriptionPlanCardBinding,
        tier: SubscriptionPlanTier,
        offer: SubscriptionOffer,
        cycle: String
    ) {
        // 兜底档位：只显示价格占位，不拼周期不亮优惠标签
        if (SubscriptionFallbackCatalog.isUnavailableOffer(offer)) {
            // Fallback offers show only their placeholder price, so the badge, suffix and note are
            // all hidden.
            card.tvPlanSaveBadge.isVisible = false
            card.tvPlanPrice.text = offer.priceFormatted
            card.tvPlanPriceSuffix.isVisible = false
            card.tvPlanPriceNote.isVisible = false
            return
        }
        // The suffix is made visible again because an earlier render of a fallback offer may have
        // hidden it.
        card.tvPlanPriceSuffix.isVisible = true
        val annual = cycle == "ANNUAL"
        val savings = if (annual) annualSavingsOf(tier) else null
        card.tvPlanSaveBadge.isVisible = savings != null
        savings?.let {
            card.tvPlanSaveBadge.text = getString(R.string.subscription_save_badge, it.percentOff)
        }
        val monthlyEquivalent = savings?.let {
            SubscriptionSavingsPolicy.formatMonthlyEquivalent(
                it.monthlyEquivalentMicros,
                it.currencyCode,
                currentLocale(),
                offer.priceFormatted
            )
        }
        card.tvPlanPrice.text = monthlyEquivalent ?: offer.priceFormatted
        card.tvPlanPriceSuffix.text = getString(
            if (annual && monthlyEquivalent == null) {
                R.string.subscription_price_suffix_year
            } else {
                R.string.subscription_price_suffix_month
            }
        )
        val savedAmount = savings?.let {
            SubscriptionSavingsPolicy.formatMicros(
                it.savedMicros,
                it.currencyCode,
                currentLocale(),
                offer.priceFormatted
            )
        }
        card.tvPlanPriceNote.isVisible = savedAmount != null
        savedAmount?.let {
            card.tvPlanPriceNote.text = getString(
                R.string.subscription_annual_note,
                offer.priceFormatted,
                it
            )
        }
    }

    /**
     * Old rows are removed first because this runs on every render. Inflating with attachToParent
     * set adds each row to the list directly.
     */
    private fun renderPlanBenefits(card: ViewSubscriptionPlanCardBinding, tier: SubscriptionPlanTier) {
        val items = SubscriptionPlanBenefitPolicy.cardItems(currentStatus()?.planBenefits, tier)
        card.llPlanBenefits.removeAllViews()
        items.forEach { benefit ->
            val row = ItemSubscriptionBenefitRowBinding.inflate(
                LayoutInflater.from(this),
                card.llPlanBenefits,
                true
            )
            // Each benefit is a pair; its two parts are passed to
            // SubscriptionBenefitCopy.cardBenefit.
            row.tvBenefitText.text = SubscriptionBenefitCopy.cardBenefit(this, benefit.first, benefit.second)
        }
    }

    // endregion

    // region 购买与恢复

    private fun startPurchase() {
        // Purchases are blocked while a request is pending, for fallback catalogs and in fixture
        // mode.
        if (purchaseInFlight || isReferenceCatalog || fixture != null) return
        // Display-only offers and offers without a recognized tier end the call silently.
        val selected = selectedOffer()?.takeIf { !SubscriptionCatalogPolicy.isDisplayOnly(it) } ?: return
        val targetTier = SubscriptionOfferPolicy.tierOf(selected) ?: return
        val action = purchaseAction(selected)
        // Only SUBSCRIBE and SWITCH reach the store. CURRENT and MANAGE end here without any
        // message.
        if (action !in PURCHASABLE_ACTIONS) return
        // Set before the store call so repeated taps do nothing until onPurchaseOutcome clears it.
        purchaseInFlight = true
        updateActionButtons()
        TelemetryReporter.track(
            "purchase_started",
            mapOf(
                "plan_id" to selected.productId,
                "billing_period" to selected.packageType,
                "trigger_source" to PurchaseFlow.trigger()
            ),
            PurchaseFlow.currentOrStart("manual"),
            selected.productId
        )
        // The current Play product id is sent only for SWITCH, so a fresh subscription carries
        // none. The replacement mode is worked out from the current and target tiers.
        platform.purchase(
            this,
            currentHeraUserId(),
            selected.id,
            currentPlayProductId().takeIf { action == SubscriptionChangePolicy.Action.SWITCH },
            // 跨档变更携带商店 replacement 模式
            SubscriptionChangePolicy.replacement(currentPaidTier(), targetTier)
        ) { onPurchaseOutcome(it, isRestore = false) }
    }

    /**
     * && binds tighter than ||, so the button is enabled in any of three cases. Case one: the
     * store is available, the catalog is not a fallback, nothing is pending and a purchasable
     * offer is selected. Case two: an App Store manage target exists and nothing is pending. Case
     * three: there is no such target but a retry is available, for example when the status is
     * still unknown and no load is running.
     */
    private fun updateActionButtons() {
        val selected = selectedOffer()
        val action = selected?.let(::purchaseAction)
        val crossStoreTarget = crossStoreManageTarget()
        val subscribeEnabled = platform.isAvailable &&
            !isReferenceCatalog &&
            !purchaseInFlight &&
            selected != null &&
            action in PURCHASABLE_ACTIONS ||
            crossStoreTarget != null && !purchaseInFlight ||
            crossStoreTarget == null && mainButtonRetry() != null
        binding.btnSubscribe.isEnabled = subscribeEnabled
        binding.btnSubscribe.alpha = if (subscribeEnabled) 1f else DISABLED_ALPHA
        // While a request is pending, the in-flight text replaces the store-manage label.
        binding.btnSubscribe.text = if (crossStoreTarget != null && !purchaseInFlight) {
            getString(R.string.subscription_manage_at_store, crossStoreTarget)
        } else {
            subscribeButtonText(selected, action)
        }
        // The disclosure depends on the paid store, so it is rebuilt with every button refresh.
        renderDisclosure()
        // Restore stays disabled for fallback catalogs and while any purchase or restore is
        // pending.
        binding.btnRestore.isEnabled = platform.isAvailable && !purchaseInFlight && !isReferenceCatalog
        binding.btnRestore.alpha = if (binding.btnRestore.isEnabled) 1f else DISABLED_ALPHA
    }

    /**
     * Doubles as a flag and a label: a non-null value is the localized App Store name, returned
     * only when the status reports an active App Store subscription.
     */
    private fun crossStoreManageTarget(): String? = getString(R.string.subscription_store_app_store).takeIf {
        SubscriptionSectionVisibilityPolicy.hasActiveAppStoreSubscription(currentStatus())
    }

    /**
     * Unpaid users, an unknown store, or a Play subscription get the standard disclosure. Any
     * other store gets the cross-store text, naming the App Store when crossStoreManageTarget is
     * non-null and using a generic wording otherwise.
     */
    private fun disclosureText(): String {
        val paid = currentPaidUiModel()
        val paidStore = currentStatus()?.paidView()?.store
        return if (!paid.isPaid || paidStore == null || paidStore == "play_store") {
            getString(R.string.subscription_disclosure)
        } else {
            val tier = SubscriptionBenefitCopy.planName(this, paid.tier)
            crossStoreManageTarget()?.let {
                getString(R.string.subscription_disclosure_cross_store, tier, it)
            } ?: getString(R.string.subscription_disclosure_cross_store_unknown, tier)
        }
    }

    /**
     * LinkMovementMethod is required for the ClickableSpans to receive taps, and the transparent
     * highlight stops the pressed link from being tinted.
     */
    private fun renderDisclosure() {
        val disclosure = SpannableStringBuilder(disclosureText())
            .append('\n')
        appendLink(disclosure, getString(R.string.settings_privacy_policy)) {
            PrivacyPolicy.open(this)
        }
        disclosure.append("  ·  ")
        appendLink(disclosure, getString(R.string.settings_terms_of_service)) {
            TermsOfService.open(this)
        }
        binding.tvDisclosure.text = disclosure
        binding.tvDisclosure.movementMethod = LinkMovementMethod.getInstance()
        binding.tvDisclosure.highlightColor = Color.TRANSPARENT
    }

    /**
     * The span covers exactly the appended label. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended
     * afterwards, such as the separator, out of the link.
     */
    private fun appendLink(builder: SpannableStringBuilder, label: String, open: () -> Unit) {
        val start = builder.length
        builder.append(label)
        builder.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) = open()
            },
            start,
            builder.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * The first matching branch wins: pending request, then unknown paid status, then current or
     * manage, then fallback catalog, then no tier, then the switch or subscribe text with price
     * and period.
     */
    private fun subscribeButtonText(
        selected: SubscriptionOffer?,
        action: SubscriptionChangePolicy.Action?
    ): String {
        val tierName = selected?.let(SubscriptionOfferPolicy::tierOf)?.let {
            SubscriptionBenefitCopy.planName(this, it)
        }
        return when {
            purchaseInFlight -> getString(R.string.subscription_request_in_flight)
            // While the paid view is unknown, the label reads "checking" during a status load and
            // "refresh" otherwise, matching what mainButtonRetry does on tap.
            currentStatus()?.paidView() == null -> getString(
                if (viewModel.statusLoading.value == true) {
                    R.string.subscription_status_checking
                } else {
                    R.string.subscription_status_refresh
                }
            )
            action == SubscriptionChangePolicy.Action.CURRENT || action == SubscriptionChangePolicy.Action.MANAGE -> {
                getString(R.string.subscription_already_pro)
            }
            // A fallback catalog that can be retried reads as a retry prompt; a region or empty
            // failure reads as unavailable in this region.
            isReferenceCatalog -> getString(
                when (referenceNotice) {
                    SubscriptionOfferErrorPolicy.Message.NETWORK_RETRY,
                    SubscriptionOfferErrorPolicy.Message.GENERIC_RETRY -> R.string.subscription_offers_error_retry
                    else -> R.string.subscription_purchase_unavailable_region
                }
            )
            selected == null || tierName == null -> getString(R.string.subscription_subscribe)
            else -> if (action == SubscriptionChangePolicy.Action.SWITCH) {
                getString(
                    R.string.subscription_switch_cta,
                    tierName,
                    selected.priceFormatted,
                    periodLabel(selected)
                )
            } else {
                getString(
                    R.string.subscription_cta,
                    tierName,
                    selected.priceFormatted,
                    periodLabel(selected)
                )
            }
        }
    }

    // 目录失败重试
    internal fun reloadOffers() = viewModel.loadOffers()

    /**
     * Runs the same three loads as onResume but without the store probe. It does nothing in
     * fixture mode.
     */
    internal fun reloadSubscriptionStatus() {
        if (fixture != null) return
        viewModel.loadStatus()
        viewModel.loadOverview()
        viewModel.loadDeviceBenefitsOverview()
    }

    /** 主按钮的重试动作：状态未知时重询状态，目录可重试失败时重询目录；其余为 null。 */
    private fun mainButtonRetry(): (() -> Unit)? {
        // Returns a function reference rather than running it. No retry is offered while a request
        // is pending or in fixture mode.
        if (purchaseInFlight || fixture != null) return null
        if (currentStatus()?.paidView() == null) {
            // While a status load is running this returns null, so the button is disabled and
            // labelled "checking" rather than starting a second load.
            if (viewModel.statusLoading.value != true) return ::reloadSubscriptionStatus
            return null
        }
        return if (isReferenceCatalog &&
            (
                referenceNotice == SubscriptionOfferErrorPolicy.Message.NETWORK_RETRY ||
                    referenceNotice == SubscriptionOfferErrorPolicy.Message.GENERIC_RETRY
            )
        ) {
            ::reloadOffers
        } else null
    }

    // 探测商店侧仍有效的订阅产品，之后重新渲染
    private fun loadActiveStoreSubscriptions() {
        // A failed probe keeps the previously known ids, but the page is still re-rendered.
        platform.getActiveSubscriptionIds { result ->
            result.getOrNull()?.let { activeStoreSubscriptionIds = it }
            renderPlan()
        }
    }

    /**
     * Falls back to PRO while a purchase is being confirmed and to BASIC otherwise. This is the
     * tier used for the purchase action and the replacement mode.
     */
    private fun currentPaidTier(): SubscriptionPlanTier {
        val paid = currentPaidUiModel()
        if (paid.isPaid) return paid.tier
        return if (viewModel.optimisticPaid.value == true) SubscriptionPlanTier.PRO else SubscriptionPlanTier.BASIC
    }

    /** 按当前付费态与目标档位/周期判定购买动作。 */
    private fun purchaseAction(selected: SubscriptionOffer): SubscriptionChangePolicy.Action {
        // Without a paid view the action is MANAGE, which is not purchasable, so nothing can be
        // bought until the paid state is known.
        if (currentStatus()?.paidView() == null) return SubscriptionChangePolicy.Action.MANAGE
        // When the status names no store but a Play product can be inferred, the store is taken as
        // "play_store". An unrecognized target tier is treated as BASIC.
        return SubscriptionChangePolicy.action(
            currentPaidUiModel().isPaid || viewModel.optimisticPaid.value == true,
            currentPaidTier(),
            currentStatus()?.paidView()?.store ?: if (currentPlayProductId() != null) "play_store" else null,
            currentBillingCycle(),
            SubscriptionOfferPolicy.tierOf(selected) ?: SubscriptionPlanTier.BASIC,
            SubscriptionOfferPolicy.cycleOf(selected),
            currentPlayProductId()
        )
    }

    /**
     * Takes the first value that normalizes to a cycle: the billing cycle, then the base plan id,
     * then the product id, and finally the inferred Play product id.
     */
    private fun currentBillingCycle(): String? {
        val paid = currentStatus()?.paidView()
        return SubscriptionChangePolicy.normalizeCycle(paid?.billingCycle)
            ?: SubscriptionChangePolicy.normalizeCycle(paid?.basePlanId)
            ?: SubscriptionChangePolicy.normalizeCycle(paid?.productId)
            ?: SubscriptionChangePolicy.normalizeCycle(currentPlayProductId())
    }

    /**
     * Subscriptions at any store other than Play give null, so SWITCH never sends a foreign
     * product id.
     */
    private fun currentPlayProductId(): String? {
        val paid = currentStatus()?.paidView()
        if (paid?.store != null && paid.store != "play_store") return null
        // The cycle hint is taken from the status only, not from store data, and helps choose
        // between the known product ids.
        val paidSignal = SubscriptionChangePolicy.normalizeCycle(paid?.billingCycle)
            ?: SubscriptionChangePolicy.normalizeCycle(paid?.basePlanId)
            ?: SubscriptionChangePolicy.normalizeCycle(paid?.productId)
        // SubscriptionChangePolicy picks from the known ids using the store's active ids and the
        // cycle hint. If that gives nothing, the raw product id is used, but only when the store
        // is explicitly "play_store".
        return SubscriptionChangePolicy.activeProductId(
            KNOWN_PRODUCT_IDS,
            activeStoreSubscriptionIds,
            paidSignal
        ) ?: paid?.productId?.takeIf {
            paid.store == "play_store"
        }
    }

    /**
     * Offers whose cycle is not recognized get a generic period label.
     */
    private fun periodLabel(offer: SubscriptionOffer): String = when (SubscriptionOfferPolicy.cycleOf(offer)) {
        "MONTHLY" -> getString(R.string.subscription_offer_monthly)
        "ANNUAL" -> getString(R.string.subscription_offer_annual)
        else -> getString(R.string.subscription_offer_generic)
    }

    /**
     * runCatching turns any exception thrown while reading the session into a null user id.
     */
    private fun currentHeraUserId(): String? = runCatching { tokenManager.getCurrentSession()?.userId }.getOrNull()

    /** 购买与恢复的统一结果处理 */
    private fun onPurchaseOutcome(outcome: PurchaseOutcome, isRestore: Boolean) {
        purchaseInFlight = false
        updateActionButtons()
        PurchaseFlow.finish()
        when (outcome) {
            is PurchaseOutcome.Success -> {
                // A restore that found no active subscription only shows a toast and does not
                // notify the view model.
                if (isRestore && !outcome.paidActive) {
                    ToastHelper.showMessage(this, getString(R.string.subscription_restore_none), 2000L)
                } else {
                    val message = getString(
                        if (isRestore) R.string.subscription_restore_done else R.string.subscription_purchase_success
                    ) + "\n" + getString(R.string.transcription_recovery_intro)
                    ToastHelper.showMessage(this, message, 2000L)
                    // Only successful outcomes reach the view model, which receives whether the
                    // store reports the subscription as active.
                    viewModel.onPurchaseSettled(outcome.paidActive)
                }
            }
            is PurchaseOutcome.Cancelled -> Unit
            is PurchaseOutcome.AlreadyOwned -> {
                // 已拥有：提示后自动恢复一次
                ToastHelper.showMessage(this, getString(R.string.subscription_already_owned_restoring), 2000L)
                // The flag is set again before the automatic restore. Its result comes back
                // through this method as a restore, which clears the flag and calls
                // PurchaseFlow.finish a second time.
                purchaseInFlight = true
                updateActionButtons()
                platform.restorePurchases(currentHeraUserId()) { restored ->
                    onPurchaseOutcome(restored, isRestore = true)
                }
            }
            is PurchaseOutcome.IdentityMismatch -> {
                ToastHelper.showMessage(this, getString(R.string.subscription_identity_mismatch), 4000L)
            }
            is PurchaseOutcome.Failure -> {
                ToastHelper.showMessage(
                    this,
                    getString(R.string.subscription_purchase_failed, outcome.message),
                    3000L
                )
            }
        }
    }

    /**
     * Kept so the App Store steps dialog can be replaced on the next tap and dismissed in onStop
     * and onDestroy.
     */
    private var storeManagementDialog: FigDialog? = null

    /**
     * App Store subscriptions get a dialog with copyable steps instead of a link. Every other case
     * opens the Play subscriptions page.
     */
    private fun openManageSubscription() {
        val storeTag = currentStatus()?.paidView()?.store
        if (storeTag == STORE_APPLE) {
            // App Store 订阅：展示在 App Store 中管理的步骤，可复制
            storeManagementDialog?.dismiss()
            val manageSteps = getString(R.string.parity_apple_manage_steps)
            val dialog = FigDialog.Builder(this)
                .setTitle(R.string.parity_store_manage_title)
                .setMessage(manageSteps)
                .setPrimaryAction(R.string.parity_copy_steps) {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.parity_store_manage_title), manageSteps))
                }
                .setSecondaryAction(R.string.cancel)
                .show()
            storeManagementDialog = dialog
            return
        }

        val paid = currentStatus()?.paidView()
        val uri = if (paid?.store == STORE_APPLE) {
            Uri.parse(APP_STORE_MANAGE_URL)
        } else {
            // Only the part before the first ':' is used as the sku, for example "abc:def" gives
            // "abc". A blank or missing id leaves the sku out.
            val productId = paid?.productId?.substringBefore(':')?.takeIf { it.isNotBlank() }
            val builder = Uri.parse(PLAY_MANAGE_URL).buildUpon()
            // 无产品标识时打开不带 sku 的通用订阅页
            productId?.let { builder.appendQueryParameter("sku", it) }
            builder.appendQueryParameter("package", packageName)
            builder.build()
        }
        try {
            // Throws ActivityNotFoundException when no app can open the link; that case is caught
            // and a toast is shown instead.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (exception: ActivityNotFoundException) {
            ToastHelper.showMessage(this, getString(R.string.subscription_manage_no_handler), 2000L)
        }
    }

    /**
     * Dialogs still showing are dismissed so their windows are not left attached to a destroyed
     * activity.
     */
    override fun onDestroy() {
        storeManagementDialog?.dismiss()
        currencyDialog?.dismiss()
        super.onDestroy()
    }

    // endregion

    private fun currentPaidUiModel(): SubscriptionUiModel = SubscriptionUiMapper.mapPaid(currentStatus())

    /**
     * Unlike currentPaidUiModel, this mapping also covers device membership and free states.
     */
    private fun currentUiModel(): SubscriptionUiModel = SubscriptionUiMapper.map(currentStatus())

    /**
     * Fixture data takes precedence; otherwise the latest backend status, which is null before the
     * first load completes.
     */
    private fun currentStatus(): SubscriptionStatusResponse? = fixture?.status ?: viewModel.backendStatus.value

    private fun currentOverview(): SubscriptionOverviewResponse? = fixture?.overview ?: viewModel.overview.value

    /**
     * The resolver receives the first configured locale, or nothing if the list is empty, followed
     * by the system locales.
     */
    private fun currentLocale(): Locale = AppLocaleResolver.resolve(
        listOfNotNull(resources.configuration.locales.takeIf { !it.isEmpty }?.get(0)),
        AppLocaleResolver.systemLocales()
    )

    /**
     * Formats a whole number with locale grouping, so 1500 becomes "1,500" in an English locale.
     */
    private fun formatCount(value: Long): String = NumberFormat.getIntegerInstance(currentLocale()).format(value)

    /**
     * Expects an ISO-8601 local date and renders it in the locale's medium style. Null gives null,
     * and text that fails to parse is returned unchanged rather than dropped.
     */
    private fun formatLocalDate(isoDate: String?) = isoDate?.let {
        runCatching {
            LocalDate.parse(it)
                .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(currentLocale()))
        }.getOrDefault(it)
    }

    private fun formatResetDate(raw: String?) = QuotaResetDate.format(this, raw)

    // 底栏可见时由底栏承接导航栏内距，否则滚动区自行让出
    private fun applyScrollBottomInset() {
        // With the footer visible it absorbs the inset, and the scroll view keeps its base
        // padding. With the footer hidden the inset is added: a base of 16 and a navigation bar of
        // 48 give 64.
        val actionInset = if (binding.bottomActions.isVisible) 0 else navigationBarInset
        binding.subscriptionScroll.updatePadding(bottom = scrollOriginalBottom + actionInset)
    }

    // 商店不可用时：页面改为“本期用量”查看页
    private fun renderUsageOnly() {
        binding.titleText.setText(R.string.subscription_usage_page_title)
        renderStatus()
        binding.currentPlanCard.isClickable = true
        binding.currentPlanCard.isFocusable = true
        binding.tvViewUsage.isVisible = true
        binding.ivViewUsageChevron.isVisible = true
    }

    /**
     * Builds a mailto URI, encoding each segment with Uri.encode. If no mail app handles it, the
     * support address is copied to the clipboard and a toast reports whether the copy happened.
     */
    private fun contactUpgradeSupport() {
        val subject = getString(R.string.subscription_upgrade_consult_subject)
        val mailto = SubscriptionUpgradeContact.mailtoUri(subject) { segment ->
            Uri.encode(segment)
        }
        try {
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(mailto)))
        } catch (_: ActivityNotFoundException) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText("Hera Support", "support@company.example"))
            ToastHelper.showMessage(
                this,
                getString(
                    if (clipboard == null) R.string.subscription_upgrade_consult_email_plain
                    else R.string.subscription_upgrade_consult_email_copied,
                    "support@company.example"
                ),
                3000L
            )
        }
    }

    /** 兜底目录条目及是否带缓存价格 */
    private data class DegradedOffers(
        val offers: List<SubscriptionOffer>,
        val hasCachedPrice: Boolean
    )

    /**
     * The intent extra keys are shared with DeviceBenefitsActivity so fixture runs carry over to
     * it.
     */
    companion object {
        /**
         * Alpha applied to disabled subscribe and restore buttons.
         */
        private const val DISABLED_ALPHA = 0.4f
        private const val CYCLE_ACTIVE_TEXT = "#FF155EE9"
        private const val CYCLE_IDLE_TEXT = "#FF596172"

        private const val EXTRA_UI_TESTING = "ui_testing"
        private const val EXTRA_FIXTURE = "fixture"

        private const val PLAY_MANAGE_URL = "https://play.google.com/store/account/subscriptions"
        private const val APP_STORE_MANAGE_URL = "https://apps.apple.com/account/subscriptions"
        /**
         * The store tag compared with the paid view's store value to detect an App Store
         * subscription.
         */
        private const val STORE_APPLE = "app_store"
        // 这些状态下概要只显示状态文案，不显示用量
        private val ATTENTION_DISPLAYS = setOf(
            SubscriptionDisplay.DEVICE_MEMBERSHIP, SubscriptionDisplay.PAID_IN_GRACE, SubscriptionDisplay.PAID_CANCELED, SubscriptionDisplay.PAUSED
        )
        // 可发起商店购买的变更动作
        private val PURCHASABLE_ACTIONS = setOf(
            SubscriptionChangePolicy.Action.SUBSCRIBE,
            SubscriptionChangePolicy.Action.SWITCH
        )
        /**
         * Candidate Play product ids passed to activeProductId when inferring the current product.
         */
        private val KNOWN_PRODUCT_IDS = listOf("hera_pro", "hera_max")
        private const val TAG = "SubscriptionPage"
    }
}
