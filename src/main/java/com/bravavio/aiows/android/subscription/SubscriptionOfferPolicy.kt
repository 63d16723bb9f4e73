/*
 * Filters store offerings down to the paid tier and billing cycle pairs the app can sell, orders
 * them, and picks a default plan selection. The tier comes from the product id through
 * SubscriptionPlanTier. The cycle comes from the package type, or else from
 * SubscriptionChangePolicy.normalizeCycle on the product id. Every other method builds on tierOf
 * and cycleOf.
 */
package com.bravavio.aiows.android.subscription

import java.util.Locale

/**
 * Resolves the paid plan tiers and billing cycles that can be offered from the store offerings.
 */
internal object SubscriptionOfferPolicy {
    const val TYPE_MONTHLY = "MONTHLY"
    const val TYPE_ANNUAL = "ANNUAL"

    val paidTiers: List<SubscriptionPlanTier> = listOf(SubscriptionPlanTier.PRO, SubscriptionPlanTier.MAX)
    private val supportedCycles: List<String> = listOf(TYPE_MONTHLY, TYPE_ANNUAL)
    private const val DEFAULT_CYCLE = TYPE_ANNUAL
    private val DEFAULT_TIER = SubscriptionPlanTier.PRO

    /**
     * Offers with an unknown tier or cycle are dropped. The rest sort by tier (PRO before MAX),
     * then cycle (MONTHLY before ANNUAL), then id, so distinctBy keeps the lowest id for each tier
     * and cycle pair.
     */
    fun supportedOffers(offers: List<SubscriptionOffer>): List<SubscriptionOffer> =
        offers
            .filter { tierOf(it) != null && cycleOf(it) != null }
            .sortedWith(
                compareBy<SubscriptionOffer>(
                    { paidTiers.indexOf(tierOf(it)) },
                    { supportedCycles.indexOf(cycleOf(it)) },
                    { it.id },
                ),
            )
            .distinctBy { tierOf(it) to cycleOf(it) }

    fun tierOf(offer: SubscriptionOffer?): SubscriptionPlanTier? =
        SubscriptionPlanTier.fromStoreProductId(offer?.productId)?.takeIf { it in paidTiers }

    /**
     * A package type outside MONTHLY and ANNUAL, or a null one, falls back to normalizeCycle on
     * the product id.
     */
    fun cycleOf(offer: SubscriptionOffer?): String? =
        offer?.packageType
            ?.uppercase(Locale.ROOT)
            ?.takeIf { it in supportedCycles }
            ?: SubscriptionChangePolicy.normalizeCycle(offer?.productId)

    fun offerFor(offers: List<SubscriptionOffer>, selection: PlanSelection): SubscriptionOffer? =
        offers.firstOrNull { tierOf(it) == selection.tier && cycleOf(it) == selection.cycle }

    fun availableTiers(offers: List<SubscriptionOffer>): List<SubscriptionPlanTier> =
        paidTiers.filter { tier -> offers.any { tierOf(it) == tier } }

    fun availableCycles(offers: List<SubscriptionOffer>): List<String> =
        supportedCycles.filter { cycle -> offers.any { cycleOf(it) == cycle } }

    fun preferredSelection(
        offers: List<SubscriptionOffer>,
        preferredTier: SubscriptionPlanTier? = null,
        preferredCycle: String? = null,
    ): PlanSelection? {
        if (offers.isEmpty()) return null
        // The tier falls back from the caller's preference to PRO to the first available paid
        // tier, and each candidate must appear in offers.
        val tier = preferredTier?.takeIf { preferred -> offers.any { tierOf(it) == preferred } }
            ?: DEFAULT_TIER.takeIf { preferred -> offers.any { tierOf(it) == preferred } }
            ?: availableTiers(offers).firstOrNull()
            ?: return null
        val cycles = offers
            .filter { tierOf(it) == tier }
            .mapNotNull(::cycleOf)
        // The cycle is chosen only among cycles this tier actually offers, so MAX with only
        // MONTHLY offers yields MONTHLY even though ANNUAL is the default.
        val cycle = preferredCycle?.takeIf { it in cycles }
            ?: DEFAULT_CYCLE.takeIf { it in cycles }
            ?: cycles.firstOrNull()
            ?: return null
        return PlanSelection(tier, cycle)
    }
}
