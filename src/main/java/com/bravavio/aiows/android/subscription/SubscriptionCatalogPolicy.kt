/*
 * Decides whether an offer is display-only, and maps an offers result to a catalog state: Loading,
 * Reference with a message and retry flag, or Purchasable.
 */
package com.bravavio.aiows.android.subscription

/**
 * 套餐目录状态判定：说明型套餐（回落目录或缓存套餐）只用于展示。
 */
object SubscriptionCatalogPolicy {

    fun isDisplayOnly(offer: SubscriptionOffer): Boolean =
        SubscriptionFallbackCatalog.isDisplayOnly(offer) ||
            SubscriptionOfferCacheCodec.isCachedOffer(offer)

    fun resolve(result: Result<List<SubscriptionOffer>>?): CatalogState {
        if (result == null) return CatalogState.Loading
        // A failed result leaves offers null and takes the error branch; a success filtered down
        // to empty gives CATALOG_EMPTY with retry.
        val offers = result.getOrNull()?.let(SubscriptionOfferPolicy::supportedOffers)
        return if (offers == null) {
            val error = SubscriptionOfferErrorPolicy.resolve(result.exceptionOrNull())
            CatalogState.Reference(error.message, error.retry)
        } else {
            when {
                offers.isEmpty() ->
                    CatalogState.Reference(SubscriptionOfferErrorPolicy.Message.CATALOG_EMPTY, retry = true)
                else -> CatalogState.Purchasable(offers)
            }
        }
    }
}
