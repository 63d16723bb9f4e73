/*
 * Converts a RevenueCat offerings error into a load exception, checking the underlying message
 * before the error code.
 */
package com.bravavio.aiows.android.subscription

import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode

/**
 * 将 offerings 加载错误映射为失败类型：底层消息含 NO_ELIGIBLE_OFFER 时识别为明确状态，不冒充网络失败。
 */
object RevenueCatOfferingsErrorMapper {

    /**
     * The lookarounds reject matches inside longer tokens, so neither NO_ELIGIBLE_OFFERS nor
     * X_NO_ELIGIBLE_OFFER matches.
     */
    private val noEligibleOfferPattern = Regex("(?<![A-Z_])NO_ELIGIBLE_OFFER(?![A-Z_])")

    fun toException(error: PurchasesError): SubscriptionOfferLoadException {
        val message = error.underlyingErrorMessage.orEmpty()
        val failure = when {
            noEligibleOfferPattern.containsMatchIn(message) ->
                SubscriptionOfferLoadFailure.NO_ELIGIBLE_OFFER
            error.code == PurchasesErrorCode.NetworkError ->
                SubscriptionOfferLoadFailure.NETWORK
            else -> SubscriptionOfferLoadFailure.UNKNOWN
        }
        return SubscriptionOfferLoadException(failure, error.message)
    }
}
