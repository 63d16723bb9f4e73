/*
 * Wraps the RevenueCat SDK behind SubscriptionPlatform so the app can set up billing, bind a user,
 * list offers, buy, restore and read paid status. Every public operation first checks isConfigured
 * and, when the SDK is not set up, answers at once with a failure, null or false instead of
 * calling the SDK, so the caller still gets its result. getOfferings stores the fetched Offerings
 * in a shared volatile field, and purchase looks packages up only in that cache, so offers must be
 * loaded before a purchase can start. Purchase and restore run through an identity guard that
 * reads the SDK's current app user id and holds a logIn hook. Paid status is read from the active
 * "max" or "pro" entitlements.
 */
package com.bravavio.aiows.android.subscription

import android.app.Activity
import android.content.Context
import android.util.Log
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.interfaces.GetStorefrontCallback
import com.revenuecat.purchases.interfaces.LogInCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.revenuecat.purchases.models.StoreReplacementMode
import com.revenuecat.purchases.models.StoreTransaction

/**
 * 基于 **RevenueCat** 的订阅平台实现。
 *
 * - 初始化：[configure]；登录后 logIn(userId)，退出 logOut()。
 * - 购买/价目/权益：replacement mode + offerings 缓存。
 *
 * 产品解锁仅以 [isEntitlementActive] 为准。
 */
internal class RevenueCatSubscriptionPlatform : SubscriptionPlatform {

    companion object {
        private const val TAG = "SubscriptionPlatform"

        /**
         * 以 RevenueCat 付费 entitlement 为准。
         * RC [CustomerInfo.activeSubscriptions] 返回的是**商品ID**，
         * 与 entitlement key（`max`/`pro`）不同类，
         * 因此直接看 entitlements.active 是否含 max/pro。
         */
        private val PAID_ENTITLEMENTS = listOf("max", "pro")
    }

    /**
     * Always true, even when configure returned early or failed; whether the SDK is ready is
     * decided on each call by isConfigured instead.
     */
    override val isAvailable: Boolean get() = true

    /**
     * True as soon as either key is present in the active entitlement map. For example, active
     * keys {"pro"} give true, and a customer with no active entitlement, or only other keys, gives
     * false.
     */
    private fun isPaidEntitlementActive(info: CustomerInfo): Boolean =
        PAID_ENTITLEMENTS.any { info.entitlements.active.containsKey(it) }

    // 把当前 appUserID 读出来做身份断言。RC SDK 未初始化/取不到 → null。
    private val identityGuard: SubscriptionIdentityGuard = SubscriptionIdentityGuard(
        currentAppUserId = {
            if (isConfigured()) runCatching { Purchases.sharedInstance.appUserID }.getOrNull() else null
        },
        logIn = { userId, onResult -> logIn(userId, onResult) },
        onBlocked = { reason -> Log.w(TAG, "RC identity assert blocked purchase: $reason") },
    )

    /**
     * A null appUserId leaves id creation to the SDK. Any Throwable from Purchases.configure is
     * logged and swallowed, so isConfigured stays false and every later call takes its
     * unconfigured branch.
     */
    override fun configure(context: Context, appUserId: String?) {
        val apiKey = "REVENUECAT_API_KEY"
        // Key 未配置（空串）→ 跳过 RC SDK 初始化，app 不崩；权益按未激活处理
        if (apiKey.isEmpty()) {
            Log.i(TAG, "RevenueCat key 未配置，跳过订阅 SDK 初始化")
            return
        }
        // RC 未传 userId → SDK 产出匿名 id；传了则直接绑定
        try {
            Purchases.configure(
                PurchasesConfiguration.Builder(context, apiKey)
                    .appUserID(appUserId)
                    .build()
            )
            // Only whether an id was passed is logged, never the id itself.
            Log.i(TAG, "RevenueCat configured (appUserId=${if (appUserId == null) "anonymous" else "set"})")
        } catch (e: Throwable) {
            // RC SDK 初始化失败降级，不阻塞 app 启动
            Log.e(TAG, "RevenueCat 初始化失败", e)
        }
    }

    /**
     * The public overload throws the result away by passing a no-op callback; the private one
     * exists so the identity guard can learn whether the login worked.
     */
    override fun logIn(userId: String) = logIn(userId) {}

    private fun logIn(userId: String, onResult: (Boolean) -> Unit) {
        // Reports false synchronously, without touching Purchases.sharedInstance, which is only
        // used after a successful configure.
        if (!isConfigured()) return onResult(false)
        Purchases.sharedInstance.logIn(userId, object : LogInCallback {
            override fun onReceived(customerInfo: CustomerInfo, created: Boolean) {
                // Success is reported whether RevenueCat created a new customer or reused an
                // existing one; created is only logged.
                Log.i(TAG, "RC logIn ok (created=$created)")
                onResult(true)
            }
            override fun onError(error: PurchasesError) {
                Log.w(TAG, "RC logIn failed: ${error.message}")
                onResult(false)
            }
        })
    }

