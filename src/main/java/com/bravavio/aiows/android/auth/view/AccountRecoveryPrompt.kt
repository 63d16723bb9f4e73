/*
 * Presents a non-cancelable dialog for a login outcome whose account is pending deletion and hands
 * the user's choice to HybridAuthManager. Declining abandons the pending-deletion account in a
 * coroutine on the caller's scope, then calls onDeclined. Confirming goes to cancelDeletion, which
 * asks the manager to cancel the deletion and maps the result. Success calls onRecovered, known
 * error codes end in onDeclined, and any other failure re-shows the same prompt so the user can
 * choose again.
 */
package com.bravavio.aiows.android.auth.view

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.LoginOutcome
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.ToastHelper
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shown for a [LoginOutcome.SessionReady] whose account is pending deletion.
 * Prompts the user to either cancel the pending deletion (recovery) or
 * decline, which abandons the pending-deletion account and clears local
 * user data.
 */
object AccountRecoveryPrompt {

    private const val TAG = "AccountRecoveryPrompt"

    fun show(
        activity: FragmentActivity,
        scope: CoroutineScope,
        outcome: LoginOutcome.SessionReady,
        onRecovered: () -> Unit,
        onDeclined: () -> Unit
    ) {
        // Returns without showing anything or calling either callback when the host is closing;
        // this also ends the retry loop started from cancelDeletion.
        if (activity.isFinishing || activity.isDestroyed) return

        val manager = HybridAuthManager.getInstance(activity)
        // A null date, from a missing or unparsable timestamp, selects the message variant without
        // a date argument.
        val dateStr = formatLocalDate(outcome.recoverableUntil)
        val message = if (dateStr != null) {
            activity.getString(R.string.account_recovery_message_until, dateStr)
        } else {
            activity.getString(R.string.account_recovery_message)
        }

        FigDialog.Builder(activity)
            .setTitle(R.string.account_recovery_title)
            .setMessage(message)
            .setCancelable(false)
            .setPrimaryAction(R.string.account_recovery_confirm) {
                cancelDeletion(activity, scope, manager, outcome, onRecovered, onDeclined)
            }
            .setSecondaryAction(R.string.account_recovery_decline, FigDialog.ActionTone.DESTRUCTIVE) {
                Log.i(TAG, "User declined account recovery, clearing local user data")
                // onDeclined runs only after abandonPendingDeletionAccount returns, so the caller
                // sees local user data already cleared.
                scope.launch {
                    manager.abandonPendingDeletionAccount(outcome.session)
                    onDeclined()
                }
            }
            .show()
    }

    /**
     * Runs the cancel request on the given scope and maps its Result to exactly one of
     * onRecovered, onDeclined or a fresh prompt.
     */
    private fun cancelDeletion(
        activity: FragmentActivity,
        scope: CoroutineScope,
        authManager: HybridAuthManager,
        outcome: LoginOutcome.SessionReady,
        onRecovered: () -> Unit,
        onDeclined: () -> Unit
    ) {
        scope.launch {
            val result = authManager.cancelAccountDeletion(outcome.session)
            // Shows a 2000 ms success toast, then returns early so the failure mapping below never
            // runs for a successful result.
            if (result.isSuccess) {
                Log.i(TAG, "Account recovery successful")
                ToastHelper.showMessage(
                    activity,
                    activity.getString(R.string.account_recovery_success),
                    2000L
                )
                onRecovered()
                return@launch
            }

            val throwable = result.exceptionOrNull()
            // Failures are matched on the mapped error code string, not on the throwable's type.
            val error = OtpErrorMapper.fromThrowable(throwable)
            Log.w(TAG, "Account recovery failed: code=${error.code}")

            when (error.code) {
                "client/phone-recording-active" -> {
                    ToastHelper.showError(
                        activity,
                        activity.getString(R.string.account_change_recording_active)
                    )
                    onDeclined()
                }

                "client/account-switch-cleanup-failed" -> {
                    ToastHelper.showError(
                        activity,
                        activity.getString(R.string.account_recovery_cleanup_failed)
                    )
                    onDeclined()
                }

                "account/not-deletable" -> {
                    ToastHelper.showError(
                        activity,
                        activity.getString(R.string.account_recovery_expired)
                    )
                    // The account can no longer be recovered, so it is abandoned exactly as on a
                    // decline before onDeclined runs.
                    authManager.abandonPendingDeletionAccount(outcome.session)
                    onDeclined()
                }

                else -> {
                    ToastHelper.showError(
                        activity,
                        error.message?.takeIf { it.isNotBlank() }
                            ?: activity.getString(R.string.error_network)
                    )
                    // Re-opens the prompt with the same outcome and callbacks, so each
                    // unrecognised failure gives the user another try or a decline.
                    show(activity, scope, outcome, onRecovered, onDeclined)
                }
            }
        }
    }

    /**
     * Parses an ISO-8601 instant, converts it to the device's default zone and returns its
     * yyyy-MM-dd calendar date, which can differ from the UTC date near midnight; blank input or
     * any parse error gives null.
     */
    private fun formatLocalDate(isoInstant: String?): String? {
        if (isoInstant.isNullOrBlank()) return null
        return try {
            Instant.parse(isoInstant)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .toString()
        } catch (e: Exception) {
            Log.w(TAG, "formatLocalDate failed for: $isoInstant")
            null
        }
    }
}
