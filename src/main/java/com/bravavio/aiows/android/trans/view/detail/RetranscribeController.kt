/*
 * Connects the retranscribe state machine in session to this detail screen. Card data from
 * activity.dataLoader enters through onCardRendered and onDetailFetched, which update session,
 * call render(), deliver any notice and reschedule the poll timer; each poll tick calls
 * refreshForRetranscribe, which closes the loop. A submission passes through the AI consent gate
 * and the language sheet, then goes to RetranscribeRepository or to the activity's fixture, and
 * its result is handled on the main thread. Lifecycle calls gate the rest: notices that arrive
 * while stopped are held until onStart, polling runs only while started, and setup() wires the
 * failure banner buttons once.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.app.Dialog
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.feedback.FailureFeedback
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.common.utils.dpToPx
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.databinding.ViewRetranscribeFailedBinding
import com.bravavio.aiows.android.databinding.ViewRetranscribeProcessingBinding
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.language.RecognizedLanguage
import com.bravavio.aiows.android.trans.language.RecordingTranscribeLanguageSheet
import com.bravavio.aiows.android.trans.language.TranscribeLanguage
import com.bravavio.aiows.android.trans.language.TranscribeLanguageMode
import com.bravavio.aiows.android.trans.language.TranscriptionLanguageRepository
import com.bravavio.aiows.android.trans.retranscribe.RetranscribeDismissedFailures
import com.bravavio.aiows.android.trans.retranscribe.RetranscribeMarker
import com.bravavio.aiows.android.trans.retranscribe.RetranscribePollSchedule
import com.bravavio.aiows.android.trans.retranscribe.RetranscribeRepository
import com.bravavio.aiows.android.trans.retranscribe.RetranscribeSession
import com.bravavio.aiows.android.trans.retranscribe.RetranscribeSubmitResult
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Activity 内的连线层：转写进行中的交互禁用 + 重新转录的全套 UX。
 *
 * 状态判定由纯状态机 [RetranscribeSession] 负责；这里只管 Activity 绑定物——网络、对话框、横幅视图、Snackbar。
 */
