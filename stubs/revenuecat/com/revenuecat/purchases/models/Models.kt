// Stand-in for the RevenueCat SDK's store models (com.revenuecat.purchases.models);
// see ../Purchases.kt.
package com.revenuecat.purchases.models

class Price(val formatted: String, val amountMicros: Long, val currencyCode: String)

class StoreProduct(val id: String, val title: String, val price: Price)

class StoreTransaction(val productIds: List<String>)

enum class StoreReplacementMode { WITHOUT_PRORATION, WITH_TIME_PRORATION, DEFERRED }
