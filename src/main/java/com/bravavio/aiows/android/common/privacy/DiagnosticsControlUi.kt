/*
 * Presents the diagnostics setting. statusText turns the current permission and the
 * EmasDiagnostics flags into one message. show builds a dialog around that message, and its
 * primary action withdraws or grants diagnostics through MainPrivacyConsentStore. The permission
 * is read once when the dialog is built, so the action and its labels reflect the state at that
 * moment.
 */
package com.bravavio.aiows.android.common.privacy

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.PrivacyPolicy
import com.bravavio.aiows.android.common.utils.ToastHelper

object DiagnosticsControlUi {

    /**
     * Each branch picks one of two strings, so five texts are possible, and show places the result
     * first in its message.
     */
    fun statusText(context: Context): String =
        when (MainPrivacyConsentStore.permission(context)) {
            DiagnosticsAuthorization.Permission.GRANTED ->
                context.getString(
                    if (EmasDiagnostics.needsRestart()) R.string.diagnostics_enable_pending
                    else R.string.diagnostics_on
                )
            DiagnosticsAuthorization.Permission.DENIED ->
                context.getString(
                    if (EmasDiagnostics.hasAttempted()) R.string.diagnostics_disable_pending
                    else R.string.diagnostics_off
                )
            DiagnosticsAuthorization.Permission.UNKNOWN ->
                context.getString(
                    // Off only when nothing has been stored at all; anything else, including read errors, is invalid.
                    if (
                        runCatching {
                            // This check short-circuits: the consent store is consulted only after
                            // the main decision reads NONE.
                            MainPrivacyConsentStore.decision(context).state() == DiagnosticsDecision.State.NONE &&
                                DiagnosticsConsentStore.get(context).state() ==
                                DiagnosticsConsent.State.MISSING
                        }.getOrDefault(false)
                    ) R.string.diagnostics_off
                    else R.string.diagnostics_invalid
                )
        }

    /**
     * Returns the dialog already shown. changed runs after every primary press, whether or not
     * saving succeeded, which lets the caller re-read statusText.
     */
    fun show(activity: FragmentActivity, changed: () -> Unit): FigDialog {
        val context: Context = activity
        val permission = MainPrivacyConsentStore.permission(context)
        // Only GRANTED counts as enabled, so DENIED and UNKNOWN both offer the enable action in
        // the primary tone.
        val enabled = permission == DiagnosticsAuthorization.Permission.GRANTED
        return FigDialog.Builder(context)
            .setTitle(R.string.diagnostics_control_title)
            .setMessage(listOf(
                statusText(context),
                activity.getString(R.string.diagnostics_purpose),
                activity.getString(
                    if (enabled) R.string.diagnostics_withdraw_scope
                    else R.string.diagnostics_enable_scope
                )
            ).joinToString("\n\n"))
            .setLinkAction(R.string.settings_privacy_policy) { PrivacyPolicy.open(activity) }
            .setPrimaryAction(
                if (enabled) R.string.diagnostics_withdraw_action
                else R.string.diagnostics_enable_action,
                tone = if (enabled) FigDialog.ActionTone.DESTRUCTIVE
                    else FigDialog.ActionTone.PRIMARY
            ) {
                val saved = if (enabled)
                    MainPrivacyConsentStore.withdrawDiagnostics(context)
                else MainPrivacyConsentStore.allowDiagnosticsExplicitly(context)
                // The monitor is started only after a successful enable; withdrawal does not call
                // it.
                if (saved && !enabled) HeraApp.instance.initEmasMonitor()
                // A failed save is reported with a toast shown for 2,500 ms.
                if (!saved) {
                    ToastHelper.showMessage(
                        context,
                        activity.getString(R.string.diagnostics_save_failed),
                        2_500L
                    )
                }
                changed()
            }
            .setSecondaryAction(R.string.cancel)
            .setCancelable(true)
            .show()
    }
}
