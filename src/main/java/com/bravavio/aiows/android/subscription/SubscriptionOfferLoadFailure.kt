package com.bravavio.aiows.android.subscription

/**
 * Why subscription offers could not be loaded.
 */
enum class SubscriptionOfferLoadFailure {
    /**
     * Maps to a region-unsupported message with no retry offered.
     */
    NO_ELIGIBLE_OFFER,
    NETWORK,
    UNKNOWN,
}
