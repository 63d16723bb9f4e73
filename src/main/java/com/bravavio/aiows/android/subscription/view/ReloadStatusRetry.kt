package com.bravavio.aiows.android.subscription.view

/**
 * Retry callback that reloads the subscription status via
 * [SubscriptionActivity.reloadSubscriptionStatus].
 */
internal class ReloadStatusRetry(
    private val receiver: SubscriptionActivity
) : () -> Unit {
    /**
     * Runs on whatever thread invokes the retry; the reload itself decides how to reach the
     * activity's state.
     */
    override fun invoke() {
        receiver.reloadSubscriptionStatus()
    }
}
