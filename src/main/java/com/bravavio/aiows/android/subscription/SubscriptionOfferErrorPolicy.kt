/*
 * Maps an offer load error to a message and a retry flag. Only a SubscriptionOfferLoadException
 * carries a failure class, so any other throwable, or null, gets the same generic retryable result
 * as UNKNOWN.
 */
package com.bravavio.aiows.android.subscription

/**
 * Maps load failures to a user-facing message and whether a retry is offered.
 */
object SubscriptionOfferErrorPolicy {

    enum class Message {
        REGION_UNSUPPORTED,
        NETWORK_RETRY,
        GENERIC_RETRY,
        CATALOG_EMPTY,
    }

    data class Presentation(
        val message: Message,
        val retry: Boolean,
    )

    fun resolve(error: Throwable?): Presentation {
        val failure = (error as? SubscriptionOfferLoadException)?.failure
        return when (failure) {
            // Retrying cannot help when no offer is eligible, so no retry is offered.
            SubscriptionOfferLoadFailure.NO_ELIGIBLE_OFFER ->
                Presentation(Message.REGION_UNSUPPORTED, retry = false)
            SubscriptionOfferLoadFailure.NETWORK ->
                Presentation(Message.NETWORK_RETRY, retry = true)
            SubscriptionOfferLoadFailure.UNKNOWN, null ->
                Presentation(Message.GENERIC_RETRY, retry = true)
        }
    }
}
