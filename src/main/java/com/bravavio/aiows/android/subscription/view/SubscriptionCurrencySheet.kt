package com.bravavio.aiows.android.subscription.view

import android.content.Context
import android.view.LayoutInflater
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.databinding.SheetSubscriptionCurrencyBinding
import com.bravavio.aiows.android.subscription.SubscriptionCurrencyDisclosure

/**
 * Returns the dialog so the caller can dismiss it when the disclosure changes.
 */
object SubscriptionCurrencySheet {

    /**
     * Shows the disclosure sheet. [readCountry] is invoked to read the account
     * country; [isCurrent] says whether the disclosure is still current when
     * that async read returns — the country line is shown only in that case.
     */
    fun show(
        context: Context,
        info: SubscriptionCurrencyDisclosure.Info,
        readCountry: ((String?) -> Unit) -> Unit,
        isCurrent: () -> Boolean
    ): BottomSheetDialog {
        val binding = SheetSubscriptionCurrencyBinding.inflate(LayoutInflater.from(context))
        val dialog = BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet)
        // Read once so the title and country labels share one locale even if it changes before the
        // callback.
        val locale = AppLocaleResolver.effectiveLocale()
        binding.currencyValue.text = context.getString(
            SubscriptionCurrencyCopy.title(info.source),
            info.label(locale)
        )
        binding.currencyExplanation.setText(
            SubscriptionCurrencyCopy.explanation(info.source)
        )
        binding.currencyDone.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(binding.root)
        // Shown before the behavior state is set and the country read starts.
        dialog.show()

        // At large font the sheet opens expanded so the full disclosure is
        // visible without dragging it up.
        if (context.resources.configuration.fontScale >= 1.3f) {
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // When the store itself prices the product, enrich the disclosure
        // with the account country.
        if (info.source == SubscriptionCurrencyDisclosure.Source.STORE) {
            readCountry { countryCode ->
                // Re-check at callback time: the read may land after the
                // sheet was dismissed or the disclosure went stale.
                if (!dialog.isShowing || !isCurrent()) return@readCountry
                // A null or unrecognized country code leaves the country line hidden.
                SubscriptionCurrencyDisclosure.countryLabel(countryCode, locale)?.let { country ->
                    binding.currencyCountry.text =
                        context.getString(R.string.subscription_currency_country, country)
                    binding.currencyCountry.isVisible = true
                }
            }
        }
        return dialog
    }
}
