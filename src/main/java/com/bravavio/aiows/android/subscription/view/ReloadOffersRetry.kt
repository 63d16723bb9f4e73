package com.bravavio.aiows.android.subscription.view

/**
 * Retry callback that reloads the offers via [SubscriptionActivity.reloadOffers].
 */
internal class ReloadOffersRetry(
    private val receiver: SubscriptionActivity
) : () -> Unit {
    /**
     * Holds the activity strongly, so a retry kept past the activity's life keeps it reachable.
     */
    override fun invoke() {
        receiver.reloadOffers()
    }
}
