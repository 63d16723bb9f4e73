/*
 * Binds an ImageView to the current headset state. Feedback counts only when its session equals
 * the manager's current control session, and the view is hidden when ProDeviceEntry gives no
 * target. The JvmName-annotated top-level functions give Java callers static entry points that
 * forward to the extensions.
 */
@file:JvmName("ProHeadsetIndicatorKt")

package com.bravavio.aiows.android.box.device.prodemo

import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.BleDeviceManager

/** Latest feedback, only if it belongs to the manager's current control session. */
fun BleDeviceManager.currentProHeadsetFeedback(): ProHeadsetFeedback? =
    ProHeadsetFeedbackEvents.state.value?.takeIf { it.session == currentDeviceControlSession() }

@JvmName("currentProHeadsetFeedbackOf")
fun currentProHeadsetFeedback(manager: BleDeviceManager): ProHeadsetFeedback? = manager.currentProHeadsetFeedback()

@JvmName("bindProHeadsetIndicatorOf")
fun bindProHeadsetIndicator(
    view: ImageView,
    manager: BleDeviceManager,
    feedback: ProHeadsetFeedback? = manager.currentProHeadsetFeedback(),
): CharSequence? = view.bindProHeadsetIndicator(manager, feedback)

fun ImageView.bindProHeadsetIndicator(
    manager: BleDeviceManager,
    feedback: ProHeadsetFeedback? = manager.currentProHeadsetFeedback(),
): CharSequence? {
    // With no target, the view is hidden, its description is cleared, and the function returns
    // null.
    if (ProDeviceEntry.targetFor(manager) == null) {
        visibility = View.GONE; contentDescription = null; return null
    }
    visibility = View.VISIBLE
    // Only stages 5 and 6 count as connected, and every other stage or null feedback selects the
    // off icon and tint.
    val message = proHeadsetConnectedMessage(feedback?.stage)
    val connected = message != null
    setImageResource(if (connected) R.drawable.ic_pro_headset else R.drawable.ic_pro_headset_off)
    imageTintList = ContextCompat.getColorStateList(
        context,
        if (connected) R.color.color_blue else R.color.device_battery_normal,
    )
    // The label is the connected message if there is one, otherwise disconnected when some
    // feedback exists, offline when there is no control session, and unknown in any other case.
    val label = context.getString(
        message ?: when {
            feedback != null -> R.string.pro_headset_disconnected
            manager.currentDeviceControlSession() == null -> R.string.pro_headset_card_offline
            else -> R.string.pro_headset_status_unknown
        },
    )
    // The same text becomes the accessibility description and the return value.
    contentDescription = label
    return label
}
