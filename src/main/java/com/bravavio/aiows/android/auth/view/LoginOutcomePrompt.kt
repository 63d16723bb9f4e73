package com.bravavio.aiows.android.auth.view

import androidx.fragment.app.FragmentActivity
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.LoginOutcome
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.common.utils.ToastHelper
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Resolves the prompts a login outcome can raise before the user is authenticated:
 * session limit ([LoginOutcome.SessionLimitReached] → takeover confirmation) and the
 * pending-deletion window ([LoginOutcome.SessionReady.isPendingDeletion] →
 * [AccountRecoveryPrompt]).
 */
internal object LoginOutcomePrompt {

    /**
     * Resolves the outcome through takeover or account recovery, then invokes one of
     * [onAuthenticated] or [onDeclined]. When the activity is already finishing/destroyed
     * it returns without invoking either.
     */
    suspend fun complete(
        activity: FragmentActivity,
        scope: CoroutineScope,
        outcome: LoginOutcome,
        onAuthenticated: () -> Unit,
        onDeclined: () -> Unit
    ) {
        // A cancelled or failed takeover yields null → declined.
        val ready: LoginOutcome.SessionReady? = when (outcome) {
            is LoginOutcome.SessionReady -> outcome
            is LoginOutcome.SessionLimitReached -> confirmTakeover(activity, outcome)
        }
        // The host died meanwhile: no prompt can render, so neither callback runs.
        if (activity.isFinishing || activity.isDestroyed) return
        // Shared by the recovery prompt's continue path and the direct path, so the pending email
        // is cleared in exactly one place.
        val authenticate = {
            // Only a completed login consumes the pending email.
            SharedPreferencesUtil.removeKey(PENDING_EMAIL_KEY)
            onAuthenticated()
        }
        // Declined covers both a cancelled confirmation and a failed takeover; the pending email
        // is kept for the next attempt.
        if (ready == null) {
            onDeclined()
        } else if (ready.isPendingDeletion) {
            // A pending-deletion account must confirm recovery first; choosing later declines
            // without clearing the pending email.
            AccountRecoveryPrompt.show(
                activity = activity,
                scope = scope,
                outcome = ready,
                onRecovered = authenticate,
                onDeclined = onDeclined
            )
        } else {
            authenticate()
        }
    }

    /**
     * Suspends on the takeover confirmation and returns the promoted [LoginOutcome.SessionReady]
     * when the takeover succeeds, or null when the user cancels, the dialog is dismissed, or the
     * takeover fails in a way that cannot be retried. Callers treat null as "declined".
     */
    private suspend fun confirmTakeover(
        activity: FragmentActivity,
        pending: LoginOutcome.SessionLimitReached
    ): LoginOutcome.SessionReady? = coroutineScope {
        // Checked before building the dialog, because a FigDialog cannot be shown on a finishing
        // or destroyed activity.
        if (activity.isFinishing || activity.isDestroyed) return@coroutineScope null
        val authManager = HybridAuthManager.getInstance(activity)
        var dialog: FigDialog? = null
        var isTakeoverInProgress = false
        try {
            // The continuation resumes at most once: every path checks isActive first, so a late
            // takeover result, a cancel tap and a dismissal cannot race into a second resume.
            suspendCancellableCoroutine<LoginOutcome.SessionReady?> { continuation ->
                // Resolves the confirmation (if still pending) and closes the dialog.
                fun finish(ready: LoginOutcome.SessionReady?) {
                    if (continuation.isActive) continuation.resume(ready)
                    // Dismissing after resuming also fires the dismiss listener, which does
                    // nothing then because the continuation is no longer active.
                    dialog?.dismiss()
                }
                // The dialog is assigned before show(), so finish and the action handlers, which
                // only run after it is visible, always see it.
                dialog = FigDialog.Builder(activity)
                    .setTitle(
                        AppLocaleResolver.quantityString(
                            context = activity,
                            id = R.plurals.session_limit_title,
                            quantity = pending.limit,
                            pending.limit
                        )
                    )
                    .setMessage(
                        AppLocaleResolver.quantityString(
                            context = activity,
                            id = R.plurals.session_limit_message,
                            quantity = pending.limit,
                            pending.limit
                        )
                    )
                    .setPrimaryAction(
                        R.string.session_limit_continue,
                        tone = FigDialog.ActionTone.DESTRUCTIVE,
                        dismissPolicy = FigDialog.DismissPolicy.NEVER
                    ) {
                        // Ignore taps while a takeover runs or once the confirmation is resolved.
                        if (isTakeoverInProgress || !continuation.isActive) return@setPrimaryAction
                        // The flag is set before launching so that a second tap in the same frame
                        // cannot start a parallel takeover.
                        isTakeoverInProgress = true
                        dialog?.setActionBusy(
                            true,
                            activity.getString(R.string.logging_in)
                        )
                        // The takeover runs as a child of this coroutineScope, so cancelling the
                        // caller cancels it too, and confirmTakeover does not return while it is
                        // still running.
                        launch {
                            val result = authManager.takeoverSession(pending)
                            // The user may have dismissed the dialog while the request was in
                            // flight; the result is then dropped because the confirmation already
                            // resolved to null.
                            if (!continuation.isActive) return@launch
                            // A successful result that is not SessionReady is treated like a
                            // failure and goes through the error mapping below.
                            val ready = result.getOrNull() as? LoginOutcome.SessionReady
                            if (ready != null) {
                                finish(ready)
                            } else {
                                // Transient failures keep the dialog open for a retry;
                                // every other failure closes it with its own message.
                                val messageRes = when (
                                    OtpErrorMapper.fromThrowable(result.exceptionOrNull()).code
                                ) {
                                    "client/network",
                                    "session/takeover-unavailable",
                                    "client/server-error" -> null

                                    "client/phone-recording-active" ->
                                        R.string.account_change_recording_active

                                    "session/takeover-invalid" ->
                                        R.string.session_takeover_expired

                                    "client/account-switch-cleanup-failed" ->
                                        R.string.account_recovery_cleanup_failed

                                    else -> R.string.session_takeover_failed
                                }
                                // A non-null message means the failure cannot be retried, so the
                                // confirmation resolves to null after the toast.
                                if (messageRes != null) {
                                    ToastHelper.showError(
                                        activity,
                                        activity.getString(messageRes)
                                    )
                                    finish(null)
                                } else {
                                    ToastHelper.showError(
                                        activity,
                                        activity.getString(R.string.session_takeover_retry)
                                    )
                                    // Clearing the flag lets the primary action accept a new tap,
                                    // since the dialog stays open under DismissPolicy.NEVER.
                                    isTakeoverInProgress = false
                                    dialog?.setActionBusy(
                                        false,
                                        activity.getString(R.string.logging_in)
                                    )
                                }
                            }
                        }
                    }
                    .setSecondaryAction(R.string.cancel) {
                        // Cancelling also resolves to null while a takeover is in flight; that
                        // request's result is later ignored by the isActive check.
                        finish(null)
                    }
                    .setOnDismissListener {
                        // Still pending on any other dismissal → unblock the flow.
                        if (continuation.isActive) continuation.resume(null)
                    }
                    .show()
            }
        } finally {
            // The dialog never outlives the confirmation, whatever ended it.
            dialog?.dismiss()
        }
    }

    /** Preference key of the email awaiting a completed login. */
    private const val PENDING_EMAIL_KEY = "pending_email"
}
