/*
 * Describes one quota scenario: exhaustion flags, an optional recording quota, an upsell action
 * and server texts; by default nothing is exhausted and the action is UPGRADE.
 */
package com.bravavio.aiows.android.quota

import com.bravavio.aiows.android.common.network.bean.QuotaCheckData
import com.bravavio.aiows.android.subscription.QuotaUpsellPolicy

data class QuotaFixture(
    val homeExhaustedCard: Boolean = false,
    val recordingQuota: QuotaCheckData? = null,
    val chatExhausted: Boolean = false,
    val upsellAction: QuotaUpsellPolicy.Action = QuotaUpsellPolicy.Action.UPGRADE,
    val serverStatusText: String = "",
    val serverChatReply: String = ""
)
