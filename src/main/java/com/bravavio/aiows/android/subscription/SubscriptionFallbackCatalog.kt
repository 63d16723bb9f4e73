/*
 * Offers made here carry "reference:" or "unpriced:" ID prefixes. `isDisplayOnly` and
 * `isUnavailableOffer` use these prefixes to spot them later. Currency disclosure uses them to
 * drop unavailable offers or mark offers as reference-sourced.
 */
package com.bravavio.aiows.android.subscription

import com.bravavio.aiows.android.common.network.bean.SubscriptionReferencePlanPrices
import com.bravavio.aiows.android.common.network.bean.SubscriptionReferencePrices
import java.util.Locale

/**
 * Builds a display-only catalog of reference offers for every paid tier and billing cycle,
 * or returns the supported cached offers instead. Offers without a valid USD reference price
 * get an unpriced ID and the unavailable price text.
 */
internal object SubscriptionFallbackCatalog {

    data class Result(
        val offers: List<SubscriptionOffer>,
        val hasReferencePrice: Boolean,
    )

    private const val USD = "USD"
    private const val UNPRICED_PREFIX = "unpriced:"
    private const val REFERENCE_PREFIX = "reference:"

    fun resolve(
        prices: SubscriptionReferencePrices?,
        unavailablePrice: String,
        locale: Locale,
        cachedOffers: List<SubscriptionOffer>? = null,
        preferCachedPrice: Boolean = false,
    ): Result {
        // Either all four tier and cycle prices are valid or this is null. As a result, the
        // reference offers are either all priced or all unpriced.
        val micros = prices.validatedMicros()
        val hasReferencePrice = micros != null
        val referenceOffers = SubscriptionOfferPolicy.paidTiers.flatMap { tier ->
            listOf("MONTHLY", "ANNUAL").map { billingCycle ->
        val productId = productIdOf(tier)
        // Product IDs look like "hera_max:annual": the tier's base product, a colon, then the
        // lower-case cycle.
        val product = "$productId:${billingCycle.lowercase(Locale.ROOT)}"
        val selection = PlanSelection(tier, billingCycle)
        val price = micros?.get(selection)
        // An unpriced offer gets amount 0 and an empty currency code, so currency disclosure
        // rejects it.
        SubscriptionOffer(
            id = "${if (price == null) UNPRICED_PREFIX else REFERENCE_PREFIX}$product",
            productId = product,
            title = tier.name,
            packageType = billingCycle,
            priceFormatted = if (price == null) {
                unavailablePrice
            } else {
                // If formatting yields null, the offer keeps its priced "reference:" ID but shows
                // the unavailable text.
                SubscriptionSavingsPolicy.formatMicros(price, USD, locale) ?: unavailablePrice
            },
            priceAmountMicros = price ?: 0,
            priceCurrencyCode = if (price == null) "" else USD,
        )
            }
        }

        val referenceResult =  Result(referenceOffers, hasReferencePrice)
        // Cached offers count only when `supportedOffers` returns a non-empty list. A null or
        // empty result means there is no cached result.
        val cachedResult = cachedOffers?.let { cached ->
            SubscriptionOfferPolicy.supportedOffers(cached)
                ?.takeIf { it.isNotEmpty() }
                ?.let { Result(it, hasReferencePrice = true) }
        }
        // Priority order: cached offers when `preferCachedPrice` is set and a cache exists;
        // otherwise priced reference offers; otherwise cached offers; otherwise the unpriced
        // reference list.
        return when {
            preferCachedPrice && cachedResult != null -> cachedResult
            referenceResult.hasReferencePrice -> referenceResult
            cachedResult != null -> cachedResult
            else -> referenceResult
        }
    }

    fun isDisplayOnly(offer: SubscriptionOffer?): Boolean =
        offer?.id?.let { id ->
            id.startsWith(UNPRICED_PREFIX) || id.startsWith(REFERENCE_PREFIX)
        } == true

    /**
     * Only unpriced offers count here; "reference:" offers still have a price to show.
     */
    fun isUnavailableOffer(offer: SubscriptionOffer?): Boolean =
        offer?.id?.startsWith(UNPRICED_PREFIX) == true

    private fun com.bravavio.aiows.android.common.network.bean.SubscriptionReferencePrices?.validatedMicros(): Map<PlanSelection, Long>? {
        // Reference prices in any currency other than USD are ignored.
        if (this == null || currency != USD) return null

        val candidates = mapOf(
            PlanSelection(SubscriptionPlanTier.PRO, "MONTHLY") to pro?.monthlyMicros,
            PlanSelection(SubscriptionPlanTier.PRO, "ANNUAL") to pro?.annualMicros,
            PlanSelection(SubscriptionPlanTier.MAX, "MONTHLY") to max?.monthlyMicros,
            PlanSelection(SubscriptionPlanTier.MAX, "ANNUAL") to max?.annualMicros,
        )

        // The `return null` exits `validatedMicros` itself, because `mapValues` is inline. One
        // missing price, or any price that is not positive, voids the whole map.
        return candidates.mapValues { (_, micros) -> micros ?: return null }
            .takeIf { values -> values.all { it.value > 0L } }
    }

    /**
     * Every tier other than MAX maps to the PRO product ID.
     */
    private fun productIdOf(tier: SubscriptionPlanTier): String = when (tier) {
        SubscriptionPlanTier.MAX -> "hera_max"
        else -> "hera_pro"
    }
}
