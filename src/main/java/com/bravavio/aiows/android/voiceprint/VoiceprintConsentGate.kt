/*
 * Records voiceprint consent as a boolean preference that defaults to false. ensureAccepted calls
 * onAccepted right away once consent is stored; otherwise it shows a non-cancelable dialog that
 * saves consent before calling onAccepted. showForReview shows the text again and needs no choice
 * from the user.
 */
package com.bravavio.aiows.android.voiceprint

import android.app.Activity

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.PrivacyPolicy
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

object VoiceprintConsentGate {
    private const val KEY = "voiceprint_consent_accepted"

    fun isAccepted(): Boolean = SharedPreferencesUtil.getBoolean(KEY, false)

    fun revoke() {
        SharedPreferencesUtil.putBoolean(KEY, false)
    }

    /**
     * Returns the shown dialog so the caller can dismiss it, or null when consent was already
     * given and onAccepted has already run.
     */
    fun ensureAccepted(
        activity: Activity,
        onAccepted: () -> Unit,
        onCanceled: () -> Unit = {},
    ): FigDialog? {
        if (isAccepted()) {
            onAccepted()
            return null
        }
        return FigDialog.Builder(activity)
            .setTitle(R.string.voiceprint_consent_title)
            .setMessage(R.string.voiceprint_consent_message)
            .setLinkAction(R.string.settings_privacy_policy) {
                PrivacyPolicy.open(activity)
            }
            .setPrimaryAction(R.string.voiceprint_consent_accept) {
                // Consent is saved before the callback runs, so the callback already sees
                // isAccepted as true.
                SharedPreferencesUtil.putBoolean(KEY, true)
                onAccepted()
            }
            .setSecondaryAction(R.string.voiceprint_consent_decline) {
                // Declining stores nothing, so the gate asks again on the next call.
                onCanceled()
            }
            .setCancelable(false)
            .show()
    }

    fun showForReview(activity: Activity): FigDialog? {
        if (!isAccepted()) {
            // Without prior consent, the review falls back to the accept dialog, and accepting it
            // has no further effect.
            return ensureAccepted(activity, onAccepted = {})
        }
        return FigDialog.Builder(activity)
            .setTitle(R.string.voiceprint_consent_title)
            .setMessage(R.string.voiceprint_consent_message)
            .setLinkAction(R.string.settings_privacy_policy) {
                PrivacyPolicy.open(activity)
            }
            .setPrimaryAction(R.string.ok)
            .setCancelable(true)
            .show()
    }
}