    /**
     * Does nothing when unconfigured, and its outcome is only logged, so callers are never told
     * whether the logout succeeded. cachedOfferings is left untouched here.
     */
    override fun logOut() {
        if (!isConfigured()) return
        Purchases.sharedInstance.logOut(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                Log.i(TAG, "RC logOut ok")
            }
            override fun onError(error: PurchasesError) {
                Log.w(TAG, "RC logOut failed: ${error.message}")
            }
        })
    }

    /**
     * 从 RC 拉取当前 offering 的 package 及 localized 价格，
     * 翻译为 SubscriptionOffer 视图模型。
     */
    override fun getOfferings(callback: (Result<List<SubscriptionOffer>>) -> Unit) {
        // A local IllegalStateException lets callers tell a missing SDK apart from SDK errors,
        // which reach them through the mapper below.
        if (!isConfigured()) {
            // SDK 未初始化 → 显式失败
            return callback(Result.failure(IllegalStateException("subscription sdk not configured")))
        }
        Purchases.sharedInstance.getOfferings(object : ReceiveOfferingsCallback {
            override fun onReceived(offerings: Offerings) {
                // The cache is replaced before mapping, so a response with no current offering
                // also clears any earlier packages, and a later purchase then fails with offer not
                // loaded.
                cachedOfferings = offerings
                // Only the current offering is used; a null current gives an empty success, not a
                // failure. Each id is the package identifier that purchase expects as offerId.
                // priceAmountMicros is in millionths of the currency unit, so 9990000 means 9.99
                // in priceCurrencyCode.
                val offers = offerings.current?.availablePackages.orEmpty().map { pkg ->
                    SubscriptionOffer(
                        id = pkg.identifier,
                        productId = pkg.product.id,
                        title = pkg.product.title,
                        priceFormatted = pkg.product.price.formatted,
                        packageType = pkg.packageType.name,
                        priceAmountMicros = pkg.product.price.amountMicros,
                        priceCurrencyCode = pkg.product.price.currencyCode,
                    )
                }
                callback(Result.success(offers))
            }
            override fun onError(error: PurchasesError) {
                // The raw SDK code and the mapped result are both logged, while the caller
                // receives only the mapped exception.
                val mapped = RevenueCatOfferingsErrorMapper.toException(error)
                Log.w(TAG, "RC offerings failed: ${error.code}, mapped=${mapped.failure}")
                callback(Result.failure(mapped))
            }
        })
    }

    /** 上次 [getOfferings] 的结果缓存，[purchase] 时直接复用而不再发一次 RC 网络请求。 */
    @Volatile
    private var cachedOfferings: Offerings? = null

    /** Google Play / RevenueCat 的当前 storefront（ISO）。 */
    override fun getStoreCountry(callback: (String?) -> Unit) {
        // Both the unconfigured case and an SDK error give null, so a null result cannot tell a
        // caller which of the two happened.
        if (!isConfigured()) return callback(null)
        Purchases.sharedInstance.getStorefrontCountryCode(object : GetStorefrontCallback {
            override fun onReceived(storefrontCountryCode: String) {
                callback(storefrontCountryCode)
            }
            override fun onError(error: PurchasesError) {
                callback(null)
            }
        })
    }

    /** 商店实际有效订阅商品 id 集合。 */
    override fun getActiveSubscriptionIds(callback: (Result<Set<String>>) -> Unit) {
        if (!isConfigured()) {
            return callback(Result.failure(IllegalStateException("subscription sdk not configured")))
        }
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                // These are store product ids, not the entitlement keys used for unlocking.
                callback(Result.success(customerInfo.activeSubscriptions))
            }
            override fun onError(error: PurchasesError) {
                // Only the error message is kept; the PurchasesErrorCode is dropped.
                callback(Result.failure(RuntimeException(error.message)))
            }
        })
    }

    /**
     * 通过 RC 发起 Google Play 购买流程。`offerId` 是 RC offering 内的 **package identifier**，
     * 到已缓存的 Offerings 里按 identifier 查回 package 再传给 [Purchases.purchase]。
     */
    override fun purchase(
        activity: Activity,
        expectedUserId: String?,
        offerId: String,
        oldProductId: String?,
        replacement: SubscriptionReplacement,
        callback: (PurchaseOutcome) -> Unit,
    ) {
        // The unconfigured check comes before the guard, so the guard never runs without the SDK.
        if (!isConfigured()) return callback(PurchaseOutcome.Failure("subscription sdk not configured"))
        // 身份守卫：当前 RC 身份与 expectedUserId 核对通过后才购买，否则回 IdentityMismatch。
        identityGuard.withVerifiedIdentity(
            expectedUserId,
            onRejected = { callback(PurchaseOutcome.IdentityMismatch) },
            action = { doPurchase(activity, offerId, oldProductId, replacement, callback) },
        )
    }

    private fun doPurchase(
        activity: Activity,
        offerId: String,
        oldProductId: String?,
        replacement: SubscriptionReplacement,
        callback: (PurchaseOutcome) -> Unit,
    ) {

        // 从缓存的 offerings 中按 identifier 查找 package；未加载到则直接失败。
        val pkg = cachedOfferings?.current?.availablePackages?.firstOrNull { it.identifier == offerId }
        // The offerId must match a package in the current offering of the last successful
        // getOfferings. If getOfferings was never called, failed or returned no such id, this
        // fails at once without fetching again.
        if (pkg == null) {
            callback(PurchaseOutcome.Failure("offer not loaded: $offerId"))
            return
        }
        val params = PurchaseParams.Builder(activity, pkg).apply {
            // 有旧商品时带上 oldProductId，并按替换方式设置 replacementMode。
            if (!oldProductId.isNullOrBlank()) {
                oldProductId(oldProductId)
                replacementMode(storeReplacementMode(replacement))
            }
        }.build()
        Purchases.sharedInstance.purchase(params, object : PurchaseCallback {
            override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
                // Success carries the paid-entitlement check on the returned CustomerInfo, so a
                // completed transaction that grants neither max nor pro yields Success(false).
                callback(PurchaseOutcome.Success(isPaidEntitlementActive(customerInfo)))
            }

            override fun onError(error: PurchasesError, userCancelled: Boolean) {
                // userCancelled is checked first, so a cancel is reported as Cancelled whatever
                // the error code is. Already-owned becomes AlreadyOwned, and every other error
                // becomes Failure with the SDK message.
                when {
                    userCancelled -> callback(PurchaseOutcome.Cancelled)
                    // 商店回已拥有 → 视为恢复购买。
                    error.code == PurchasesErrorCode.ProductAlreadyPurchasedError -> {
                        Log.i(TAG, "RC purchase: 商店回已拥有该订阅，转恢复购买")
                        callback(PurchaseOutcome.AlreadyOwned)
                    }
                    else -> {
                        Log.w(TAG, "RC purchase failed: ${error.code} ${error.message}")
                        callback(PurchaseOutcome.Failure(error.message))
                    }
                }
            }
        })
    }

    /**
     * 调 `Purchases.restorePurchases` 恢复商店中的购买。
     */
    override fun restorePurchases(expectedUserId: String?, callback: (PurchaseOutcome) -> Unit) {
        // Same order as purchase: the configured check first, then the identity guard, and only
        // then the store call.
        if (!isConfigured()) return callback(PurchaseOutcome.Failure("subscription sdk not configured"))
        // 身份守卫：同 purchase。
        identityGuard.withVerifiedIdentity(
            expectedUserId,
            onRejected = { callback(PurchaseOutcome.IdentityMismatch) },
            action = { doRestore(callback) },
        )
    }

    private fun doRestore(callback: (PurchaseOutcome) -> Unit) {
        Purchases.sharedInstance.restorePurchases(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                // A successful restore with no active max or pro entitlement still reports
                // Success(false), not Failure.
                callback(PurchaseOutcome.Success(isPaidEntitlementActive(customerInfo)))
            }

            override fun onError(error: PurchasesError) {
                Log.w(TAG, "RC restore failed: ${error.message}")
                callback(PurchaseOutcome.Failure(error.message))
            }
        })
    }

    /** 走 RC 异步回调。false 含未配置 / 未激活 / 拉取出错。 */
    override fun isEntitlementActive(callback: (Boolean) -> Unit) {
        // False covers unconfigured, inactive and fetch errors alike, so callers that unlock on
        // this value stay locked whenever the state is unknown.
        if (!isConfigured()) {
            callback(false)
            return
        }
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                callback(isPaidEntitlementActive(customerInfo))
            }

            override fun onError(error: PurchasesError) {
                callback(false)
            }
        })
    }

    /**
     * Maps the app's replacement kinds to Play modes: a cycle switch without proration, an upgrade
     * with time proration, and a downgrade deferred. The when has no else branch, so every
     * SubscriptionReplacement value must be listed here.
     */
    private fun storeReplacementMode(replacement: SubscriptionReplacement): StoreReplacementMode =
        when (replacement) {
            SubscriptionReplacement.CYCLE_SWITCH -> StoreReplacementMode.WITHOUT_PRORATION
            SubscriptionReplacement.UPGRADE -> StoreReplacementMode.WITH_TIME_PRORATION
            SubscriptionReplacement.DOWNGRADE -> StoreReplacementMode.DEFERRED
        }

    /**
     * Any exception while reading Purchases.isConfigured counts as not configured; every public
     * entry point, and the guard's lookup of the current app user id, relies on this check.
     */
    private fun isConfigured(): Boolean = runCatching { Purchases.isConfigured }.getOrDefault(false)

}
