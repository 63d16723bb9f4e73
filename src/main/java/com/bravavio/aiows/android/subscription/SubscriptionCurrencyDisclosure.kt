/*
 * Works out which currency code to disclose next to a subscription price and whether that price
 * came from the store, a cache or a reference catalog. It also builds localized labels for
 * currencies and countries.
 */
package com.bravavio.aiows.android.subscription

import java.util.Currency
import java.util.Locale

object SubscriptionCurrencyDisclosure {

    enum class Source {
        STORE,
        CACHED,
        REFERENCE,
    }

    data class Info(
        val code: String,
        val source: Source,
    ) {
        fun label(locale: Locale): String {
            val displayName = Currency.getInstance(code).getDisplayName(locale)
            // Gives "EUR (Euro)" in an English locale. When the display name is just the code
            // again, only the code is shown.
            return displayName.takeIf { it != code }?.let { "$code ($it)" } ?: code
        }
    }

    fun resolve(
        offer: SubscriptionOffer?,
        referenceCatalog: Boolean,
    ): Info? {
        if (offer == null || SubscriptionFallbackCatalog.isUnavailableOffer(offer)) return null
        val code = offer.priceCurrencyCode.trim().uppercase(Locale.ROOT)
        // `Currency.getInstance` throws for unknown codes, and `runCatching` turns that into null.
        // Any `Info` this method returns therefore has a code that `label` can look up.
        if (!code.matches(Regex("[A-Z]{3}")) || runCatching { Currency.getInstance(code) }.isFailure) {
            return null
        }
        val source = when {
            // The cached check comes first, so a cached offer is CACHED even when
            // `referenceCatalog` is true.
            SubscriptionOfferCacheCodec.isCachedOffer(offer) -> Source.CACHED
            referenceCatalog || SubscriptionFallbackCatalog.isDisplayOnly(offer) -> Source.REFERENCE
            else -> Source.STORE
        }
        return Info(code, source)
    }

    /** User-facing country name for an ISO 3166-1 alpha-2 code. */
    fun countryLabel(
        code: String?,
        locale: Locale,
    ): String? {
        val country = code?.trim()?.uppercase(Locale.ROOT).orEmpty()
        // A null or blank code becomes "", which is not in the ISO list, so it yields null.
        if (country !in Locale.getISOCountries()) return null
        return Locale.Builder().setRegion(country).build().getDisplayCountry(locale)
    }
}
