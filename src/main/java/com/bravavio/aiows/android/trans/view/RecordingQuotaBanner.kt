/*
 * Shows or hides a recording quota banner. It shows an out-of-quota message when exhausted;
 * otherwise it shows a nearly-exhausted message with the remaining minutes, dated when a reset
 * date can be formatted.
 */
package com.bravavio.aiows.android.trans.view

import android.widget.TextView
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.subscription.SubscriptionPlatformProvider
import java.text.NumberFormat

internal object RecordingQuotaBanner {
    fun render(
        banner: TextView,
        exhausted: Boolean,
        remainingMinutes: Long?,
        resetAt: String?
    ) {
        // Null, zero or negative minutes count as none, so remainingMinutes = 0 with exhausted
        // false hides the banner.
        val minutes = remainingMinutes?.takeIf { it > 0 }
        banner.isVisible = exhausted || minutes != null
        val context = banner.context
        if (exhausted) {
            banner.setText(
                if (SubscriptionPlatformProvider.platform.isAvailable) {
                    R.string.quota_recording_banner_upgradable
                } else {
                    R.string.quota_recording_banner_contact
                }
            )
            return
        }
        minutes?.let {
            // Formatted as an integer in AppLocaleResolver's effective locale.
            val count = NumberFormat.getIntegerInstance(AppLocaleResolver.effectiveLocale())
                .format(it)
            val reset = QuotaResetDate.format(context, resetAt)
            banner.text = reset?.let { stamp ->
                context.getString(R.string.quota_recording_nearly_exhausted_dated, count, stamp)
            } ?: context.getString(R.string.quota_recording_nearly_exhausted, count)
        }
    }
}
