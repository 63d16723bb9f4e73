/*
 * Runs component analyses for the recording detail screen: it submits requests, writes terminal
 * results into the per-key tab states owned by the tab controller, undoes tabs when a submission
 * is deduplicated or rejected, rebuilds tabs from the latest server snapshot, and polls while a
 * run is still going. One in-flight flag and a submission revision counter let only one submission
 * run at a time. The transcript epoch, poll generation, display tickets and account tokens make
 * late callbacks drop their results. Polls are runnables posted on the root view. Sample cards
 * skip the network for submissions and replay stored demo results instead.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.SubscriptionStatusResponse
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisCallResult
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisCustomSpec
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisData
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisRepository
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisRequest
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisResult
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.subscription.SubscriptionPlatformProvider
import com.bravavio.aiows.android.subscription.view.SubscriptionActivity
import com.bravavio.aiows.android.trans.view.AnalysisComponentCatalog
import com.bravavio.aiows.android.trans.view.FigAnalysisOption
import com.bravavio.aiows.android.trans.view.FigNewAnalysisSheet
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * 组件分析的网络层：提交、终态分发、失败回滚、恢复与轮询，以及样片卡的演示流程。
 */
internal class AnalysisRunner(
    private val activity: RecordingDetailV3Activity,
    private val tabController: AnalysisTabController,
    private val renderer: AnalysisRenderer,
) {
    /**
     * Captured once at construction, or null when there is no owner fingerprint.
     * maybeLoadLatestComponentAnalysis compares each later owner token against it and retires the
     * sample read when they differ, so a sample card opened under one account is not shown under
     * another.
     */
    private val entryAccount = AccountEpochGates.get(activity).snapshot().ownerFingerprint?.let {
        AccountEpochGates.get(activity).capture(it)
    }
    /**
     * Non-null while a poll is posted or its request is pending. startPolling refuses to start
     * while it is set, and poll callbacks drop their result once it is null, so clearing it is how
     * a poll is cut off.
     */
    private var pollRunnable: Runnable? = null
    /**
     * Set by markAnalysisInFlight and cleared by clearInFlight. While true, guardInFlight refuses
     * new submissions and latest loads neither start nor apply their results.
     */
    private var analysisInFlight = false
    /**
     * Increases by one on each submission. Latest loads and restore snapshots capture it, and a
     * changed value marks their data as older than the newest submission.
     */
    private var submissionRevision = 0L
    /**
     * Forces maybeLoadLatestComponentAnalysis to fetch again even when the same transcript was
     * already loaded. It is set whenever a load was skipped or deferred, and cleared when a fetch
     * starts.
     */
    private var needsVisibleLatest = false
    /**
     * The last transcript id a latest load was asked for. onDisplayStarted reuses it, falling back
     * to the tab controller's current id.
     */
    private var lastVisibleLatestRawId: String? = null

    /**
     * These fields describe the single active poll. stopPolling clears the transcript id, owner,
     * analysis id and states, and a null transcript id is what the rest of the class reads as "no
     * poll".
     */
    private var pollRawTranscriptId: String? = null
    private var pollOwner: AccountEpochToken? = null
    private var pollStates: List<AnalysisTabState> = emptyList()
    /**
     * True when the poll serves a single-state submission, so results may be matched by fallback
     * rather than only by key.
     */
    private var pollSingleFallback = false
    private var pollAnalysisId: String? = null
    /**
     * The submission revision at poll start. It is copied into latestRestoreSubmissionRevision on
     * dispatch so canRestoreIntoRunningPoll can match the snapshot to this poll.
     */
    private var pollSubmissionRevision = 0L
    private var pollCount = 0
    private var pollErrorCount = 0
    /**
     * Bumped by startPolling, stopPolling and onDisplayStopped. Each poll request captures it, and
     * its callback acts only if the value is unchanged.
     */
    private var pollRunGeneration = 0L

    /**
     * Kept so that a second prompt is not stacked on a showing one, and so onDestroy can dismiss
     * them.
     */
    private var quotaDialog: FigDialog? = null
    private var aiConsentDialog: FigDialog? = null

    /**
     * Set together by restoreSample and cleared together by retireSampleRead and
     * resetForReplacedTranscript; sampleIsCurrent needs the owner and raw id to still match.
     */
    private var sampleOwner: AccountEpochToken? = null
    private var sampleRawId: String? = null
    private var sampleResults: Map<String, ComponentAnalysisResult>? = null

    /**
     * The last full snapshot seen, from a latest load or a poll dispatch. hiddenAnalysisChoices
     * and restoreHiddenAnalysis read it, checked against its owner token and the submission
     * revision it was taken at.
     */
    private var latestRestoreData: ComponentAnalysisData? = null
    private var latestRestoreOwner: AccountEpochToken? = null
    private var latestRestoreSubmissionRevision = 0L

    // 换底盘时递增，令旧回调失效。
    private var transcriptEpoch: Int = 0

    // ---- 分析启动 / 提交 ----

    fun startComponentAnalyses(components: List<FigAnalysisOption>) {
        // Sample cards never submit: the requested keys are turned into enabled demo results
        // instead.
        if (activity.isSampleCard) {
            displaySample(components.map { it.key })
            return
        }
        // The plain "custom" option is dropped from this path, and if nothing else was chosen the
        // call does nothing.
        val runnable = components.filterNot { it.key == "custom" }
        if (runnable.isEmpty()) {
            return
        }
        if (activity.interceptWrite()) {
            return
        }
        // When consent is missing, a dialog is shown and this same call, with the same components,
        // is replayed after acceptance; the replay runs every guard again, including the in-flight
        // check.
        if (blockedByAiConsent { startComponentAnalyses(components) }) return
        if (guardInFlight()) {
            return
        }
        val rawTranscriptId = tabController.currentRawTranscriptId()
        if (rawTranscriptId.isNullOrBlank()) {
            toastMissingTranscript()
            return
        }
        val hiddenKeys = AnalysisTemplateStore.loadHidden(activity, rawTranscriptId)
        runnable.forEach { AnalysisTemplateStore.unhide(activity, rawTranscriptId, it.key) }

        // Options that already have a tab produce no state, so only keys without a tab are sent;
        // an existing tab with the same key is not run again here.
        val states = runnable.mapNotNull { option ->
            if (tabController.analysisTabsByKey.containsKey(option.key)) {
                return@mapNotNull null
            }
            val state = AnalysisTabState(
                componentKey = option.key,
                label = option.label,
                customSpec = tabController.customSpecForTemplateOption(option)
            )
            state
        }
        // Every chosen key already has a tab: the first chosen option's tab is selected and
        // nothing is submitted or marked in flight.
        if (states.isEmpty()) {
            runnable.firstOrNull()?.let { option ->
                tabController.analysisTabsByKey[option.key]?.let {
                    tabController.selectAnalysisTab(it, true)
                }
            }
            return
        }

        // New tabs are added unselected, then the first chosen option's tab is selected, which may
        // be an older tab rather than one created here.
        states.forEach { tabController.addAnalysisTab(it, select = false) }
        runnable.firstOrNull()?.let { option ->
            tabController.analysisTabsByKey[option.key]?.let {
                tabController.selectAnalysisTab(it, true)
            }
        }
        // Only states built from options with a custom spec add entries; the request carries null
        // rather than an empty list when there are none.
        val requestCustomSpecs = states.mapNotNull { it.customSpec }

        // Marked before the request so a second tap is refused by guardInFlight and the revision
        // already differs for any latest load that is still pending.
        markAnalysisInFlight()
        // A dedup removes the new tabs. A rejection passes null snapshots to
        // recoverRejectedAnalysisSubmission, so these tabs are rolled back rather than restored,
        // and then hides again the keys that were hidden before this call.
        runComponentAnalysisForStates(
            rawTranscriptId = rawTranscriptId,
            states = states,
            request = ComponentAnalysisRequest(
                requestedComponents = states.map { it.componentKey },
                customComponents = requestCustomSpecs.takeIf { it.isNotEmpty() }
            ),
            onDedup = { states.forEach { rollbackTab(it) } },
            onRejected = {
                recoverRejectedAnalysisSubmission(
                    states.map { it to null },
                    ::renderRestoredState,
                    ::rollbackTab
                )
                runnable.filter { it.key in hiddenKeys }.forEach {
                    AnalysisTemplateStore.hide(activity, rawTranscriptId, it.key)
                }
            }
        )
    }

    /**
     * With saveTemplate false the prompt runs at once under a local key. With it true a server
     * template is created first, and the analysis then runs in a second request under the
     * template's canonical key.
     */
    fun startCustomComponentAnalysis(title: String, promptContent: String, saveTemplate: Boolean) {
        if (activity.isSampleCard) {
            displaySample(listOf("custom:demo"))
            return
        }
        if (activity.interceptWrite()) return
        if (blockedByAiConsent { startCustomComponentAnalysis(title, promptContent, saveTemplate) }) return
        if (guardInFlight()) return
        val rawTranscriptId = tabController.currentRawTranscriptId()
        if (rawTranscriptId.isNullOrBlank()) {
            toastMissingTranscript()
            return
        }

        if (!saveTemplate) {
            // The key is built from the current time. The local template is stored so
            // resolveCustomSpec and runningRestoreLabel can find its title and prompt later; a
            // rejection removes it again.
            val localKey = "custom:local_" + System.currentTimeMillis()
            val state = AnalysisTabState(
                componentKey = localKey,
                label = title,
                customSpec = ComponentAnalysisCustomSpec(localKey, title, promptContent)
            )
            tabController.addAnalysisTab(state, select = true)
            markAnalysisInFlight()
            AnalysisTemplateStore.rememberLocalTemplate(
                activity,
                rawTranscriptId,
                LocalMeetingAnalysisTemplate(localKey, title, promptContent)
            )
            runComponentAnalysisForState(
                rawTranscriptId = rawTranscriptId,
                state = state,
                request = ComponentAnalysisRequest(listOf(localKey), listOf(state.customSpec!!)),
                onDedup = { rollbackTab(state) },
                onRejected = {
                    recoverRejectedAnalysisSubmission(
                        listOf(state to null),
                        ::renderRestoredState,
                        ::rollbackTab
                    )
                    AnalysisTemplateStore.removeLocalTemplate(activity, rawTranscriptId, localKey)
                }
            )
            return
        }

        // A placeholder tab with a time-based local key is shown at once and renamed when the
        // template's key is known.
        val placeholderKey = "custom:local_" + System.currentTimeMillis()
        val placeholderState = AnalysisTabState(
            componentKey = placeholderKey,
            label = title,
            customSpec = ComponentAnalysisCustomSpec(placeholderKey, title, promptContent)
        )
        val tab = tabController.addAnalysisTab(placeholderState, select = true)
        markAnalysisInFlight()

        // If the transcript is replaced before the template reply arrives, the reply is dropped;
        // resetForReplacedTranscript has already cleared the in-flight flag and removed the tabs.
        val token = transcriptEpoch

        // Hop 1: create the template.
        val disposable = ComponentAnalysisRepository.subscribeUi(
            ComponentAnalysisRepository.createTemplate(title, promptContent)
        ) { result ->
            if (activity.isFinishing || activity.isDestroyed) return@subscribeUi
            if (token != transcriptEpoch) {
                return@subscribeUi
            }
            when (result) {
                is ComponentAnalysisCallResult.Success -> {
                    val template = result.data
                    // The new template joins the reusable list before the tab check below, so it
                    // is kept even when the tab is gone.
                    tabController.reusableAnalysisTemplates = tabController.mergeReusableAnalysisTemplate(
                        tabController.reusableAnalysisTemplates,
                        template
                    )
                    // The tab was rolled back, removed or given another state while the template
                    // was being created, so the second request is skipped and the in-flight flag
                    // is released.
                    if (tabController.analysisTabStates[tab] !== placeholderState || tab.parent == null) {
                        clearInFlight()
                        return@subscribeUi
                    }

                    // Key order: the template's own key, else "custom:" plus its id, else the
                    // placeholder key. Example: no component key and template id t1 give
                    // "custom:t1".
                    val canonicalKey = template.componentKey?.takeIf { it.isNotBlank() }
                        ?: template.templateId?.takeIf { it.isNotBlank() }?.let {
                            "custom:$it"
                        }
                        ?: placeholderKey
                    // The key map is moved to the canonical key so rollbackTab, restores and later
                    // lookups by key find this tab.
                    if (placeholderState.componentKey != canonicalKey) {
                        tabController.analysisTabsByKey.remove(placeholderState.componentKey)
                        placeholderState.componentKey = canonicalKey
                        tabController.analysisTabsByKey[canonicalKey] = tab
                    }
                    // The spec names the template id and title instead of the prompt text; the
                    // title falls back to the one typed by the user when the template's is blank.
                    val customSpec = ComponentAnalysisCustomSpec(
                        key = canonicalKey,
                        title = template.title?.takeIf { it.isNotBlank() } ?: title,
                        templateId = template.templateId
                    )
                    placeholderState.customSpec = customSpec

                    // Hop 2: run the analysis with the canonical key.
                    runComponentAnalysisForState(
                        rawTranscriptId = rawTranscriptId,
                        state = placeholderState,
                        request = ComponentAnalysisRequest(
                            requestedComponents = listOf(canonicalKey),
                            customComponents = listOf(customSpec)
                        ),
                        onDedup = {
                            rollbackTab(placeholderState)
                        },
                        onRejected = {
                            recoverRejectedAnalysisSubmission(
                                listOf(placeholderState to null),
                                ::renderRestoredState,
                                ::rollbackTab
                            )
                        }
                    )
                }

                is ComponentAnalysisCallResult.Unauthorized -> {
                    // Unauthorized on template creation leaves the tab in place, marked failed
                    // with the generic message and no toast.
                    placeholderState.status = AnalysisStatus.FAILED
                    placeholderState.errorMessage =
                        activity.getString(R.string.fig_note_action_failed)
                    tabController.renderIfCurrentAnalysis(placeholderState)
                    clearInFlight()
                }

                is ComponentAnalysisCallResult.Failure -> {
                    // Other failures show the server message on the tab and also a toast that the
                    // template was not saved.
                    placeholderState.status = AnalysisStatus.FAILED
                    placeholderState.errorMessage = result.message
                    tabController.renderIfCurrentAnalysis(placeholderState)
                    clearInFlight()
                    Toast.makeText(
                        activity,
                        R.string.fig_component_analysis_template_save_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // The activity owns the subscription, so it is disposed with the activity.
        activity.disposables.add(disposable)
    }

    // ---- 终态分发（成功 / 去重 / 拒绝 / 失败批次）----

    private fun handlePostSuccess(
        rawTranscriptId: String,
        states: List<AnalysisTabState>,
        data: ComponentAnalysisData,
        singleFallback: Boolean,
        onDedup: () -> Unit
    ) {
        // A still-running reply either matches a run the server already has for these keys, which
        // isDedupRunningBlob detects, or starts a poll. On dedup the tabs are undone and the flag
        // cleared; when polling, the flag stays set until the poll ends.
        if (isRunningAnalysisStatus(data.status)) {
            val probeKeys = states.map { it.componentKey }
            if (isDedupRunningBlob(probeKeys, data.requestedComponents)) {
                toastInFlight()
                onDedup()
                clearInFlight()
                return
            }
            startPolling(rawTranscriptId, states, singleFallback, data.analysisId)
            return
        }
        // A terminal reply in the POST response is applied at once and releases the in-flight
        // flag.
        dispatchTerminal(data, states, singleFallback)
        clearInFlight()
    }

    /**
     * 终态 results 按请求键逐 tab 就地分发（POST 同步终态与轮询终态共用）。
     */
    private fun dispatchTerminal(
        data: ComponentAnalysisData,
        states: List<AnalysisTabState>,
        singleFallback: Boolean
    ) {
        // A top-level failed status marks every state's normalized result as failed at the top
        // level, and the error text prefers the component's own error over the top-level one, as
        // chosen by terminalErrorMessageForState. The tab title comes from the normalized result,
        // falling back to fallbackLabel.
        val isFailedAnalysis = isFailedAnalysisStatus(data.status)
        states.forEach { state ->
            val result = selectComponentResult(
                componentKey = state.componentKey,
                customSpecKey = state.customSpec?.key,
                results = data.results,
                singleFallback = singleFallback
            )
            val normalized = normalizeAnalysisResult(
                result,
                expectedResult = true,
                topLevelFailed = isFailedAnalysis
            )
            state.result = result
            state.normalized = normalized
            state.status = normalized.status
            state.errorMessage = terminalErrorMessageForState(
                isFailedAnalysis,
                result?.error?.message,
                data.error?.message
            )
            val title = resolvedAnalysisTitle(normalized, state.fallbackLabel)
            tabController.updateAnalysisTabLabel(state, title)
            logDiagnostics(state, normalized)
            tabController.renderIfCurrentAnalysis(state)
        }
    }

    /**
     * Marks each state failed with one shared message and renders it. It does not touch the
     * in-flight flag; each caller clears it.
     */
    private fun failBatch(states: List<AnalysisTabState>, message: String) {
        states.forEach { state ->
            state.status = AnalysisStatus.FAILED
            state.errorMessage = message
            tabController.renderIfCurrentAnalysis(state)
        }
    }

    /**
     * Quota exhaustion and a retranscription in progress undo the submission through onRejected
     * before their prompt; any other failure leaves the tabs in place, marked failed with the
     * server message. The caller clears the in-flight flag afterwards.
     */
    private fun handlePostFailure(
        states: List<AnalysisTabState>,
        failure: ComponentAnalysisCallResult.Failure,
        onRejected: () -> Unit
    ) {
        when {
            isAiAnalysisQuotaExhausted(failure) -> {
                onRejected()
                loadSubscriptionStatusForQuotaPrompt()
            }
            failure.code == "retranscribe_in_progress" -> {
                onRejected()
                activity.retranscribeController.onRejectedAsInProgress()
            }
            else -> failBatch(states, failure.message)
        }
    }

    // ---- 配额 / 状态恢复 ----

    internal fun renderRestoredState(state: AnalysisTabState) {
        // Shows the restored state under its stored label rather than the loading fallback label.
        tabController.updateAnalysisTabLabel(state, state.label)
        tabController.renderIfCurrentAnalysis(state)
    }

    /**
     * A reply counts only when response.success is true; otherwise, and on any error, the prompt
     * is shown without status. Both callbacks check the activity is still alive first.
     */
    private fun loadSubscriptionStatusForQuotaPrompt() {
        // 无订阅平台时不查询状态，直接弹无状态提示。
        if (!SubscriptionPlatformProvider.platform.isAvailable) {
            showQuotaExhaustedPrompt(null)
            return
        }
        val disposable = ApiClient.getApiService().getSubscriptionStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        showQuotaExhaustedPrompt(response.data.takeIf { response.success })
                    }
                },
                {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        showQuotaExhaustedPrompt(null)
                    }
                }
            )
        activity.disposables.add(disposable)
    }

    private fun showQuotaExhaustedPrompt(status: SubscriptionStatusResponse?) {
        // Skipped while a prompt is open, so two rejections in a row show one dialog.
        if (quotaDialog?.isShowing == true) {
            return
        }
        val platformAvailable = SubscriptionPlatformProvider.platform.isAvailable
        // The primary action comes from the status and platform availability; only its label
        // differs, since every action other than NONE opens the same subscription screen and NONE
        // just closes the dialog.
        val action = analysisQuotaPrimaryAction(status, platformAvailable)
        val primaryTextRes = when (action) {
            AnalysisQuotaPrimaryAction.NONE -> R.string.ok
            AnalysisQuotaPrimaryAction.CONSULT -> R.string.quota_upsell_consult
            AnalysisQuotaPrimaryAction.UPGRADE -> R.string.quota_upsell_upgrade
            AnalysisQuotaPrimaryAction.MANAGE -> R.string.quota_upsell_manage
        }
        quotaDialog = FigDialog.Builder(activity)
            .setTitle(R.string.ai_analysis_quota_exhausted_title)
            .setMessage(QuotaResetDate.aiAnalysisExhausted(activity))
            .setPrimaryAction(primaryTextRes) {
                when (action) {
                    AnalysisQuotaPrimaryAction.NONE -> Unit
                    AnalysisQuotaPrimaryAction.CONSULT -> openPlansAndUsage()
                    AnalysisQuotaPrimaryAction.UPGRADE -> openPlansAndUsage()
                    AnalysisQuotaPrimaryAction.MANAGE -> openPlansAndUsage()
                }
            }
            .setOnDismissListener { quotaDialog = null }
            .show()
    }

    /**
     * Launches the subscription screen with an explicit intent.
     */
    private fun openPlansAndUsage() {
        activity.startActivity(Intent(activity, SubscriptionActivity::class.java))
    }

    // ---- 轮询（startPolling → schedule → pollLatestOnce → 终态/恢复）----

    private fun startPolling(
        rawTranscriptId: String,
        states: List<AnalysisTabState>,
        singleFallback: Boolean,
        analysisId: String?
    ) {
        // Only one poll runs at a time: while a runnable is set, this returns without touching the
        // given states.
        if (pollRunnable != null) return
        // Without an owner fingerprint no poll starts; the tabs are marked failed and the in-flight
        // flag is cleared.
        val owner = AccountEpochGates.get(activity).snapshot().ownerFingerprint?.let {
            AccountEpochGates.get(activity).capture(it)
        } ?: run {
            failBatch(states, activity.getString(R.string.fig_note_action_failed))
            clearInFlight()
            return
        }
        // Every poll field is written before the first schedule, and the generation bump makes any
        // callback from an earlier poll drop its result.
        pollRunGeneration += 1
        pollOwner = owner
        pollAnalysisId = analysisId
        pollSubmissionRevision = submissionRevision
        pollRawTranscriptId = rawTranscriptId
        pollStates = states
        pollSingleFallback = singleFallback
        // Attempt and error counts restart for each poll.
        pollCount = 0
        pollErrorCount = 0
        scheduleNextPoll()
    }

    // 仅在界面可见时排下一次轮询。
    private fun scheduleNextPoll(delayMs: Long = POLL_INTERVAL_MS) {
        // When hidden, no runnable is set but the transcript id and states stay, so
        // onDisplayStarted can restart the poll with no delay.
        if (!activity.dataLoader.displayReads.isVisible) {
            return
        }
        val runnable = Runnable { pollLatestOnce() }
        pollRunnable = runnable
        // Posted on the root view, so the poll runs on the main thread after the delay, 2000 ms by
        // default.
        activity.mBinding.root.postDelayed(runnable, delayMs)
    }

    /**
     * Each tick checks the activity, a display ticket and the poll fields, and stops silently if
     * any is missing. The count grows before the request, so it counts requests sent rather than
     * replies.
     */
    private fun pollLatestOnce() {
        if (activity.isFinishing || activity.isDestroyed) return
        val displayTicket = activity.dataLoader.displayReads.ticket() ?: return
        val rawTranscriptId = pollRawTranscriptId ?: return
        val currentGeneration = pollRunGeneration
        val owner = pollOwner ?: return
        val gate = AccountEpochGates.get(activity)
        pollCount += 1
        val token = transcriptEpoch
        val disposable = ComponentAnalysisRepository.subscribeUi(ComponentAnalysisRepository.getLatest(rawTranscriptId)) { result ->
            if (!activity.dataLoader.displayReads.accepts(displayTicket)) return@subscribeUi
            if (activity.isFinishing || activity.isDestroyed) return@subscribeUi
            if (token != transcriptEpoch) return@subscribeUi
            if (pollRunnable == null || currentGeneration != pollRunGeneration) return@subscribeUi
            if (pollRawTranscriptId != rawTranscriptId) return@subscribeUi
            if (pollOwner != owner || !gate.isTokenValid(owner)) return@subscribeUi
            // stopPolling 会清空轮询字段，先取出本轮的 tab 与回退方式。
            val states = pollStates
            val singleFallback = pollSingleFallback

            // Only back-to-back transient errors add up; any other outcome resets the count.
            // Example: two transient errors and then a running reply give a count of 0.
            val classification = classifyPollResult(result)
            pollErrorCount = if (classification.kind == PollOutcomeKind.TRANSIENT_ERROR) {
                pollErrorCount + 1
            } else {
                0
            }
            // With 2000 ms between polls and at most 180 attempts, a run is polled for about 360
            // seconds plus request time before timing out; three transient errors in a row end it
            // sooner.
            when (
                nextPollAction(
                    classification.kind,
                    pollCount,
                    pollErrorCount,
                    POLL_MAX_ATTEMPTS,
                    POLL_MAX_ERRORS
                )
            ) {
                PollAction.CONTINUE -> scheduleNextPoll()
                PollAction.DISPATCH -> {
                    // The terminal snapshot is stored for hidden-tab restore, with the transcript
                    // id and analysis id filled from the poll when the reply lacks them, and
                    // tagged with the poll's owner and revision so canRestoreIntoRunningPoll can
                    // match them.
                    classification.terminalData?.let { terminal ->
                        val effectiveTranscriptId = terminal.rawTranscriptId ?: rawTranscriptId
                        latestRestoreData = terminal.copy(
                            rawTranscriptId = effectiveTranscriptId,
                            analysisId = terminal.analysisId ?: pollAnalysisId
                        )
                        latestRestoreOwner = owner
                        latestRestoreSubmissionRevision = pollSubmissionRevision
                        // 请求过的组件即使没有结果条目也算作仍存在的键。
                        val liveKeys = mergedRestorableAnalysisResults(terminal).keys +
                            normalizedRequestedAnalysisKeys(terminal.requestedComponents)
                        tabController.retireLocallyHiddenSnapshots(liveKeys)
                    }
                    // The poll stops before dispatch; the states and fallback mode read earlier
                    // survive the field reset.
                    stopPolling()
                    classification.terminalData?.let { terminal ->
                        dispatchTerminal(terminal, states, singleFallback)
                    }
                    // Only now is a new submission allowed.
                    clearInFlight()
                }
                PollAction.FAIL_TIMEOUT -> {
                    stopPolling()
                    // A timeout fails every polled tab with the timeout message.
                    failBatch(
                        states,
                        activity.getString(R.string.fig_component_analysis_timeout)
                    )
                    clearInFlight()
                }
                PollAction.FAIL_ERROR -> {
                    stopPolling()
                    // The classifier's message is used when it is not blank, else the generic
                    // analysis failure text.
                    failBatch(
                        states,
                        classification.failureMessage
                            ?.takeIf { it.isNotBlank() }
                            ?: activity.getString(R.string.fig_component_analysis_failed)
                    )
                    clearInFlight()
                }
                // Unauthorized polling fails the tabs with the generic action-failed text.
                PollAction.FAIL_UNAUTHORIZED -> {
                    stopPolling()
                    failBatch(states, activity.getString(R.string.fig_note_action_failed))
                    clearInFlight()
                }
            }
        }
        activity.dataLoader.displayReads.track(displayTicket, disposable)
    }

    /**
     * Cancels the posted tick and bumps the generation so a pending reply is dropped, but keeps
     * the transcript id and states so onDisplayStarted can resume. It also asks for a fresh latest
     * load on the next visible start.
     */
    fun onDisplayStopped() {
        needsVisibleLatest = true
        pollRunGeneration += 1
        pollRunnable?.let { activity.mBinding.root.removeCallbacks(it) }
        pollRunnable = null
    }

    /**
     * Forces a refetch for the current transcript even if it was loaded before.
     */
    fun refreshLatestForAiNoteSourceMismatch() {
        needsVisibleLatest = true
        maybeLoadLatestComponentAnalysis(tabController.currentRawTranscriptId())
    }

    /**
     * A suspended poll resumes at once with fresh counts. With no poll and nothing in flight, the
     * latest snapshot is loaded for the last requested transcript; a POST still pending skips
     * both.
     */
    fun onDisplayStarted() {
        if (activity.isSampleCard && sampleOwner != null && !sampleIsCurrent()) {
            retireSampleRead()
        }
        if (pollRawTranscriptId != null && pollStates.isNotEmpty()) {
            pollCount = 0
            pollErrorCount = 0
            if (pollRunnable == null) scheduleNextPoll(0)
        } else if (!analysisInFlight) {
            maybeLoadLatestComponentAnalysis(lastVisibleLatestRawId ?: tabController.currentRawTranscriptId())
        }
    }

    /**
     * The counts, the fallback flag and the in-flight flag are left alone; callers reset them as
     * needed.
     */
    private fun stopPolling() {
        pollRunGeneration += 1
        pollOwner = null
        pollAnalysisId = null
        pollRunnable?.let { activity.mBinding.root.removeCallbacks(it) }
        pollRunnable = null
        pollRawTranscriptId = null
        pollStates = emptyList()
    }

    /**
     * Stops polling, closes dialogs and resets the flag and counters.
     */
    fun onDestroy() {
        stopPolling()
        quotaDialog?.dismiss()
        quotaDialog = null
        aiConsentDialog?.dismiss()
        aiConsentDialog = null
        analysisInFlight = false
        pollCount = 0
        pollErrorCount = 0
    }

    // ---- 恢复 ----

    private fun restoreComponentAnalysisTabs(data: ComponentAnalysisData, onlyComponent: String? = null) {
        // A full restore (no single component) records the snapshot with the current revision and
        // owner, which is null when there is no fingerprint, and retires local hidden snapshots
        // for keys still live. A single-component restore keeps the stored snapshot as it is.
        if (onlyComponent == null) {
            tabController.retireLocallyHiddenSnapshots(
                mergedRestorableAnalysisResults(data).keys +
                    normalizedRequestedAnalysisKeys(data.requestedComponents)
            )
            latestRestoreData = data
            latestRestoreSubmissionRevision = submissionRevision
            latestRestoreOwner = AccountEpochGates.get(activity).snapshot().ownerFingerprint?.let { AccountEpochGates.get(activity).capture(it) }
        }
        // A single component narrows the data to that key; when narrowing gives null the whole
        // snapshot is used.
        val effectiveData = onlyComponent?.let { analysisDataForRestoringComponent(data, it) } ?: data
        // While running, results that analysis already holds are shown as settled tabs, with no
        // requested keys so no empty placeholders appear, and the requested keys become loading
        // tabs through restoreRunningTabs.
        if (isRunningAnalysisStatus(effectiveData.status)) {
            val retained = retainedAnalysisResultsWhileRunning(effectiveData)
            if (retained.isNotEmpty()) {
                restoreSettledTabs(
                    data = effectiveData,
                    results = retained,
                    requestedComponents = emptyList(),
                    topFailed = false
                )
            }
            restoreRunningTabs(effectiveData)
            return
        }

        // For a finished analysis, every restorable result plus every requested key becomes a
        // settled tab, with the top-level failure applied.
        val mergedResults = mergedRestorableAnalysisResults(effectiveData)

        restoreSettledTabs(
            data = effectiveData,
            results = mergedResults,
            requestedComponents = effectiveData.requestedComponents.orEmpty(),
            topFailed = isFailedAnalysisStatus(effectiveData.status)
        )
    }

    /**
     * Order matters: the epoch bump makes every pending callback drop its result before the poll
     * is stopped, the flag is cleared and all tabs are removed.
     */
    private fun resetForReplacedTranscript() {
        sampleOwner = null
        sampleRawId = null
        sampleResults = null
        transcriptEpoch++
        latestRestoreData = null
        latestRestoreOwner = null
        stopPolling()
        clearInFlight()
        tabController.removeAllAnalysisTabs()
    }

    /**
     * A running snapshot may be taken over only if its owner token is still valid and it belongs
     * to the current transcript. Without a poll, nothing may be in flight and the snapshot must
     * come from the current revision. With a poll, transcript, owner, analysis id and both
     * revisions must all match.
     */
    private fun canRestoreIntoRunningPoll(
        data: ComponentAnalysisData,
        rawTranscriptId: String
    ): Boolean {
        val gate = AccountEpochGates.get(activity)
        val owner = latestRestoreOwner ?: return false
        if (!gate.isTokenValid(owner)) return false
        if (rawTranscriptId != tabController.currentRawTranscriptId()) return false

        val activePollTranscriptId = pollRawTranscriptId
        if (activePollTranscriptId == null) {
            return !analysisInFlight &&
                latestRestoreSubmissionRevision == submissionRevision
        }

        return activePollTranscriptId == rawTranscriptId &&
            pollOwner == owner &&
            pollAnalysisId == data.analysisId &&
            pollSubmissionRevision == latestRestoreSubmissionRevision &&
            pollSubmissionRevision == submissionRevision
    }

    /**
     * A blank transcript id in the data falls back to the current one, and a missing one stops the
     * restore.
     */
    private fun restoreRunningTabs(data: ComponentAnalysisData) {
        val rawTranscriptId = data.rawTranscriptId?.takeIf { it.isNotBlank() }
            ?: tabController.currentRawTranscriptId()
            ?: return
        if (!canRestoreIntoRunningPoll(data, rawTranscriptId)) return
        val isActivePoll = pollRawTranscriptId != null
        val hiddenKeys = AnalysisTemplateStore.loadHidden(activity, rawTranscriptId)
        // Requested keys are trimmed, blanks and duplicates dropped, and hidden keys left out.
        // Example: " a ", "a", "" and a hidden "b" give just "a".
        val requestedKeys = data.requestedComponents
            .orEmpty()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .filterNot { it in hiddenKeys }
        if (requestedKeys.isEmpty()) return

        // With an active poll, an existing tab joins only if it is already loading. Without one it
        // is reset to loading and redrawn. A key with no tab gets a new unselected loading tab.
        val runningStates = requestedKeys.mapNotNull { key ->
            val existingTab = tabController.analysisTabsByKey[key]
            if (existingTab != null) {
                val existingState = tabController.analysisTabStates[existingTab] ?: return@mapNotNull null
                if (isActivePoll) {
                    existingState.takeIf { it.status == AnalysisStatus.LOADING }
                } else {
                    existingState.apply {
                        status = AnalysisStatus.LOADING
                        result = null
                        normalized = null
                        errorMessage = null
                        tabController.renderIfCurrentAnalysis(existingState)
                    }
                }
            } else {
                val state = AnalysisTabState(
                    componentKey = key,
                    label = runningRestoreLabel(key, rawTranscriptId),
                    status = AnalysisStatus.LOADING
                )
                tabController.addAnalysisTab(state, select = false)
                state
            }
        }
        if (runningStates.isEmpty()) return

        // Example: a poll over a and b, with restored states for b and c, ends as a, the restored
        // b, then c.
        if (isActivePoll) {
            // 并入当前轮询：同键替换为恢复出的 tab，新键追加在后。
            val restoredByKey = runningStates.associateBy { it.componentKey }
            val mergedActiveStates = pollStates.map { active ->
                restoredByKey[active.componentKey] ?: active
            } + runningStates.filterNot { candidate ->
                pollStates.any { active -> active.componentKey == candidate.componentKey }
            }
            pollStates = mergedActiveStates
            return
        }

        // Without a poll the restore claims the in-flight flag itself, and taking the revision
        // after that bump keeps the snapshot matching the poll it starts.
        markAnalysisInFlight()
        latestRestoreSubmissionRevision = submissionRevision
        startPolling(rawTranscriptId, runningStates, singleFallback = false, analysisId = data.analysisId)
    }

    /**
     * Custom keys are titled from the local template first, then from a reusable template matched
     * by component key or by "custom:" plus its id; blank titles are skipped. Everything else uses
     * the renderer's label for the key.
     */
    private fun runningRestoreLabel(componentKey: String, rawTranscriptId: String): String {
        if (componentKey.startsWith("custom:")) {
            AnalysisTemplateStore.loadLocalTemplates(activity, rawTranscriptId)
                .firstOrNull { it.key == componentKey }
                ?.let { localTemplate ->
                    localTemplate.title.takeIf { it.isNotBlank() }?.let { return it }
                }
            tabController.reusableAnalysisTemplates
                .firstOrNull { template ->
                    template.componentKey == componentKey ||
                        template.templateId?.let { "custom:$it" } == componentKey
                }
                ?.title
                ?.takeIf { it.isNotBlank() }
                ?.let { return it }
        }
        return renderer.labelForComponentKey(componentKey, null)
    }

    private fun restoreSettledTabs(
        data: ComponentAnalysisData,
        results: Map<String, ComponentAnalysisResult>,
        requestedComponents: List<String>,
        topFailed: Boolean
    ) {
        // A blank id in the data falls back to the current transcript; with neither, no hidden
        // keys are applied.
        val rawTranscriptId = data.rawTranscriptId?.takeIf { it.isNotBlank() }
            ?: tabController.currentRawTranscriptId()
        val hiddenKeys = rawTranscriptId?.let { AnalysisTemplateStore.loadHidden(activity, it) } ?: emptySet()
        val requestedKeys = normalizedRequestedAnalysisKeys(requestedComponents)
        // Result keys are ordered standard keys first, in catalog order, then the rest in map
        // order; settledComponentKeys merges them with the requested list. Only keys with a result
        // or in the request are kept, and hidden keys are dropped.
        val orderedKeys = settledComponentKeys(
            resultKeys = (AnalysisComponentCatalog.standardKeys.filter(results::containsKey) + results.keys.filterNot {
                it in AnalysisComponentCatalog.standardKeys
            }),
            requestedComponents = requestedComponents
        ).filter { key -> results.containsKey(key) || key in requestedKeys }
            .filterNot(hiddenKeys::contains)

        orderedKeys.forEach { key ->
            val existing = tabController.analysisTabsByKey[key]?.let(tabController.analysisTabStates::get)
            val result = results[key]
            // A result is expected only for requested keys, so a missing result on an unrequested
            // key is not treated as an error; appliesTopLevelAnalysisFailure decides per key
            // whether the top-level failure applies.
            val normalized = normalizeAnalysisResult(
                result = result,
                expectedResult = key in requestedKeys,
                topLevelFailed = appliesTopLevelAnalysisFailure(
                    key,
                    requestedKeys,
                    topFailed
                )
            )
            // Legacy results may name themselves through their own title; other sources use the
            // restore label.
            val fallbackLabel = if (normalized.source == AnalysisResultSource.LEGACY) {
                renderer.labelForComponentKey(key, result?.title)
            } else {
                rawTranscriptId?.let { runningRestoreLabel(key, it) } ?: renderer.labelForComponentKey(key, null)
            }
            val title = resolvedAnalysisTitle(normalized, fallbackLabel)
            val state = AnalysisTabState(
                componentKey = key,
                label = title,
                fallbackLabel = fallbackLabel,
                status = normalized.status,
                result = result,
                normalized = normalized,
                errorMessage = result?.error?.message
                    ?: data.error?.message?.takeIf { key in requestedKeys && topFailed }
            )
            // New tabs are added unselected. Existing tabs keep their state object and are updated
            // in place, so the open tab and its key map entry stay valid.
            if (existing == null) {
                tabController.addAnalysisTab(state, select = false)
                logDiagnostics(state, normalized)
            } else {
                existing.status = state.status
                existing.result = state.result
                existing.normalized = state.normalized
                existing.errorMessage = state.errorMessage
                tabController.updateAnalysisTabLabel(existing, title)
                tabController.renderIfCurrentAnalysis(existing)
                logDiagnostics(existing, normalized)
            }
        }
    }

    // ---- 重试 / 自定义分析 / 可重用模板 ----

    fun retryAnalysis(state: AnalysisTabState) {
        // Retrying a sample tab re-enables its demo result and shows a restored toast.
        if (activity.isSampleCard) {
            displaySample(listOf(state.componentKey), regenerated = true)
            return
        }
        if (activity.interceptWrite()) return
        if (blockedByAiConsent { retryAnalysis(state) }) return
        if (guardInFlight()) return
        // The snapshot is taken before any change, so a dedup or rejection can put the tab back as
        // it was.
        val previousSnapshot = state.snapshot()
        val rawTranscriptId = tabController.currentRawTranscriptId()
        if (rawTranscriptId.isNullOrBlank()) {
            toastMissingTranscript()
            return
        }
        // A custom key whose spec cannot be resolved ends the retry quietly, before the in-flight
        // flag is set.
        val customSpec = if (state.componentKey.startsWith("custom:")) {
            resolveCustomSpec(state) ?: return
        } else {
            null
        }
        customSpec?.let { state.customSpec = it }

        // The label returns to the fallback while the new run loads.
        tabController.updateAnalysisTabLabel(state, state.fallbackLabel)
        markAnalysisInFlight()
        val capturedRawTranscriptId = rawTranscriptId
        runComponentAnalysisForState(
            rawTranscriptId = capturedRawTranscriptId,
            state = state,
            request = ComponentAnalysisRequest(
                requestedComponents = listOf(state.componentKey),
                customComponents = customSpec?.let { listOf(it) }
            ),
            onDedup = {
                state.restore(previousSnapshot)
                renderRestoredState(state)
            },
            onRejected = {
                recoverRejectedAnalysisSubmission(
                    listOf(state to previousSnapshot),
                    ::renderRestoredState,
                    ::rollbackTab
                )
            }
        )
    }

    /**
     * Sample tabs can be retried only while the sample is current and has a result for the key;
     * other tabs also need a resolvable spec when their key is custom.
     */
    fun canRetryAnalysis(state: AnalysisTabState): Boolean {
        if (activity.isSampleCard) {
            return sampleIsCurrent() && sampleResults?.containsKey(state.componentKey) == true
        }
        val hasUnresolvableCustomSpec = state.componentKey.startsWith("custom:") &&
            resolveCustomSpec(state) == null
        return shouldOfferAnalysisRetry(state.status, state.componentKey, !hasUnresolvableCustomSpec)
    }

    /**
     * An existing spec is reused. Local keys are looked up in the local templates for the current
     * transcript. Other custom keys use the text after "custom:" as the template id, so
     * "custom:t1" gives t1 and a bare "custom:" gives null.
     */
    private fun resolveCustomSpec(state: AnalysisTabState): ComponentAnalysisCustomSpec? {
        state.customSpec?.let { return it }
        if (!state.componentKey.startsWith("custom:")) return null
        if (state.componentKey.startsWith("custom:local_")) {
            val rawTranscriptId = tabController.currentRawTranscriptId() ?: return null
            val localTemplate = AnalysisTemplateStore.loadLocalTemplates(activity, rawTranscriptId)
                .firstOrNull { it.key == state.componentKey } ?: return null
            return ComponentAnalysisCustomSpec(
                key = state.componentKey,
                title = localTemplate.title,
                promptContent = localTemplate.promptContent
            )
        }

        val templateId = state.componentKey.removePrefix("custom:")
            .takeIf { it.isNotBlank() } ?: return null
        return ComponentAnalysisCustomSpec(
            key = state.componentKey,
            title = state.normalized?.let { resolvedAnalysisTitle(it, state.fallbackLabel) }
                ?: state.fallbackLabel,
            templateId = templateId
        )
    }

    /**
     * Sample cards cannot delete. A server template is deleted remotely and then dropped from the
     * reusable list; an option with no id is a local template, removed at once by its key.
     */
    fun deleteReusableAnalysisTemplate(
        option: FigAnalysisOption,
        sheet: FigNewAnalysisSheet
    ) {
        if (activity.isSampleCard) return
        val templateId = option.templateId?.takeIf { it.isNotBlank() }
        if (templateId != null) {
            val disposable = ComponentAnalysisRepository.subscribeUi(ComponentAnalysisRepository.deleteTemplate(templateId)) { result ->
                if (activity.isFinishing || activity.isDestroyed) return@subscribeUi
                when (result) {
                    is ComponentAnalysisCallResult.Success -> {
                        tabController.reusableAnalysisTemplates = tabController.reusableAnalysisTemplates
                            .filterNot { it.templateId == templateId }
                        // The sheet is refreshed only while it is still attached.
                        if (sheet.isAdded) {
                            sheet.updateTemplateOptions(
                                tabController.analysisTemplateOptions(tabController.reusableAnalysisTemplates)
                            )
                        }
                    }

                    is ComponentAnalysisCallResult.Unauthorized -> {
                        Toast.makeText(activity, R.string.fig_note_action_failed, Toast.LENGTH_SHORT).show()
                    }

                    is ComponentAnalysisCallResult.Failure -> {
                        Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            activity.disposables.add(disposable)
            return
        }

        val rawTranscriptId = tabController.currentRawTranscriptId() ?: return
        AnalysisTemplateStore.removeLocalTemplate(activity, rawTranscriptId, option.key)
        if (sheet.isAdded) {
            sheet.updateTemplateOptions(
                tabController.analysisTemplateOptions(tabController.reusableAnalysisTemplates)
            )
        }
    }

    // ---- 加载 latest（maybeLoadLatest -> 换底盘 -> restoreSample -> displaySample）----

    fun maybeLoadLatestComponentAnalysis(rawTranscriptId: String?) {
        // Blank ids are ignored. A different transcript from the one loaded, or from the one
        // polled when nothing is loaded, first resets every tab and callback.
        val resolvedTranscriptId = rawTranscriptId?.takeIf { it.isNotBlank() } ?: return
        lastVisibleLatestRawId = resolvedTranscriptId
        val loadedRawId = tabController.latestAnalysisLoadedRawId ?: pollRawTranscriptId
        if (loadedRawId != null && loadedRawId != resolvedTranscriptId) {
            resetForReplacedTranscript()
        }
        // While a submission is running no load starts, and the reset above has already cleared
        // the flag when the transcript changed.
        if (analysisInFlight) return
        // With no display ticket the load waits for the next visible start.
        val displayTicket = activity.dataLoader.displayReads.ticket() ?: run {
            needsVisibleLatest = true
            return
        }
        val gates = AccountEpochGates.get(activity.applicationContext)
        val accountSnapshot = gates.snapshot()
        // Without an owner fingerprint nothing loads.
        val owner = accountSnapshot.ownerFingerprint?.let(gates::capture) ?: return
        if (activity.isSampleCard &&
            owner != entryAccount) {
            retireSampleRead()
            return
        }
        // A stored sample read is shown at once from local data, before the network check below
        // confirms it.
        if (activity.isSampleCard && !sampleIsCurrent() &&
            AnalysisTemplateStore.hasSampleRead(activity, resolvedTranscriptId)) {
            restoreSample(resolvedTranscriptId, owner)
        }
        // Example: with "r1" loaded and no refetch requested, asking for "r1" returns here; asking
        // for "r2" resets above and then fetches.
        if (loadedRawId == resolvedTranscriptId && !needsVisibleLatest) return
        needsVisibleLatest = false
        tabController.latestAnalysisLoadedRawId = resolvedTranscriptId
        val guardToken = transcriptEpoch
        val submitToken = submissionRevision
        // The sample read revision is captured before the request, so a change to the sample read
        // during the request can be detected.
        val sampleRevision = if (activity.isSampleCard) AnalysisTemplateStore.sampleReadRevision(resolvedTranscriptId, owner) else null
        val disposable = ComponentAnalysisRepository.subscribeUi(ComponentAnalysisRepository.getLatest(resolvedTranscriptId)) { result ->
            if (!activity.dataLoader.displayReads.accepts(displayTicket)) return@subscribeUi
            // A changed account snapshot or invalid owner drops the reply. A running or newer
            // submission defers it by asking for a refetch instead of overwriting newer tabs.
            if (accountSnapshot != gates.snapshot() || !gates.isTokenValid(owner)) return@subscribeUi
            if (analysisInFlight || submitToken != submissionRevision) {
                needsVisibleLatest = true
                return@subscribeUi
            }
            if (activity.isFinishing || activity.isDestroyed) return@subscribeUi
            if (guardToken != transcriptEpoch) return@subscribeUi
            if (activity.isSampleCard) {
                val currentRevision = AnalysisTemplateStore.sampleReadRevision(resolvedTranscriptId, owner)
                if (sampleRevision == null || sampleRevision != currentRevision) {
                    retireSampleRead()
                    return@subscribeUi
                }
                // For sample cards, an accepted read is recorded as true and shown, but only if
                // the record is still at the captured revision. A rejected or empty read, or a 403
                // or 404 reply, records false and retires the sample; other failures change
                // nothing.
                when (result) {
                    is ComponentAnalysisCallResult.Success -> {
                        val sampleRead = result.data
                        if (sampleRead == null ||
                            !SampleAnalysisDemo.acceptsRead(activity.mCardId,
                                resolvedTranscriptId, sampleRead)) {
                            retireSampleRead()
                            AnalysisTemplateStore.rememberSampleReadIfCurrent(
                                activity, resolvedTranscriptId, false, owner)
                        } else if (!AnalysisTemplateStore.rememberSampleReadIfCurrent(
                                activity, resolvedTranscriptId, true, owner, sampleRevision)) {
                            retireSampleRead()
                        } else restoreSample(resolvedTranscriptId, owner)
                    }

                    is ComponentAnalysisCallResult.Failure -> {
                        if (result.httpStatus == 403 || result.httpStatus == 404) {
                            retireSampleRead()
                            AnalysisTemplateStore.rememberSampleReadIfCurrent(
                                activity, resolvedTranscriptId, false, owner)
                        }
                    }

                    is ComponentAnalysisCallResult.Unauthorized -> retireSampleRead()
                }
                return@subscribeUi
            }
            // Only a successful reply with data rebuilds tabs; failures keep what is shown.
            if (result is ComponentAnalysisCallResult.Success) {
                result.data?.let { restoreComponentAnalysisTabs(it) }
            }
        }
        activity.dataLoader.displayReads.track(displayTicket, disposable)
    }

    /**
     * The sample counts as current only when the owner is set, its raw id is the current
     * transcript, maps to this card and still has a stored read, and the owner token is valid.
     */
    private fun sampleIsCurrent(): Boolean {
        val token = sampleOwner ?: return false
        return sampleRawId == tabController.currentRawTranscriptId()
            && SampleAnalysisDemo.canonicalCardId(sampleRawId.orEmpty()) == activity.mCardId
            && AccountEpochGates.get(activity).isTokenValid(token)
            && AnalysisTemplateStore.hasSampleRead(activity, sampleRawId.orEmpty())
    }

    /**
     * Regular cards defer to the activity's write check. Sample cards allow interaction only while
     * the sample is current, and otherwise show a failure toast and block.
     */
    fun interceptAnalysisInteraction(): Boolean {
        if (!activity.isSampleCard) return activity.interceptWrite()
        if (sampleIsCurrent()) return false
        Toast.makeText(activity, R.string.fig_note_action_failed, Toast.LENGTH_SHORT).show()
        return true
    }

    /**
     * The false read is recorded only while the sample was still current, which is checked before
     * its fields are cleared; on sample cards all tabs are then reset.
     */
    fun retireSampleRead() {
        if (sampleIsCurrent()) sampleRawId?.let {
            sampleOwner?.let { owner -> AnalysisTemplateStore.rememberSampleReadIfCurrent(activity, it, false, owner) }
        }
        sampleOwner = null
        sampleRawId = null
        sampleResults = null
        if (activity.isSampleCard) resetForReplacedTranscript()
    }

    /**
     * The read must belong to this card and be stored; if demo results cannot be loaded, nothing
     * changes.
     */
    private fun restoreSample(rawTranscriptId: String, owner: AccountEpochToken) {
        if (SampleAnalysisDemo.canonicalCardId(rawTranscriptId) != activity.mCardId ||
            !AnalysisTemplateStore.hasSampleRead(activity, rawTranscriptId)) return
        val results = SampleAnalysisDemo.load(activity, rawTranscriptId) ?: return
        sampleOwner = owner
        sampleRawId = rawTranscriptId
        // 演示用的自定义分析显示本地化的样片标题。
        sampleResults = results.mapValues { (key, result) ->
            if (key == "custom:demo") {
                result.copy(
                    title = activity.getString(R.string.sample_analysis_custom_title),
                    displayTitle = activity.getString(R.string.sample_analysis_custom_title)
                )
            } else {
                result
            }
        }
        // Tabs are built from the demo results and the keys enabled so far.
        restoreComponentAnalysisTabs(
            SampleAnalysisDemo.document(
                rawTranscriptId,
                sampleResults.orEmpty(),
                AnalysisTemplateStore.sampleEnabled(activity, rawTranscriptId)
            )
        )
    }

    // ---- 样片行为 ----

    private fun displaySample(keys: List<String>, regenerated: Boolean = false) {
        // Only keys with a demo result are used. Example: asking for summary and x when only
        // summary has a result enables summary alone.
        if (interceptAnalysisInteraction()) return
        val rawTranscriptId = sampleRawId ?: return
        val owner = sampleOwner ?: return
        val results = sampleResults ?: return
        val sampleKeys = keys.filter(results::containsKey)
        val updated = AnalysisTemplateStore.sampleEnabled(activity, rawTranscriptId) + sampleKeys
        // Both store writes are conditional on the owner; if either is refused, the tabs are left
        // unchanged.
        if (!AnalysisTemplateStore.rememberSampleEnabledIfCurrent(
                activity, rawTranscriptId, updated, owner)) return
        if (!AnalysisTemplateStore.changeSampleHiddenIfCurrent(
                activity, rawTranscriptId, sampleKeys, false, owner)) return
        restoreComponentAnalysisTabs(SampleAnalysisDemo.document(rawTranscriptId, results, updated))
        // The first enabled key's tab is selected with animation.
        sampleKeys.firstOrNull()?.let { key ->
            tabController.analysisTabsByKey[key]?.let { tabController.selectAnalysisTab(it, animate = true) }
        }
        if (regenerated) Toast.makeText(activity, R.string.sample_analysis_restored, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns whether the hidden state was stored; it is false when the sample is not current.
     */
    fun hideSampleAnalysis(componentKey: String): Boolean {
        if (!sampleIsCurrent()) return false
        val owner = sampleOwner ?: return false
        val rawTranscriptId = sampleRawId ?: return false
        return AnalysisTemplateStore.changeSampleHiddenIfCurrent(
            activity, rawTranscriptId, listOf(componentKey), true, owner)
    }

    /**
     * The dialog's primary action enables the custom demo result.
     */
    fun showSampleOverview() {
        if (interceptAnalysisInteraction()) return
        FigDialog.Builder(activity)
            .setTitle(R.string.sample_analysis_custom_title)
            .setMessage(R.string.sample_analysis_custom_notice)
            .setPrimaryAction(R.string.sample_analysis_view) {
                displaySample(listOf("custom:demo"))
            }
            .show()
    }

    // ---- 隐藏 / Restore（hiddenAnalysisChoices → restoreHiddenAnalysis）----

    fun hiddenAnalysisChoices(): List<Pair<String, String>> {
        // Choices are the stored hidden keys that the last snapshot still has, sorted and
        // labelled. Example: hidden b and z with available a and b give just b.
        val rawTranscriptId = tabController.currentRawTranscriptId()
            ?: return emptyList()
        val data = latestRestoreData ?: return emptyList()
        // 只接受属于当前转写与有效账户的快照。
        if (!data.rawTranscriptId.isNullOrBlank() && data.rawTranscriptId != rawTranscriptId) return emptyList()
        val gate = AccountEpochGates.get(activity)
        val owner = latestRestoreOwner ?: return emptyList()
        if (!gate.isTokenValid(owner)) return emptyList()
        val results = mergedRestorableAnalysisResults(data)
        val availableKeys = results.keys + data.requestedComponents.orEmpty()
        val hiddenKeys = AnalysisTemplateStore.loadHidden(activity, rawTranscriptId)
        return (hiddenKeys intersect availableKeys.toSet()).sorted().map { key ->
            key to renderer.labelForComponentKey(key, results[key]?.title)
        }
    }

    /**
     * Sample cards re-enable the demo result instead. A tab hidden locally is restored first and
     * ends the call.
     */
    fun restoreHiddenAnalysis(componentKey: String) {
        if (activity.isSampleCard) {
            displaySample(listOf(componentKey))
            return
        }

        if (tabController.restoreLocallyHiddenAnalysis(componentKey)) return

        val rawTranscriptId = tabController.currentRawTranscriptId()
        // The key must be among the current choices, which also checks snapshot ownership and
        // transcript.
        if (componentKey !in hiddenAnalysisChoices().map { it.first }) return
        if (rawTranscriptId == null) return
        val data = latestRestoreData ?: return
        if (isRunningAnalysisStatus(data.status) &&
            componentKey in normalizedRequestedAnalysisKeys(data.requestedComponents) &&
            !canRestoreIntoRunningPoll(data, rawTranscriptId)
        ) {
            // 运行中的请求组件只能并入可接管的轮询。
            return
        }
        // The key is unhidden before the restore so the settled and running paths do not skip it;
        // if no tab appears it is hidden again, keeping the store in line with the tabs.
        AnalysisTemplateStore.unhide(activity, rawTranscriptId, componentKey)
        restoreComponentAnalysisTabs(data, componentKey)
        val tab = tabController.analysisTabsByKey[componentKey]
        if (tab == null) {
            AnalysisTemplateStore.hide(activity, rawTranscriptId, componentKey)
        } else {
            tabController.selectAnalysisTab(tab, animate = false)
        }
    }

    // ---- 不变量卫兵 / 中断裁决 ----

    private fun blockedByAiConsent(resume: () -> Unit): Boolean {
        // Returns true when the caller must stop now. Any earlier consent dialog is dismissed
        // first so only one is open, and the resumed call runs only if the activity is still
        // alive.
        if (AiConsentGate.isAccepted()) return false
        aiConsentDialog?.dismiss()
        aiConsentDialog = AiConsentGate.ensureAccepted(activity, onAccepted = {
            if (!activity.isFinishing && !activity.isDestroyed) resume()
        })
        return true
    }

    /**
     * Shows the in-flight toast when refusing, so every entry point reports a busy state the same
     * way.
     */
    private fun guardInFlight(): Boolean {
        if (analysisInFlight) {
            toastInFlight()
            return true
        }
        return false
    }

    private fun toastInFlight() {
        Toast.makeText(activity, R.string.fig_component_analysis_in_flight, Toast.LENGTH_SHORT).show()
    }

    /**
     * The revision bump comes first, so data captured before this call is already treated as
     * stale.
     */
    private fun markAnalysisInFlight() {
        submissionRevision += 1
        analysisInFlight = true
    }

    private fun clearInFlight() {
        analysisInFlight = false
    }

    private fun toastMissingTranscript() {
        Toast.makeText(activity, R.string.fig_component_analysis_missing_transcript, Toast.LENGTH_SHORT).show()
    }

    /**
     * Looks the tab up by the state's current key, so a placeholder that was given its canonical
     * key is still found.
     */
    internal fun rollbackTab(state: AnalysisTabState) {
        tabController.analysisTabsByKey[state.componentKey]?.let(tabController::rollbackAnalysisTab)
    }

    /**
     * Legacy fallback diagnostics are logged at info level and every other code as a warning.
     */
    private fun logDiagnostics(state: AnalysisTabState, normalized: NormalizedAnalysisResult) {
        normalized.diagnostics.forEach { code ->
            val message = "component-analysis diagnostic component=${state.componentKey} " +
                "status=${normalized.status} source=${normalized.source} code=$code"
            if (code == AnalysisDiagnosticCode.LEGACY_FALLBACK) {
                Log.i(TAG, message)
            } else {
                Log.w(TAG, message)
            }
        }
    }

    // ---- 请求单发（runComponentAnalysisForStates）----

    private fun runComponentAnalysisForStates(
        rawTranscriptId: String,
        states: List<AnalysisTabState>,
        request: ComponentAnalysisRequest,
        onDedup: () -> Unit,
        onRejected: () -> Unit
    ) {
        // Each state is reset to loading with the fallback label before the request. Success goes
        // to handlePostSuccess, which either settles, dedups or starts a poll; both error branches
        // clear the flag here. Results are matched by key only, as singleFallback is false.
        states.forEach { state ->
            state.status = AnalysisStatus.LOADING
            state.errorMessage = null
            state.result = null
            state.normalized = null
            tabController.updateAnalysisTabLabel(state, state.fallbackLabel)
            tabController.renderIfCurrentAnalysis(state)
        }
        val token = transcriptEpoch
        val disposable = ComponentAnalysisRepository.subscribeUi(ComponentAnalysisRepository.runAnalysis(rawTranscriptId, request)) { result ->
            if (activity.isFinishing || activity.isDestroyed) return@subscribeUi
            if (token != transcriptEpoch) return@subscribeUi
            when (result) {
                is ComponentAnalysisCallResult.Success -> {
                    handlePostSuccess(rawTranscriptId, states, result.data, singleFallback = false, onDedup)
                }

                is ComponentAnalysisCallResult.Unauthorized -> {
                    val message = activity.getString(R.string.fig_note_action_failed)
                    failBatch(states, message)
                    clearInFlight()
                }

                is ComponentAnalysisCallResult.Failure -> {
                    handlePostFailure(states, result, onRejected)
                    clearInFlight()
                }
            }
        }
        activity.disposables.add(disposable)
    }

    /**
     * Same flow as the multi-state version for one tab, but singleFallback is true, so a single
     * result may be matched even when its key differs from the tab's.
     */
    private fun runComponentAnalysisForState(
        rawTranscriptId: String,
        state: AnalysisTabState,
        request: ComponentAnalysisRequest,
        onDedup: () -> Unit,
        onRejected: () -> Unit
    ) {
        state.status = AnalysisStatus.LOADING
        state.errorMessage = null
        state.result = null
        state.normalized = null
        tabController.updateAnalysisTabLabel(state, state.fallbackLabel)
        tabController.renderIfCurrentAnalysis(state)

        val states = listOf(state)
        val token = transcriptEpoch
        val disposable = ComponentAnalysisRepository.subscribeUi(ComponentAnalysisRepository.runAnalysis(rawTranscriptId, request)) { result ->
            if (activity.isFinishing || activity.isDestroyed) return@subscribeUi
            if (token != transcriptEpoch) return@subscribeUi
            when (result) {
                is ComponentAnalysisCallResult.Success -> {
                    handlePostSuccess(rawTranscriptId, states, result.data, singleFallback = true, onDedup)
                }

                is ComponentAnalysisCallResult.Unauthorized -> {
                    val message = activity.getString(R.string.fig_note_action_failed)
                    failBatch(states, message)
                    clearInFlight()
                }

                is ComponentAnalysisCallResult.Failure -> {
                    handlePostFailure(states, result, onRejected)
                    clearInFlight()
                }
            }
        }
        activity.disposables.add(disposable)
    }

    /**
     * Polls run every 2000 ms, for at most 180 attempts or 3 transient errors in a row.
     */
    companion object {
        private const val POLL_INTERVAL_MS = 2000L
        private const val POLL_MAX_ATTEMPTS = 180
        private const val POLL_MAX_ERRORS = 3
        private const val TAG = "AnalysisRunner"
    }
}
