/*
 * Decides which action a plan picker offers for a chosen tier and billing cycle, given the user's
 * current subscription, and classifies a switch as an upgrade, downgrade or cycle change. `action`
 * runs ordered guards that fall back to MANAGE whenever a change cannot be made in place.
 * `normalizeCycle` turns free-form cycle text into MONTHLY or ANNUAL, and `activeProductId` uses
 * it to pick the active subscription that matches a preferred cycle.
 */
package com.bravavio.aiows.android.subscription

internal object SubscriptionChangePolicy {

    internal enum class Action {
        SUBSCRIBE,

        CURRENT,

        SWITCH,

        MANAGE,
    }

    fun action(
        currentPaid: Boolean,
        currentTier: SubscriptionPlanTier,
        currentStore: String?,
        currentCycle: String?,
        selectedTier: SubscriptionPlanTier,
        selectedCycle: String?,
        oldProductId: String?,
    ): Action {
        if (!currentPaid) return Action.SUBSCRIBE
        // A null store falls through and is handled like a Play subscription, while any other
        // named store can only be managed.
        if (currentStore != null && currentStore != STORE_PLAY) return Action.MANAGE
        if (!currentTier.isPaid) return Action.MANAGE

        if (selectedCycle == null) return Action.MANAGE
        if (currentTier == selectedTier) {
            // Same tier with an unknown current cycle cannot be proven CURRENT, so it is left to
            // MANAGE.
            if (currentCycle == null) return Action.MANAGE
            if (currentCycle == selectedCycle) return Action.CURRENT
        }
        // A different tier or cycle can only be switched in place when the old product ID is
        // known.
        return if (oldProductId.isNullOrBlank()) Action.MANAGE else Action.SWITCH
    }

    fun replacement(
        currentTier: SubscriptionPlanTier,
        selectedTier: SubscriptionPlanTier,
    ): SubscriptionReplacement = when {
        // Tiers are ranked by their natural ordering, so a higher selected tier is an upgrade and
        // an equal tier is a cycle change.
        selectedTier > currentTier -> SubscriptionReplacement.UPGRADE
        selectedTier < currentTier -> SubscriptionReplacement.DOWNGRADE
        else -> SubscriptionReplacement.CYCLE_SWITCH
    }

    fun normalizeCycle(raw: String?): String? {
        val value = raw?.trim()?.lowercase().orEmpty()
        return when {
            // Monthly is tested first, so "hera_pro:monthly" maps to MONTHLY and "hera_pro:annual"
            // to ANNUAL. A null or blank input becomes "" and yields null.
            value == "monthly" || value == "month" || "monthly" in value -> "MONTHLY"
            value == "annual" || value == "yearly" || value == "year" ||
                "annual" in value || "year" in value -> "ANNUAL"
            else -> null
        }
    }

    fun activeProductId(
        ownedProductIds: Collection<String>,
        activeSubscriptionIds: Set<String>?,
        preferredCycle: String?,
    ): String? {
        // Drops any suffix after ':', so "hera_pro:monthly" is compared as "hera_pro".
        val owned = ownedProductIds.map { it.substringBefore(':') }
            .filter { it.isNotBlank() }
            .toSet()
        if (owned.isEmpty()) return null
        val active = activeSubscriptionIds.orEmpty()
            .filter { it.substringBefore(':') in owned }
        // With active IDs "hera_pro:monthly" and "hera_pro:annual" and preferred "ANNUAL", the
        // annual ID is returned. A null preference matches the first ID with no cycle word,
        // otherwise the first active ID in set order.
        return active.firstOrNull { normalizeCycle(it) == preferredCycle } ?: active.firstOrNull()
    }

    const val STORE_PLAY = "play_store"
}
