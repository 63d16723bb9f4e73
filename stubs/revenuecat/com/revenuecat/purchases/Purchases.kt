// Stand-in for the RevenueCat Purchases SDK (com.revenuecat:purchases), a billing service that
// cannot be had here. It holds only the members the app calls. It answers unpaid: no entitlement
// is active and a purchase fails with a store problem, unless a test itself calls
// [Purchases.setPurchasedForTest]. Offerings list the app's products (hera_pro, hera_max) so the
// subscription screen has prices to show.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.interfaces.GetStorefrontCallback
import com.revenuecat.purchases.interfaces.LogInCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreReplacementMode
import com.revenuecat.purchases.models.StoreTransaction

/**
 * Answers each call at once on the caller's thread, unlike the RevenueCat SDK, which asks its
 * backend and calls back later; entitlements and products stay empty until setPurchasedForTest
 * adds them, and those sets live in the companion, so every app user ID sees the same ones.
 */
class Purchases private constructor(var appUserID: String) {

    private fun customerInfo() = CustomerInfo(
        entitlements = EntitlementInfos(active = purchasedEntitlements.associateWith { EntitlementInfo(it) }),
        activeSubscriptions = purchasedProducts.toSet(),
    )

    fun logIn(newAppUserID: String, callback: LogInCallback) {
        val created = newAppUserID != appUserID
        appUserID = newAppUserID
        callback.onReceived(customerInfo(), created)
    }

    fun logOut(callback: ReceiveCustomerInfoCallback) {
        appUserID = anonymousId()
        callback.onReceived(customerInfo())
    }

    fun getOfferings(callback: ReceiveOfferingsCallback) {
        val packages = listOf(
            Package("\$rc_monthly", PackageType.MONTHLY, StoreProduct("hera_pro:monthly", "Pro (monthly)", Price("$9.99", 9_990_000L, "USD"))),
            Package("\$rc_annual", PackageType.ANNUAL, StoreProduct("hera_pro:annual", "Pro (annual)", Price("$99.99", 99_990_000L, "USD"))),
            Package("max_monthly", PackageType.MONTHLY, StoreProduct("hera_max:monthly", "Max (monthly)", Price("$19.99", 19_990_000L, "USD"))),
            Package("max_annual", PackageType.ANNUAL, StoreProduct("hera_max:annual", "Max (annual)", Price("$199.99", 199_990_000L, "USD"))),
        )
        callback.onReceived(Offerings(current = Offering("default", packages)))
    }

    fun getStorefrontCountryCode(callback: GetStorefrontCallback) = callback.onReceived("US")

    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) = callback.onReceived(customerInfo())

    /**
     * Always fails with StoreProblemError, whatever the params, and never opens a store sheet.
     */
    fun purchase(purchaseParams: PurchaseParams, callback: PurchaseCallback) {
        callback.onError(
            PurchasesError(PurchasesErrorCode.StoreProblemError, "Billing is not available (stand-in)"),
            false,
        )
    }

    fun restorePurchases(callback: ReceiveCustomerInfoCallback) = callback.onReceived(customerInfo())

    companion object {
        private var instance: Purchases? = null
        private val purchasedEntitlements = mutableSetOf<String>()
        private val purchasedProducts = mutableSetOf<String>()

        val isConfigured: Boolean get() = instance != null

        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException("Purchases not configured")

        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration.appUserID ?: anonymousId()).also { instance = it }

        /** Only for a test's own call: marks [entitlement] active and [productId] owned. */
        fun setPurchasedForTest(entitlement: String, productId: String) {
            purchasedEntitlements += entitlement
            purchasedProducts += productId
        }

        private fun anonymousId() = "\$RCAnonymousID:" + java.util.UUID.randomUUID().toString().replace("-", "")
    }
}

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String, val appUserID: String?) {
    class Builder(private val context: Context, private val apiKey: String) {
        private var appUserID: String? = null
        fun appUserID(appUserID: String?) = apply { this.appUserID = appUserID }
        fun build() = PurchasesConfiguration(context, apiKey, appUserID)
    }
}

class PurchaseParams private constructor(val activity: Activity, val packageToPurchase: Package) {
    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        /**
         * Both options are dropped here, unlike the SDK, which hands them to the store for an
         * upgrade or downgrade.
         */
        fun oldProductId(oldProductId: String) = apply { }
        fun replacementMode(replacementMode: StoreReplacementMode) = apply { }
        fun build() = PurchaseParams(activity, packageToPurchase)
    }
}

enum class PurchasesErrorCode { NetworkError, ProductAlreadyPurchasedError, StoreProblemError, UnknownError }

class PurchasesError(
    val code: PurchasesErrorCode,
    val underlyingErrorMessage: String? = null,
) {
    val message: String get() = code.name
}

class EntitlementInfo(val identifier: String)

class EntitlementInfos(val active: Map<String, EntitlementInfo>)

class CustomerInfo(val entitlements: EntitlementInfos, val activeSubscriptions: Set<String>)

enum class PackageType { MONTHLY, ANNUAL }

class Package(val identifier: String, val packageType: PackageType, val product: StoreProduct)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Offerings(val current: Offering?)
