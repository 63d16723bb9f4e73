package com.bravavio.aiows.android.subscription

/**
 * A catalog that has already resolved to a single kind of state. A priceable catalog and a
 * reference catalog are different shapes, not one state with optional fields.
 */
sealed interface CatalogState {
    /**
     * Catalog not yet resolved; it carries neither offers nor a notice, so it is neither
     * purchasable nor reference-only.
     */
    data object Loading : CatalogState

    /** Catalog whose offers can be purchased. */
    data class Purchasable(val offers: List<SubscriptionOffer>) : CatalogState

    /** Reference-only catalog carrying a [notice]; [retry] tells whether a retry is offered. */
    data class Reference(val notice: SubscriptionOfferErrorPolicy.Message, val retry: Boolean) : CatalogState
}
