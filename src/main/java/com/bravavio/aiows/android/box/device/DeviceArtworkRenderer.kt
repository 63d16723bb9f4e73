/*
 * Shows device artwork in an ImageView scaled to fit, trimming transparent borders from bitmap
 * drawables through the shared pixel cache. Generic artwork and non-bitmap drawables are set
 * unchanged.
 */
package com.bravavio.aiows.android.box.device

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/**
 * This function is renamed on the JVM because it and the extension below would otherwise compile
 * to the same static signature.
 */
@JvmName("renderDeviceArtworkOf")
fun renderDeviceArtwork(view: ImageView, artwork: DeviceArtwork, @DrawableRes heraCardRes: Int) =
    view.renderDeviceArtwork(artwork, heraCardRes)

fun ImageView.renderDeviceArtwork(artwork: DeviceArtwork, @DrawableRes heraCardRes: Int) {
    scaleType = ImageView.ScaleType.FIT_CENTER
    val resource = artwork.resolveArtworkRes(heraCardRes)
    if (artwork == DeviceArtwork.GENERIC_DEVICE) {
        setImageResource(resource)
        return
    }
    val drawable = AppCompatResources.getDrawable(context, resource)
    if (drawable !is BitmapDrawable) {
        setImageDrawable(drawable)
        return
    }
    val visibleBitmap = DeviceArtworkPixels.visibleBitmap(
        resources = resources,
        resource = resource,
        source = drawable.bitmap,
    )
    setImageDrawable(BitmapDrawable(resources, visibleBitmap))
}
