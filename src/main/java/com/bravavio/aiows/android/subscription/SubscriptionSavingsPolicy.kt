package com.bravavio.aiows.android.subscription

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Annual-vs-monthly price math and currency formatting for subscription offers.
 */
internal object SubscriptionSavingsPolicy {

  private const val MICROS_PER_UNIT = 1E06
  private const val MICROS_PER_UNIT_LONG = 1_000_000L
  private const val MONTHS_PER_YEAR = 12

  internal data class AnnualSavings(
    /** Percent off a year of monthly renewals, always positive. */
    val percentOff: Int,
    /** What one year of monthly renewals costs more than the annual plan
     *  (micros, positive). */
    val savedMicros: Long,
    /** Annual price divided by twelve (micros). */
    val monthlyEquivalentMicros: Long,
    /** Shared currency of both offers. */
    val currencyCode: String,
  )

  /**
   * Returns null when either offer is missing or not positively priced, the
   * currencies disagree, the annual plan is not actually cheaper, or rounding
   * collapses the savings to 0%.
   */
  fun annualSavings(
    monthly: SubscriptionOffer?,
    annual: SubscriptionOffer?,
  ): AnnualSavings? {
    monthly ?: return null
    annual ?: return null
    if (monthly.priceCurrencyCode != annual.priceCurrencyCode) return null

    val monthlyMicros = monthly.priceAmountMicros
    val annualMicros = annual.priceAmountMicros
    if (monthlyMicros <= 0L || annualMicros <= 0L) return null

    /**
     * Example: 9.99 monthly is 119.88 a year; against 99.99 annual that saves 19.89, which rounds
     * to 17 percent off.
     */
    val yearOfMonthlyMicros = monthlyMicros * 12L
    val savedMicros = yearOfMonthlyMicros - annualMicros
    if (savedMicros <= 0L) return null

    // .5 rounds up here.
    val percentOff = Math.round(savedMicros * 100.0 / yearOfMonthlyMicros).toInt()
    /**
     * Tiny savings that round to 0% are hidden rather than advertised as zero.
     */
    if (percentOff <= 0) return null

    return AnnualSavings(
      percentOff = percentOff,
      savedMicros = savedMicros,
      monthlyEquivalentMicros = annualMicros / 12L,
      currencyCode = annual.priceCurrencyCode,
    )
  }

  /**
   * Highest percent off across a set of annual-vs-monthly pairs, or null when
   * no pair is present.
   */
  fun bestPercentOff(savings: Collection<AnnualSavings?>): Int? =
    savings.filterNotNull().maxOfOrNull { it.percentOff }

  /**
   * Formats `micros` in [currencyCode] for [locale], or null when the code is
   * not a valid ISO-4217 currency or formatting fails.
   *
   * When `storePriceSample` carries a currency symbol, that symbol replaces the
   * locale's one for [currencyCode].
   */
  fun formatMicros(
    micros: Long,
    currencyCode: String,
    locale: Locale,
    storePriceSample: String? = null,
    roundingMode: RoundingMode? = null,
  ): String? {
    val currency = runCatching { Currency.getInstance(currencyCode) }
      .getOrNull() ?: return null
    return runCatching {
      val format = NumberFormat.getCurrencyInstance(locale).apply {
        setCurrency(currency)
        roundingMode?.let { this.roundingMode = it }
        // A whole-unit amount is shown without decimals; fractional amounts keep
        // the locale's decimals.
        if (micros % MICROS_PER_UNIT_LONG == 0L) maximumFractionDigits = 0
      }
      // The store's own symbol overrides the locale's, so the text matches prices shown by the
      // store; this applies only when the format is a DecimalFormat.
      symbolOf(storePriceSample)?.let { symbol ->
        (format as? DecimalFormat)?.let { df ->
          val symbols = df.decimalFormatSymbols
          // decimalFormatSymbols hands back a copy, so the edited copy must be set again for the
          // change to take effect.
          symbols.currencySymbol = symbol
          df.decimalFormatSymbols = symbols
        }
      }
      // Division by a Double yields fractional units, e.g. 4,990,000 micros becomes 4.99.
      format.format(micros / MICROS_PER_UNIT)
    }.getOrNull()
  }

  /**
   * Like [formatMicros], but always rounds down.
   */
  fun formatMonthlyEquivalent(
    micros: Long,
    currencyCode: String,
    locale: Locale,
    storePriceSample: String? = null,
  ): String? = formatMicros(
    micros = micros,
    currencyCode = currencyCode,
    locale = locale,
    storePriceSample = storePriceSample,
    roundingMode = RoundingMode.DOWN,
  )

  /**
   * The currency symbol embedded in a store price sample: what remains after
   * stripping digits, separators and whitespace, or null when nothing but
   * blanks remains.
   */
  private fun symbolOf(storePriceSample: String?): String? {
    storePriceSample ?: return null
    // Removes digits, whitespace including no-break and thin spaces, and grouping marks, so "1
    // 234,56 €" leaves "€".
    val symbol = storePriceSample.replace(Regex("[\\d\\s.,\u00A0\u202F\u2009']"), "")
    return symbol.takeIf { it.isNotBlank() }
  }
}
