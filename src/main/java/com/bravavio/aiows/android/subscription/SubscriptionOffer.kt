package com.bravavio.aiows.android.subscription

/**
 * 订阅付费档位域模型：供 UI 直接消费的薄 DTO。
 */
data class SubscriptionOffer(
    val id: String,
    val productId: String,
    val title: String,
    val priceFormatted: String,
    val packageType: String,
    /** 金额微单位（如 14990000 = 14.99 USD）。 */
    val priceAmountMicros: Long,
    /** ISO 4217 货币码（如 "USD"）。 */
    val priceCurrencyCode: String,
)
