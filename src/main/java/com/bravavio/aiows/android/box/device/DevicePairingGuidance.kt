/*
 * Fills two pairing-step TextViews for a device type. The first gets a power-on instruction chosen
 * by type. The second gets a searching or retry template filled with the product name from
 * DeviceUiProfileRegistry.
 */
package com.bravavio.aiows.android.box.device

import android.widget.TextView
import androidx.annotation.StringRes
import com.bravavio.aiows.android.R

/** Pairing instruction texts for each device type. */
internal object DevicePairingGuidance {
    fun bindInstructions(
        firstStep: TextView,
        secondStep: TextView,
        type: DeviceType,
        isSearching: Boolean
    ) {
        firstStep.setText(powerInstructionRes(type))
        // The product name is resolved to a string first and passed as the only format argument to
        // whichever template isSearching picks.
        secondStep.text = secondStep.context.getString(
            if (isSearching) {
                R.string.pairing_nearby_fmt
            } else {
                R.string.pairing_retry_steps_fmt
            },
            secondStep.context.getString(DeviceUiProfileRegistry.profileFor(type).productNameRes)
        )
    }

    @StringRes
    fun powerInstructionRes(type: DeviceType): Int = when (type) {
        DeviceType.HERA_CLIP -> R.string.pairing_card_ready
        DeviceType.MR20 -> R.string.pairing_bond_ready
        // Legacy earphones share the generic power text with UNKNOWN devices.
        DeviceType.LEGACY_EARPHONES,
        DeviceType.UNKNOWN -> R.string.pairing_power_generic
    }
}
