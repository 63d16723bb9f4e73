/*
 * Chooses the quota upsell action from platform availability and subscription status, testing the
 * cases in a fixed order so that earlier rules win.
 */
package com.bravavio.aiows.android.subscription

import com.bravavio.aiows.android.common.network.bean.SubscriptionStatusResponse

/**
 * 额度引导决策：依据平台可用性与订阅状态。
 *
 * - 套餐层级为 MAX → [Action.HIDDEN]；
 * - 平台不可用 → [Action.CONSULT]；
 * - 无订阅状态 → [Action.UPGRADE]；
 * - 无付费视图 → [Action.MANAGE]；
 * - 已付费且订阅来自 play_store 以外的渠道 → [Action.MANAGE]；
 * - 其余 → [Action.UPGRADE]。
 *
 * 纯函数。
 */
object QuotaUpsellPolicy {
    enum class Action { HIDDEN, CONSULT, UPGRADE, MANAGE }

    fun action(platformAvailable: Boolean, status: SubscriptionStatusResponse?): Action {
        // Checked first, so the MAX tier hides the entry even when the platform is unavailable.
        if (status != null && SubscriptionUiMapper.map(status).tier == SubscriptionPlanTier.MAX) {
            return Action.HIDDEN
        }
        if (!platformAvailable) return Action.CONSULT
        if (status == null) return Action.UPGRADE
        val paid = status.paidView() ?: return Action.MANAGE
        // A paid status whose store is null or "play_store" falls through to UPGRADE.
        return if (SubscriptionUiMapper.mapPaid(status).isPaid && paid.store != null && paid.store != "play_store") {
            Action.MANAGE
        } else {
            Action.UPGRADE
        }
    }
}
