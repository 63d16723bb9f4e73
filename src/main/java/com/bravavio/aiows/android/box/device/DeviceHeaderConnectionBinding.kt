/*
 * Styles the header icon for link state: connecting uses the connected icon and blue tint but is
 * dimmed, while disconnected uses its own icon and tint.
 */
package com.bravavio.aiows.android.box.device

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R

fun ImageView.bindDeviceHeaderConnection(connected: Boolean, connecting: Boolean = false) {
    setImageResource(
        if (connected || connecting) R.drawable.ic_onboarding_bluetooth else R.drawable.ic_home_bluetooth_disconnected
    )
    imageTintList = ContextCompat.getColorStateList(
        context,
        if (connected || connecting) R.color.color_blue else R.color.device_battery_normal,
    )
    // Alpha is set on every call, so a reused view drops the dimmed look once connecting ends.
    alpha = if (connecting) 0.55f else 1f
}
