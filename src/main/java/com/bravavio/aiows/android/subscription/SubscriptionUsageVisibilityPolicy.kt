/*
 * Chooses how to show the AI-analysis quota from the usage counter and the plan benefits. The
 * counter's own presentation is used only when the benefits agree with it. Otherwise the result
 * falls back to what the counter alone can still support.
 */
package com.bravavio.aiows.android.subscription

import com.bravavio.aiows.android.common.network.bean.SubscriptionOverviewBenefits
import com.bravavio.aiows.android.common.network.bean.SubscriptionOverviewCounter

/** Keeps AI quota visible only from one internally coherent source pair. */
internal object SubscriptionUsageVisibilityPolicy {
    fun aiAnalysesDisplay(
        benefits: SubscriptionOverviewBenefits?,
        counter: SubscriptionOverviewCounter?,
    ): QuotaDisplay {
        val source = SubscriptionQuotaPresentation.of(counter)
        if (source is QuotaDisplay.Unlimited && benefits?.unlimited?.aiAnalyses == true) {
            return source
        }
        // A Limited result agrees when benefits are not unlimited and the benefit count equals the
        // breakdown's base limit, or the counter limit if there is no breakdown; for example,
        // aiAnalyses 50 with limit 50 passes.
        if (
            source is QuotaDisplay.Limited &&
            benefits?.unlimited?.aiAnalyses != true &&
            benefits?.aiAnalyses == (source.breakdown?.baseLimit ?: counter?.limit)
        ) {
            return source
        }
        val used = counter?.used?.takeIf { it >= 0 }
        val hasNegative = listOf(
            counter?.limit,
            counter?.remaining,
            counter?.reserved,
            counter?.baseLimit,
            counter?.totalLimit,
        ).any { it != null && it < 0 }
        // A negative used value is dropped, so used 3 with limit -1 gives RefreshRequired, while
        // used 3 with no negative fields gives UsedOnly.
        return when {
            counter == null -> QuotaDisplay.Unavailable
            used == null || hasNegative -> QuotaDisplay.RefreshRequired
            else -> QuotaDisplay.UsedOnly(used = used, needsRefresh = true)
        }
    }

    /** AI quota is shown whenever a usage row exists, whatever the benefits say. */
    fun showAiAnalyses(
        benefits: SubscriptionOverviewBenefits?,
        counter: SubscriptionOverviewCounter?,
    ): Boolean = counter != null
}
