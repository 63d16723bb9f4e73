package com.bravavio.aiows.android.subscription

import com.bravavio.aiows.android.common.network.bean.SubscriptionOverviewBenefits
import com.bravavio.aiows.android.common.network.bean.SubscriptionOverviewCounter
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks that the AI-analyses quota is shown as a limit only when the plan's benefits agree with
 * the usage counter.
 */
class SubscriptionUsageVisibilityPolicyTest {
    private val counter = SubscriptionOverviewCounter(used = 20, limit = 50, remaining = 30)

    @Test
    fun quotaShowsLimitOnlyWhenBenefitsAgreeElseUsageWithRefresh() {
        // Benefits 50 match the counter's limit of 50, so the result is Limited with
        // remainingPercent 30 / 50 = 60.
        assertEquals(
            QuotaDisplay.Limited(used = 20, limit = 50, remaining = 30, remainingPercent = 60),
            SubscriptionUsageVisibilityPolicy.aiAnalysesDisplay(SubscriptionOverviewBenefits(aiAnalyses = 50), counter),
        )
        // Benefits 100 disagree with the counter's 50, so only usage shows and a refresh is
        // flagged.
        assertEquals(
            QuotaDisplay.UsedOnly(used = 20, needsRefresh = true),
            SubscriptionUsageVisibilityPolicy.aiAnalysesDisplay(SubscriptionOverviewBenefits(aiAnalyses = 100), counter),
        )
    }
}
