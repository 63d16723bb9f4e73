/*
 * Decides whether the recording detail screen shows a summary retry entry, and runs the retry
 * request when it is tapped. render reads the activity's current card to set the review notice,
 * the retry button and the empty-summary text, and binds failure feedback to the button's parent.
 * retry passes a chain of early exits, captures an account-epoch token, asks for AI consent, then
 * launches a coroutine that submits through SummaryRetrySubmission and refreshes the card. After
 * consent, each step rechecks isStillCurrent, so results for another card, another account or a
 * closed screen are dropped; onDestroy sets the flag those checks read.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.feedback.FailureFeedback
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.readingText
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import retrofit2.HttpException

internal class SummaryRetryController(private val activity: RecordingDetailV3Activity) {
    /**
     * Set only in onDestroy and never reset, so a destroyed controller ignores every later tap and
     * callback.
     */
    private var destroyed = false
    private var consent: FigDialog? = null
    private var job: Job? = null
    /**
     * Its submitting flag disables the button in render and blocks re-entry in retry.
     */
    internal val submission = SummaryRetrySubmission()

    private fun eligible(): Boolean {
        val vo = activity.mCard
        // A failed generation reported by the AI note controller makes the card eligible on its
        // own. Otherwise the policy decides from the task status, whether a raw transcript id and
        // a summary exist, the sample flag, and whether a review is awaiting or a retranscription
        // is processing. A null card with no failed generation gives false.
        return activity.aiNoteController.failedGeneration || (vo != null && SummaryRetryPolicy.eligible(
            vo.payload?.temp?.meetingTaskStatus,
            vo.payload?.temp?.meetingTaskStatusText,
            !vo.payload?.links?.rawTranscriptId.isNullOrBlank(),
            !vo.payload?.info?.summary.isNullOrBlank(),
            activity.isSampleCard,
            vo.payload?.temp?.transcriptionReview?.state == "awaiting_review" ||
                vo.payload?.temp?.retranscribe?.status == "processing"
        ))
    }
    fun render() {
        val binding = activity.mBinding
        val vo = activity.mCard
        val info = vo?.payload?.info
        // Because && binds tighter than ||, a digest or markdown counts only when
        // meetingTaskStatus is 2. A summary, any action item with non-blank reading text, or any
        // speaker summary counts at any status.
        val hasReadableContent = !info?.summary.isNullOrBlank() ||
            vo?.payload?.temp?.meetingTaskStatus == 2 && (
                !info?.digest.isNullOrBlank() ||
                    !info?.markdown.isNullOrBlank()
                ) ||
            info?.actionItems.orEmpty().any { it.readingText().isNotBlank() } ||
            info?.speakers.orEmpty().any { !it.speakerSummary.isNullOrBlank() }
        binding.meetingContentReviewNotice.visibility = if (
            vo?.payload?.temp?.meetingSummaryNeedsRefresh == true && hasReadableContent
        ) View.VISIBLE else View.GONE
        val visible = eligible()
        // An eligible card with a load error keeps its feedback key but hides the entry.
        val showVisibleState = visible && !activity.dataLoader.hasCardLoadError
        FailureFeedback.bind(
            binding.figSummaryRetry.parent as ViewGroup,
            if (visible) "summary:${activity.mCardId}" else null,
            page = "recording-detail",
            operation = "summary",
            stage = "generation",
            errorCode = "generation_failed",
            cardId = activity.mCardId,
            entryVisible = showVisibleState
        )
        binding.figSummaryRetry.visibility = if (showVisibleState) View.VISIBLE else View.GONE
        binding.figSummaryRetry.isEnabled = !submission.submitting
        // The listener is set again on every render; retry applies its own guards, so a stale tap
        // is harmless.
        binding.figSummaryRetry.setOnClickListener { retry() }
        binding.figSummaryEmpty.setText(
            if (showVisibleState) R.string.summary_generation_failed else R.string.no_summary
        )
    }

    private fun retry() {
        // These guards stop a second submission while one is pending or running.
        if (destroyed || submission.submitting || job?.isActive == true || !eligible()) return
        if (activity.interceptWrite()) return
        if (activity.aiNoteController.retryFailedGeneration()) return
        val vo = activity.mCard ?: return
        val cardId = vo.card_id
        val gate = AccountEpochGates.get(activity)
        // A blank user id, or a capture that returns null, ends the retry with no message.
        val userId = vo.user_id?.takeIf { it.isNotBlank() } ?: return
        val token = gate.capture(AccountEpochGates.fingerprintFor(userId)) ?: return
        // The dialog is kept so onDestroy can dismiss it. The callback rechecks state because the
        // card or account may change before the user accepts.
        consent = AiConsentGate.ensureAccepted(activity, {
            if (!isStillCurrent(cardId, gate, token) || !eligible()) return@ensureAccepted
            // Binding a null key clears the failure feedback before the new attempt starts.
            FailureFeedback.bind(
                activity.mBinding.figSummaryRetry.parent as ViewGroup,
                null,
                page = "recording-detail",
                operation = "summary",
                stage = "generation",
                errorCode = "generation_failed",
                cardId = activity.mCardId
            )
            job = activity.lifecycleScope.launch {
                try {
                    val accepted = submission.submit(
                        cardId,
                        true,
                        { isStillCurrent(cardId, gate, token) },
                        {
                            // The button stays disabled until the render in finally restores it
                            // from submission.submitting.
                            activity.mBinding.figSummaryRetry.isEnabled = false
                            // The request is abandoned after 20,000 ms, which raises
                            // TimeoutCancellationException.
                            withTimeout(20_000) {
                                ApiClient.apiService.retryGeneration(
                                    cardId,
                                    emptyMap(),
                                    token
                                )
                            }
                        }
                    )
                    if (!isStillCurrent(cardId, gate, token)) return@launch
                    if (!accepted) {
                        ToastHelper.showMessage(activity, R.string.summary_retry_unavailable)
                        return@launch
                    }
                    activity.dataLoader.refreshAfterSummaryRetry { isStillCurrent(cardId, gate, token) }
                } catch (_: TimeoutCancellationException) {
                    // TimeoutCancellationException is a subclass of CancellationException, so it
                    // has to be caught first to show a message instead of being rethrown.
                    if (isStillCurrent(cardId, gate, token)) {
                        ToastHelper.showMessage(activity, R.string.summary_retry_failed)
                    }
                } catch (error: CancellationException) {
                    // Rethrowing keeps real cancellation, such as the cancel in onDestroy, from
                    // being reported as a failure.
                    throw error
                } catch (error: Exception) {
                    if (isStillCurrent(cardId, gate, token)) {
                        ToastHelper.showMessage(
                            activity,
                            if (error is HttpException && error.code() in setOf(403, 404, 409)) {
                                R.string.summary_retry_unavailable
                            } else {
                                R.string.summary_retry_failed
                            }
                        )
                    }
                } finally {
                    // Re-renders on every outcome that is still current, so the button is enabled
                    // again after an error.
                    if (isStillCurrent(cardId, gate, token)) render()
                }
            }
        })
    }

    // The retry still applies only to the same card, the same account epoch and accepted AI consent.
    private fun isStillCurrent(
        cardId: String,
        gate: AccountEpochGate,
        token: AccountEpochToken
    ): Boolean = !destroyed &&
        !activity.isFinishing &&
        !activity.isDestroyed &&
        activity.mCardId == cardId &&
        gate.isTokenValid(token) &&
        AiConsentGate.isAccepted()

    /**
     * Sets the flag first, so any code that runs during the cancel or dismiss already sees the
     * controller as gone.
     */
    fun onDestroy() {
        destroyed = true
        job?.cancel()
        consent?.dismiss()
        consent = null
    }
}
