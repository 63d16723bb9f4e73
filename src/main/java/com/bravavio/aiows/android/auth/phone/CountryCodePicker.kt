package com.bravavio.aiows.android.auth.phone

import android.content.Context
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

/**
 * Country-code picker shared by all phone inputs. Tap the chip to open a
 * single-choice checklist of regions and pick one. Remembers the last selection
 * via SharedPreferences.
 *
 * Usage
 *   1. mCountry = CountryCodePicker.remembered()                  // restore
 *   2. tvCountry.text = mCountry.display
 *   3. chip.setOnClickListener { CountryCodePicker.show(context, mCountry) { mCountry = it; tvCountry.text = it.display } }
 */
object CountryCodePicker {

    /** The region last chosen by the user, or the default region. */
    fun remembered(): CountryCode =
        PhoneRegions.byDialCode(SharedPreferencesUtil.lastCountryDialCode) ?: PhoneRegions.default()

    /**
     * Only the dial code is saved, so if a dial code is later removed from PhoneRegions,
     * remembered() falls back to the default region.
     */
    fun remember(cc: CountryCode) {
        SharedPreferencesUtil.lastCountryDialCode = cc.dialCode
    }

    /** Shows the picker; calls [onSelected] and persists the choice. Returns the shown dialog (dismissible). */
    fun show(
        context: Context,
        selected: CountryCode,
        onSelected: (CountryCode) -> Unit,
    ): FigDialog {
        // Labels are built from this same list, so a tapped index maps straight back to its
        // region.
        val regions = PhoneRegions.all()
        val items = regions
            .map { context.getString(R.string.login_country_item_fmt, context.getString(it.nameRes), it.display) }
            .toTypedArray<CharSequence>()
        // An unknown selected dial code falls back to the first region, so the list always has an
        // item checked.
        val checked = regions.indexOfFirst { it.dialCode == selected.dialCode }.coerceAtLeast(0)

        val builder = FigDialog.Builder(context)
            .setTitle(R.string.login_country_dialog_title)
            .setSingleChoiceItems(
                items = items,
                selectedIndex = checked,
                buttonDrawableRes = R.drawable.selector_country_code_radio,
                dismissPolicy = FigDialog.DismissPolicy.BEFORE_ACTION,
            ) { which ->
                regions.getOrNull(which)?.let { picked ->
                    remember(picked)
                    // The choice is saved before the callback, so remembered() already returns the
                    // new region inside onSelected.
                    onSelected(picked)
                }
            }
            .setSecondaryAction(R.string.cancel)

        // The dialog is returned so the caller can dismiss it, for example when the screen is torn
        // down.
        return builder.show()
    }
}