internal class RetranscribeController(
    private val activity: RecordingDetailV3Activity,
    private val binding: ActivityFigRecordingDetailBinding,
) {

    /**
     * The dismissed-failure predicate reads cardId() each time it is evaluated, so it checks
     * RetranscribeDismissedFailures against whatever card id the activity holds at that moment,
     * keyed by that id plus the task id.
     */
    private val session = RetranscribeSession { taskId ->
        RetranscribeDismissedFailures.isDismissed(cardId(), taskId)
    }

    /** 进行中 loading 的两个落点：摘要卡 / 转写折叠头。 */
    private val processingViews = listOf(
        binding.retranscribeProcessingSummary,
        binding.recordingTranscriptHeader.retranscribeProcessing,
    )
    /**
     * Failure banners in the same two places; render() shows or hides both together, and setup()
     * gives both the same retry and close actions.
     */
    private val failedViews = listOf(
        binding.retranscribeFailedSummary,
        binding.recordingTranscriptHeader.retranscribeFailed,
    )

    /**
     * The failure snackbar on screen; its dismiss callback clears this only if it still points at
     * that bar, so an old bar's late dismissal cannot null a newer one.
     */
    private var snackbar: Snackbar? = null
    /**
     * At most one pending poll posted on binding.root, kept so cancelPoll can remove it.
     */
    private var pollRunnable: Runnable? = null
    /**
     * elapsedRealtime when polling began for the current run; 0 means unset. It is reset only when
     * session stops processing, so a stop/start cycle keeps the original start.
     */
    private var pollStartedAtMs = 0L
    /**
     * A notice held while stopped; only the latest survives, because a second one overwrites it.
     */
    private var pendingNotice: RetranscribeSession.Notice? = null
    /**
     * True between onStart and onStop; gates both notice delivery and polling.
     */
    private var started = false
    /**
     * True while a submit request is in flight; it blocks concurrent submits and disables the
     * retry buttons in render().
     */
    private var submitting = false
    /**
     * Set while the sheet's language list is being fetched, so repeated taps cannot open a second
     * fetch and sheet.
     */
    private var loadingLanguages = false
    /**
     * Makes prefetchLanguagesOnce run its fetch at most once for this controller.
     */
    private var languagesRequested = false
    private var languageSheet: Dialog? = null
    private var consentDialog: FigDialog? = null

    /** 一次性绑定：两处失败横幅的重试 / 关闭动作。 */
    fun setup() {
        // Both banner instances get identical handlers, so either retry or close affects the
        // single banner held by session.
        failedViews.forEach { bindings ->
            bindings.retranscribeFailedRetry.setOnClickListener {
                // Retry resubmits with the failed run's language and no sheet; if the banner was
                // cleared meanwhile, the click does nothing.
                session.banner?.let { banner -> submit(banner.language, null) }
            }
            bindings.retranscribeFailedClose.setOnClickListener { dismissBanner() }
        }
    }

    /** 会话当前的详情 generation。 */
    fun detailGeneration(): Int = session.detailGeneration

    /** 重新转录是否进行中（供反馈入口判断）。 */
    fun isProcessingForFeedback(): Boolean = session.isProcessing

    /** 更多菜单项：HIDDEN → 无；AVAILABLE → 点击打开语言面板；PROCESSING → 无点击动作。 */
    fun moreMenuEntry(): RecordingMoreActionSheet.Retranscribe? = when (session.entry) {
        // HIDDEN yields no menu item, AVAILABLE opens the sheet, and PROCESSING shows the item
        // with a null action so it stays visible but inert.
        RetranscribeSession.Entry.HIDDEN -> null
        RetranscribeSession.Entry.AVAILABLE -> RecordingMoreActionSheet.Retranscribe { openSheet() }
        RetranscribeSession.Entry.PROCESSING -> RecordingMoreActionSheet.Retranscribe(null)
    }

    /**
     * 操作拦截门板：进行中 → toast 并拒绝。
     */
    fun interceptWhileProcessing(): Boolean {
        // A true result means the caller must abort its action; false lets it proceed untouched.
        if (!session.isProcessing) return false
        toastInProgress()
        return true
    }

    /**
     * 操作被服务端以"进行中"拒绝：提示并刷新以对齐状态。
     */
    fun onRejectedAsInProgress() {
        toastInProgress()
        // The server disagrees with local state, so a refresh is requested to bring session back
        // in line.
        activity.dataLoader.refreshForRetranscribe()
    }

    private fun toastInProgress() =
        ToastHelper.showMessage(activity, R.string.retranscribe_in_progress_hint)

    /** 卡片渲染（含缓存先渲）：用缓存中的 marker 预置会话状态。 */
    fun onCardRendered(card: CardVo?) {
        // The before/after comparison means render and poll only run when the processing flag
        // flips; a cached card with unchanged state causes no UI work.
        val wasProcessing = session.isProcessing
        session.seedFromCache(RetranscribeMarker.of(card?.payload?.temp?.retranscribe))
        if (session.isProcessing != wasProcessing) {
            render()
            schedulePoll()
        }
    }

    /**
     * 同一次 run 是否仍在进行中。
     */
    fun isUnchangedWhileProcessing(card: CardVo): Boolean =
        session.isSameRunStillProcessing(RetranscribeMarker.of(card.payload?.temp?.retranscribe))

    /** 详情拉取完成：更新会话状态、渲染并投递通知。 */
    fun onDetailFetched(card: CardVo, requestedAtGeneration: Int) {
        // Passes the generation captured when the fetch was requested (see detailGeneration()) so
        // session can weigh it against its own.
        val notice = session.onDetail(RetranscribeMarker.of(card.payload?.temp?.retranscribe), requestedAtGeneration)
        // Runs before render() so that, once languages arrive, its callback re-renders the
        // processing text with a language name.
        prefetchLanguagesOnce()
        render()
        notice?.let(::deliver)
        // 仍在进行中则继续挂轮询定时器。
        schedulePoll()
    }

    /** 拉取失败：重挂轮询定时器。 */
    fun onDetailFetchFailed() = schedulePoll()

    /**
     * Flushes a held notice before refreshing; the refresh then leads back to schedulePoll through
     * the detail callbacks.
     */
    fun onStart() {
        started = true
        pendingNotice?.let {
            pendingNotice = null
            // pendingNotice is cleared first and started is already true, so deliver shows the
            // notice instead of queueing it again.
            deliver(it)
        }
        // 回到前台时若仍在进行中，刷新一次。
        if (session.isProcessing) activity.dataLoader.refreshForRetranscribe()
    }

    /**
     * Cancels the timer but keeps pollStartedAtMs, so after restart the schedule continues from
     * the run's original start.
     */
    fun onStop() {
        started = false
        cancelPoll()
    }

    /**
     * Dismisses every dialog and bar this controller owns; in-flight requests are in
     * activity.disposables, and their callbacks check alive().
     */
    fun onDestroy() {
        cancelPoll()
        languageSheet?.dismiss()
        languageSheet = null
        consentDialog?.dismiss()
        consentDialog = null
        snackbar?.dismiss()
        snackbar = null
    }

    // ---- sheet ----

    private fun openSheet() {
        // Rechecked on every entry, including a resume after consent, since state may change while
        // the consent dialog is open.
        if (session.entry != RetranscribeSession.Entry.AVAILABLE) return
        // 未同意 AI 授权则先弹授权，同意后再打开。
        if (blockedByAiConsent(resume = { openSheet() })) return
        // A sheet already showing or a fetch in progress makes repeat taps no-ops.
        if (languageSheet?.isShowing == true) return
        if (loadingLanguages) return
        // 语言清单已加载则直接展示，否则先拉取。
        if (languagesLoaded()) showSheet(languages())
        else {
            // A failed fetch delivers an empty list, so the sheet still opens, with no languages
            // to pick.
            loadingLanguages = true
            refreshLanguages { loaded ->
                loadingLanguages = false
                showSheet(loaded)
            }
        }
    }

    /**
     * Languages can arrive after the run started elsewhere, so availability is checked again
     * before showing.
     */
    private fun showSheet(languages: List<TranscribeLanguage>) {
        if (session.entry != RetranscribeSession.Entry.AVAILABLE) return
        // 面板打开期间若卡片、原始转写、检测语言或账号已变化，则视为不再有效。
        val account = RecordingAudioSource.captureAccount(activity)
        val cardId = cardId()
        val rawTranscriptId = activity.mCard?.payload?.links?.rawTranscriptId
        val detected = session.detectedLanguage
        val sheet = RecordingTranscribeLanguageSheet.showForRetranscribe(
            activity,
            languages,
            currentCode = activity.mCard?.payload?.info?.transcribeLanguage,
            detectedCode = detected,
            stillCurrent = {
                alive() &&
                    session.entry == RetranscribeSession.Entry.AVAILABLE &&
                    cardId() == cardId &&
                    activity.mCard?.payload?.links?.rawTranscriptId == rawTranscriptId &&
                    session.detectedLanguage == detected &&
                    (account?.let { RecordingAudioSource.isCurrent(activity, it) }
                        ?: (activity.retranscribeFixture != null))
            },
            onPick = ::submit,
        )
        // Clears the field only if it still refers to this sheet, so a stale sheet's dismissal
        // leaves a newer one tracked.
        sheet.setOnDismissListener { if (languageSheet === sheet) languageSheet = null }
        languageSheet = sheet
    }

    // ---- submit ----

    /**
     * 提交重新转录：语言面板、失败横幅与失败 Snackbar 的重试共用此入口。
     */
    private fun submit(
        language: String?,
        sheet: RecordingTranscribeLanguageSheet.Submission?,
    ) {
        // A second submit is not queued; its sheet is just unlocked so the user can act again.
        if (submitting) {
            // 已在提交中：仅解锁面板。
            sheet?.unlock()
            return
        }
        // After consent, resume re-enters submit from the top; declining unlocks the sheet.
        if (blockedByAiConsent(resume = { submit(language, sheet) }, onDeclined = { sheet?.unlock() })) return

        // Rendering before the request disables the retry buttons for the whole flight.
        submitting = true
        render()
        val fixture = activity.retranscribeFixture
        // With a fixture the request runs the fixture's submit on the io scheduler instead of the
        // repository.
        val request = if (fixture == null) {
            RetranscribeRepository.submit(cardId(), language)
        } else {
            Single.fromCallable { fixture.submit(language) }
        }
        activity.disposables.add(
            request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // 任何错误都按提交失败处理
                .onErrorReturn { error ->
                    Log.w(TAG, "retranscribe not submitted: ${error.javaClass.simpleName}")
                    // Every error, of any type, collapses to Failed, so onSubmitResult sees only
                    // result values.
                    RetranscribeSubmitResult.Failed
                }
                .subscribe { result ->
                    submitting = false
                    // submitting is reset before the alive check, so it is false even if the
                    // result is dropped.
                    if (!alive()) return@subscribe
                    onSubmitResult(result, sheet)
                },
        )
    }

    private fun onSubmitResult(
        result: RetranscribeSubmitResult,
        sheet: RecordingTranscribeLanguageSheet.Submission?,
    ) {
        when (result) {
            is RetranscribeSubmitResult.Accepted -> {
                // Accepted closes the sheet and clears an earlier failure snackbar before session
                // switches to the new task.
                sheet?.close()
                // 新一轮开始：关掉上次的失败 Snackbar
                snackbar?.dismiss()
                session.onAccepted(result.taskId, result.language)
                // 刷新详情以拿到进行中的卡片
                activity.dataLoader.refreshForRetranscribe()
                // Polling starts right away if session now reports processing, instead of waiting
                // for the refresh.
                schedulePoll()
            }
            // Quota exhaustion keeps the sheet open with the message; a toast is used only when
            // there is no sheet or it could not show the failure.
            RetranscribeSubmitResult.QuotaExhausted -> {
                val message = QuotaResetDate.retryStillExhausted(activity)
                if (sheet?.showFailure(message) != true) {
                    ToastHelper.showMessage(activity, message)
                }
            }
            // NoAudio and Unavailable close the sheet; Unavailable also refreshes to resync state.
            RetranscribeSubmitResult.NoAudio -> {
                sheet?.close()
                ToastHelper.showMessage(activity, R.string.retranscribe_no_audio)
            }
            RetranscribeSubmitResult.Unavailable -> {
                sheet?.close()
                ToastHelper.showMessage(activity, R.string.retranscribe_start_failed)
                activity.dataLoader.refreshForRetranscribe()
            }
            // A generic failure leaves the sheet open so the user can retry from it.
            RetranscribeSubmitResult.Failed -> {
                if (sheet != null) {
                    if (!sheet.showFailure(activity.getText(R.string.retranscribe_start_failed))) {
                        ToastHelper.showMessage(activity, R.string.retranscribe_start_failed)
                    }
                } else {
                    ToastHelper.showMessage(activity, R.string.retranscribe_start_failed)
                }
            }
        }
        // Always re-rendered, which re-enables retry buttons now that submitting is false.
        render()
    }

    // ---- AI consent gate ----

    private fun blockedByAiConsent(
        resume: () -> Unit,
        onDeclined: () -> Unit = {},
    ): Boolean {
        // A fixture bypasses consent; otherwise any earlier consent dialog is dismissed so only
        // one is open.
        if (activity.retranscribeFixture == null && !AiConsentGate.isAccepted()) {
            consentDialog?.dismiss()
            consentDialog = AiConsentGate.ensureAccepted(
                activity,
                onAccepted = { if (alive()) resume() },
                onDeclined = onDeclined,
            )
            return true
        }
        return false
    }

    // ---- languages + name ----

    private fun languages(): List<TranscribeLanguage> =
        activity.retranscribeFixture?.languages
            ?: TranscriptionLanguageRepository.cachedLanguages(TranscribeLanguageMode.OFFLINE)

    /**
     * A fixture always counts as loaded, so the sheet never fetches in fixture mode.
     */
    private fun languagesLoaded(): Boolean =
        activity.retranscribeFixture != null ||
            TranscriptionLanguageRepository.isLoaded(TranscribeLanguageMode.OFFLINE)

    /**
     * Errors become an empty list, and the callback is skipped once the activity is finishing or
     * destroyed.
     */
    private fun refreshLanguages(onLoaded: (List<TranscribeLanguage>) -> Unit) {
        activity.disposables.add(
            TranscriptionLanguageRepository
                .refresh(TranscribeLanguageMode.OFFLINE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // 拉取失败按空清单处理。
                .onErrorReturnItem(emptyList())
                .subscribe { loaded -> if (alive()) onLoaded(loaded) },
        )
    }

    /**
     * 进行中文案需要语种名：首次可见时预取一次语言清单，到达后重新渲染。
     */
    private fun prefetchLanguagesOnce() {
        // When the entry is HIDDEN the flag stays unset, so a later detail fetch can still
        // prefetch.
        if (languagesRequested || session.entry == RetranscribeSession.Entry.HIDDEN) return
        languagesRequested = true
        // If the list is already cached only the flag is set and no fetch runs.
        if (!languagesLoaded()) refreshLanguages { render() }
    }

    /**
     * Lookup order: recognized name in the UI locale, then the cached list's name, then the raw
     * code, so an unknown code is shown as itself.
     */
    private fun languageName(code: String): String =
        RecognizedLanguage.nameOf(code, activity.uiLocale())
            ?: languages().firstOrNull { it.code == code }?.name
            ?: code

    // ---- render & notices ----

    private fun render() {
        val processing = session.isProcessing
        // 进行中：为转写区绑定失败反馈入口（每次渲染重新绑定）
        if (processing) {
            // Rebound on every render while processing, keyed to the current card id.
            FailureFeedback.bind(
                host = binding.recordingLoadError.parent as ViewGroup,
                key = null,
                operation = "transcription",
                stage = "transcription",
                page = "recording-detail",
                errorCode = "transcription_failed",
                cardId = cardId(),
                surfaceKey = "transcription-card:${cardId()}",
            )
        }
        // 进行中提示：两处落点同步显示
        val processingText = if (processing) {
            // A null processing language or "auto" falls back to the auto-detect text.
            session.processingLanguage?.takeIf { it != "auto" }?.let {
                activity.getString(R.string.retranscribe_processing_language, languageName(it))
            } ?: activity.getString(R.string.retranscribe_processing_auto)
        } else null
        processingViews.forEach { bindings ->
            bindings.root.visibility = if (processing) View.VISIBLE else View.GONE
            // Text is only written while processing; hidden views keep their previous text.
            processingText?.let { bindings.retranscribeProcessingText.text = it }
        }
        // 失败横幅：有 banner 才显示
        val banner = session.banner
        failedViews.forEach { bindings ->
            bindings.root.visibility = if (banner != null) View.VISIBLE else View.GONE
            banner?.let {
                // Non-retryable failures show the no-speech text and hide the retry button.
                bindings.retranscribeFailedText.setText(failureText(it.retryable))
                bindings.retranscribeFailedRetry.visibility =
                    if (it.retryable) View.VISIBLE else View.GONE
                // Retry is disabled while a submission is in flight, matching the guard in
                // submit().
                bindings.retranscribeFailedRetry.isEnabled = !submitting
            }
        }
    }

    private fun failureText(retryable: Boolean): Int =
        if (retryable) R.string.retranscribe_failed
        else R.string.retranscribe_failed_no_speech

    /**
     * Only failures with a task id are recorded as dismissed; without one, only session's banner
     * is cleared.
     */
    private fun dismissBanner() {
        val banner = session.banner ?: return
        banner.taskId?.let { RetranscribeDismissedFailures.dismiss(cardId(), it) }
        session.onBannerDismissed()
        render()
    }

    /**
     * Notices are never shown while stopped; they wait in pendingNotice for onStart.
     */
    private fun deliver(notice: RetranscribeSession.Notice) {
        if (!started) {
            pendingNotice = notice
            return
        }
        when (notice) {
            RetranscribeSession.Notice.Succeeded -> {
                // Success marks the activity dirty before the toast.
                activity.dirty = true
                ToastHelper.showMessage(activity, R.string.retranscribe_succeeded)
            }
            is RetranscribeSession.Notice.Failed -> showFailureSnackbar(notice)
        }
    }

    /** 重新转录失败的 Snackbar 提示。 */
    private fun showFailureSnackbar(notice: RetranscribeSession.Notice.Failed) {
        // Replaces any earlier snackbar, so at most one failure bar is visible.
        snackbar?.dismiss()
        // 使用自定义背景
        val bar = Snackbar.make(binding.root, failureText(notice.retryable), SNACKBAR_DURATION_MS)
        bar.view.background = ContextCompat.getDrawable(activity, R.drawable.bg_retranscribe_snackbar)
        // 正文：白字、13sp、最多 3 行，前置错误图标
        bar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.let { textView ->
            textView.setTextColor(ContextCompat.getColor(activity, R.color.white))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SNACKBAR_TEXT_SP)
            textView.maxLines = SNACKBAR_MAX_LINES
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_retranscribe_error, 0, 0, 0,
            )
            // The 10 dp icon gap is converted to pixels for the activity's density.
            textView.compoundDrawablePadding = SNACKBAR_ICON_GAP_DP.dpToPx(activity)
        }
        bar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)?.let { actionView ->
            actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SNACKBAR_TEXT_SP)
            // 动作按钮不转大写
            actionView.isAllCaps = false
        }
        // Only retryable failures get a retry action, which reuses the failed run's language.
        if (notice.retryable) {
            // 用同一语言重试
            bar.setAction(R.string.retry) { submit(notice.language, null) }
            bar.setActionTextColor(ContextCompat.getColor(activity, R.color.retranscribe_action))
        }
        bar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                if (snackbar === transientBottomBar) snackbar = null
            }
        })
        snackbar = bar
        bar.show()
    }

    // ---- polling ----

    private fun schedulePoll() {
        // Any earlier timer is cancelled first, so only one poll is ever pending; a run that is no
        // longer processing resets the start time.
        cancelPoll()
        if (!session.isProcessing) {
            pollStartedAtMs = 0L
            return
        }
        // While stopped no timer is posted; onStart triggers a refresh that reschedules.
        if (!started) return
        val now = SystemClock.elapsedRealtime()
        // Example: first schedule at t=1000 sets start to 1000 and uses delayMs(0); after a
        // refresh at t=6000, delayMs(5000) is used.
        if (pollStartedAtMs == 0L) pollStartedAtMs = now
        val runnable = Runnable {
            // The field is cleared before refreshing, so the refresh's own schedulePoll finds no
            // stale runnable to remove.
            pollRunnable = null
            activity.dataLoader.refreshForRetranscribe()
        }
        pollRunnable = runnable
        binding.root.postDelayed(runnable, RetranscribePollSchedule.delayMs(now - pollStartedAtMs))
    }

    private fun cancelPoll() {
        pollRunnable?.let { binding.root.removeCallbacks(it) }
        pollRunnable = null
    }

    /**
     * Falls back to the loaded card's card_id when mCardId is blank, and to an empty string when
     * both are missing.
     */
    private fun cardId(): String = activity.mCardId.ifBlank { activity.mCard?.card_id.orEmpty() }

    /**
     * Activity 未 finish 且未销毁时才处理异步回调。
     */
    private fun alive(): Boolean = !activity.isFinishing && !activity.isDestroyed

    /**
     * Snackbar styling and timing values used by showFailureSnackbar, plus the log tag for submit
     * errors.
     */
    private companion object {
        const val TAG = "Retranscribe"
        const val SNACKBAR_DURATION_MS = 6000
        const val SNACKBAR_TEXT_SP = 13f
        const val SNACKBAR_MAX_LINES = 3
        const val SNACKBAR_ICON_GAP_DP = 10
    }
}
