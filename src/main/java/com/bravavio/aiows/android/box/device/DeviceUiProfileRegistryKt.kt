/*
 * Extension helpers that turn a DeviceUiProfile or DeviceArtwork into Android resource ids. They
 * swap the HERA card name for the Pro string when the model or the advertised name qualifies.
 */
@file:JvmName("DeviceUiProfileRegistryKt")

package com.bravavio.aiows.android.box.device

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bravavio.aiows.android.R

@DrawableRes
internal fun DeviceArtwork.resolveArtworkRes(
    @DrawableRes heraCardArtworkRes: Int,
): Int = when (this) {
    DeviceArtwork.HERA_CARD -> heraCardArtworkRes
    DeviceArtwork.MR20_WATCH -> R.drawable.device_artwork_mr20
    DeviceArtwork.GENERIC_DEVICE -> R.drawable.ic_fig_settings_device
}

@StringRes
internal fun DeviceUiProfile.productNameRes(model: DeviceModel): Int =
    if (model == DeviceModel.HERA_CARD_PRO && productNameRes == R.string.ble_device_display_name) {
        R.string.device_product_hera_card_pro
    } else {
        productNameRes
    }

@JvmName("scanProductNameResOf")
internal fun scanProductNameRes(profile: DeviceUiProfile, advertisedName: String?): Int =
    profile.scanProductNameRes(advertisedName)

/**
 * With the ble_device_display_name profile, Hera_Pro_0a1B2c3D gives the Pro string. Hera_Pro_123,
 * a null name or any other profile keeps productNameRes, because matches needs the whole name to
 * fit.
 */
@StringRes
internal fun DeviceUiProfile.scanProductNameRes(advertisedName: String?): Int =
    if (
        productNameRes == R.string.ble_device_display_name &&
        advertisedName?.matches(Regex("Hera_Pro_[0-9a-fA-F]{8}")) == true
    ) {
        R.string.device_product_hera_card_pro
    } else {
        productNameRes
    }
