/*
 * Declares the store billing operations the subscription code uses, each reporting its result
 * through a callback instead of a return value.
 */
package com.bravavio.aiows.android.subscription

import android.app.Activity
import android.content.Context

interface SubscriptionPlatform {
    val isAvailable: Boolean

    fun configure(context: Context, appUserId: String?)
    fun logIn(userId: String)
    fun logOut()
    /**
     * By default it reports no store country.
     */
    fun getStoreCountry(callback: (String?) -> Unit) = callback(null)
    fun getOfferings(callback: (Result<List<SubscriptionOffer>>) -> Unit)
    fun purchase(
        activity: Activity,
        expectedUserId: String?,
        offerId: String,
        oldProductId: String?,
        replacement: SubscriptionReplacement,
        callback: (PurchaseOutcome) -> Unit,
    )
    fun restorePurchases(expectedUserId: String?, callback: (PurchaseOutcome) -> Unit)
    fun getActiveSubscriptionIds(callback: (Result<Set<String>>) -> Unit)
    fun isEntitlementActive(callback: (Boolean) -> Unit)
}
