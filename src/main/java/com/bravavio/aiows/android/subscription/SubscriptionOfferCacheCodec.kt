/*
 * Turns subscription offers into a Gson JSON snapshot for caching and rebuilds them from it.
 * encode copies each offer into a nullable DTO and serializes the list. decode parses that JSON,
 * drops entries missing required fields, and adds ID_PREFIX to each restored id so isCachedOffer
 * can tell cached offers from freshly loaded ones. Both directions return null rather than an
 * empty list or an exception.
 */
package com.bravavio.aiows.android.subscription

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

internal object SubscriptionOfferCacheCodec {

    const val ID_PREFIX = "cached:"

    private val gson = Gson()

    fun encode(offers: List<SubscriptionOffer>): String? {
        // An empty list yields null, so an empty snapshot is never produced.
        if (offers.isEmpty()) return null
        val snapshot = Snapshot(
            offers = offers.map { offer ->
                OfferDto(
                    id = offer.id,
                    productId = offer.productId,
                    title = offer.title,
                    priceFormatted = offer.priceFormatted,
                    packageType = offer.packageType,
                    priceAmountMicros = offer.priceAmountMicros,
                    priceCurrencyCode = offer.priceCurrencyCode,
                )
            },
        )
        // A serialization failure gives null instead of throwing to the caller.
        return runCatching { gson.toJson(snapshot) }.getOrNull()
    }

    fun decode(json: String?): List<SubscriptionOffer>? {
        if (json.isNullOrBlank()) return null
        // Malformed JSON gives null here, and Gson also returns null for a literal "null"
        // document; both end in a null result.
        val snapshot = try {
            gson.fromJson(json, Snapshot::class.java)
        } catch (_: JsonSyntaxException) {
            null
        } ?: return null
        // Null entries and entries rejected by toOffer are skipped; for example, three stored
        // entries where one has no currency give two offers.
        val offers = snapshot.offers?.mapNotNull { it?.toOffer() }.orEmpty()
        return offers.takeIf { it.isNotEmpty() }
    }

    fun isCachedOffer(offer: SubscriptionOffer?): Boolean =
        offer?.id?.startsWith(ID_PREFIX) == true

    /**
     * Requires a non-blank id, productId, priceFormatted and currency and a present micros value,
     * or returns null; a missing title or packageType becomes an empty string.
     */
    private fun OfferDto.toOffer(): SubscriptionOffer? {
        val safeId = id?.takeIf { it.isNotBlank() } ?: return null
        val pid = productId?.takeIf { it.isNotBlank() } ?: return null
        val title = title ?: ""
        val price = priceFormatted?.takeIf { it.isNotBlank() } ?: return null
        val pkg = packageType ?: ""
        val micros = priceAmountMicros ?: return null
        val currency = priceCurrencyCode?.takeIf { it.isNotBlank() } ?: return null
        return SubscriptionOffer(
            id = ID_PREFIX + safeId,
            productId = pid,
            title = title,
            priceFormatted = price,
            packageType = pkg,
            priceAmountMicros = micros,
            priceCurrencyCode = currency,
        )
    }

    private data class Snapshot(val offers: List<OfferDto>? = null)

    /**
     * All fields are nullable with defaults so that keys absent from the JSON stay null and are
     * checked in toOffer.
     */
    private data class OfferDto(
        val id: String? = null,
        val productId: String? = null,
        val title: String? = null,
        val priceFormatted: String? = null,
        val packageType: String? = null,
        val priceAmountMicros: Long? = null,
        val priceCurrencyCode: String? = null,
    )
}
