/*
 * Keeps the AI consent record in shared preferences and shows the disclosure dialog that sets it.
 * isAccepted reads the "ai_consent_accepted" flag and "ai_consent_version" key and lets
 * AiConsentRecordPolicy decide. ensureAccepted either runs the callback at once or shows a dialog
 * whose accept and decline buttons write those keys. Accepting also starts processing through
 * AiConsentDataProcessing, and withdraw clears the flag and stops it.
 */
package com.bravavio.aiows.android.common.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.prodemo.ProKeyedLiveRevocationWorker
import com.bravavio.aiows.android.common.utils.PrivacyPolicy
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.databinding.ViewAiConsentDisclosureBinding

object AiConsentGate {

    /** Current version of the AI data-processing disclosure. */
    const val CURRENT_VERSION = 3

    /**
     * Any exception while reading preferences makes this return false.
     */
    fun isAccepted(): Boolean = runCatching {
        AiConsentRecordPolicy.isAccepted(
            explicitlyAccepted = SharedPreferencesUtil.getBoolean("ai_consent_accepted", false),
            recordedVersion = if (SharedPreferencesUtil.contains("ai_consent_version")) {
                SharedPreferencesUtil.getInt("ai_consent_version", 0)
            } else {
                // A missing version key passes null, which the policy accepts when the flag is
                // true; a stored 3 also passes, but 0 or 4 does not.
                null
            },
        )
    }.getOrDefault(false)

    fun ensureAccepted(
        activity: Activity,
        onAccepted: () -> Unit,
        onDeclined: () -> Unit = {},
    ): FigDialog? {
        // When consent is already valid, the callback runs synchronously and no dialog is built,
        // so callers get null.
        if (isAccepted()) {
            onAccepted()
            return null
        }
        return FigDialog.Builder(activity)
            .setTitle(R.string.ai_consent_title)
            .setCustomContent(disclosureContent(activity, isReview = false))
            .setLinkAction(R.string.settings_privacy_policy) { PrivacyPolicy.open(activity) }
            .setPrimaryAction(R.string.ai_consent_accept) {
                // The version is written before the flag, so a stored true flag always has a
                // current version beside it.
                SharedPreferencesUtil.putInt(
                    "ai_consent_version",
                    CURRENT_VERSION,
                )
                SharedPreferencesUtil.putBoolean(
                    "ai_consent_accepted",
                    true,
                )
                AiConsentDataProcessing.onAccepted(activity.applicationContext)
                onAccepted()
            }
            .setSecondaryAction(R.string.ai_consent_decline) {
                // Declining clears the flag but leaves any stored version untouched.
                SharedPreferencesUtil.putBoolean(
                    "ai_consent_accepted",
                    false,
                )
                onDeclined()
            }
            .setCancelable(false)
            .show()
    }

    fun showForReview(
        activity: Activity,
        onWithdrawRequested: () -> Unit = {},
    ): FigDialog? {
        // Without valid consent, the acceptance dialog is shown instead with a no-op callback, and
        // onWithdrawRequested is never called.
        if (!isAccepted()) {
            return ensureAccepted(activity, onAccepted = {})
        }
        return FigDialog.Builder(activity)
            .setTitle(R.string.ai_consent_title)
            .setCustomContent(disclosureContent(activity, isReview = true))
            .setLinkAction(R.string.settings_privacy_policy) { PrivacyPolicy.open(activity) }
            .setPrimaryAction(R.string.ok)
            .setSecondaryAction(R.string.ai_consent_withdraw, FigDialog.ActionTone.DESTRUCTIVE) {
                // This only notifies the caller; withdraw must be called separately to clear
                // consent.
                onWithdrawRequested()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * A fresh layout is inflated on every call, so the processors section starts in its layout's
     * default visibility each time.
     */
    private fun disclosureContent(activity: Activity, isReview: Boolean): View {
        val binding = ViewAiConsentDisclosureBinding.inflate(LayoutInflater.from(activity))
        binding.summaryText.setText(
            if (isReview) R.string.privacy_review_ai_message else R.string.ai_consent_message,
        )
        binding.processorsToggle.setOnClickListener {
            // Visibility is flipped on each click; if the details were hidden, they become visible
            // and the label switches to the hide text.
            val expanded = binding.processorsDetails.isVisible
            binding.processorsDetails.isVisible = !expanded
            binding.processorsToggle.setText(
                if (expanded) R.string.ai_consent_processors_show else R.string.ai_consent_processors_hide,
            )
        }
        return binding.root
    }

    fun withdraw(activity: Activity) {
        // Revocation is requested before the flag is cleared; the stored version key is left in
        // place.
        ProKeyedLiveRevocationWorker.request(activity.applicationContext)
        SharedPreferencesUtil.putBoolean(
            "ai_consent_accepted",
            false,
        )
        AiConsentDataProcessing.onWithdrawn(activity.applicationContext)
    }
}
