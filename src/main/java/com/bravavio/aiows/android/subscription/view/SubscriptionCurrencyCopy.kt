/*
 * Maps each currency disclosure source (store, cached or reference) to two string resource IDs,
 * one for the sheet title and one for its explanation. Callers resolve the IDs themselves, so no
 * Context is needed here.
 */
package com.bravavio.aiows.android.subscription.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.subscription.SubscriptionCurrencyDisclosure

/** User-facing currency disclosure copy by source. */
object SubscriptionCurrencyCopy {

    /**
     * The currency sheet passes the disclosure's localized label as this resource's format
     * argument.
     */
    fun title(source: SubscriptionCurrencyDisclosure.Source): Int = when (source) {
        SubscriptionCurrencyDisclosure.Source.STORE -> R.string.subscription_currency_current
        SubscriptionCurrencyDisclosure.Source.CACHED -> R.string.subscription_currency_cached
        SubscriptionCurrencyDisclosure.Source.REFERENCE -> R.string.subscription_currency_reference
    }

    fun explanation(source: SubscriptionCurrencyDisclosure.Source): Int = when (source) {
        SubscriptionCurrencyDisclosure.Source.STORE ->
            R.string.subscription_currency_store_explanation
        SubscriptionCurrencyDisclosure.Source.CACHED ->
            R.string.subscription_currency_cached_explanation
        SubscriptionCurrencyDisclosure.Source.REFERENCE ->
            R.string.subscription_currency_reference_explanation
    }
}
