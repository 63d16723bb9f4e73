package com.bravavio.aiows.android.subscription

/**
 * Subscription offer load failure with caller-facing [failure] classification.
 */
class SubscriptionOfferLoadException(
    val failure: SubscriptionOfferLoadFailure,
    message: String,
) : RuntimeException(message)
