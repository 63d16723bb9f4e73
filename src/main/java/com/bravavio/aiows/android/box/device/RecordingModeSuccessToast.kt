/*
 * Shows a short-lived status banner at the top of the activity's window. showRecordingModeSuccess
 * picks the smart or manual message, and showDeviceStatusToast draws it. The banner goes straight
 * into the decor view, carries a tag so a later call replaces it, and sits below the status bar
 * inset. It is removed when the owner pauses or is destroyed, or 2.5 seconds after it appears,
 * whichever comes first.
 */
package com.bravavio.aiows.android.box.device

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.bravavio.aiows.android.R

internal fun showRecordingModeSuccess(
    activity: Activity,
    owner: LifecycleOwner,
    mode: Mr20DeviceRecordingMode,
) {
    showDeviceStatusToast(
        activity = activity,
        owner = owner,
        message = if (mode == Mr20DeviceRecordingMode.SMART) {
            R.string.recording_mode_switched_smart
        } else {
            R.string.recording_mode_switched_manual
        },
    )
}

internal fun showDeviceStatusToast(
    activity: Activity,
    owner: LifecycleOwner,
    message: Int,
) {
    // Nothing is shown unless the owner is resumed, so a call from a screen in the background is
    // dropped without notice.
    if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        return
    }
    val root = activity.window.decorView as? ViewGroup ?: return
    // At most one banner exists per window: one still on screen is removed before the new one is
    // added.
    root.findViewWithTag<View>("device-status.toast")?.let(root::removeView)

    val density = activity.resources.displayMetrics.density
    val toast = TextView(activity).apply {
        tag = "device-status.toast"
        setText(message)
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 13f
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.NORMAL)
        // Sizes are given in dp and turned into pixels; at density 2.0 the padding is 36 by 24 px
        // and the corner radius 48 px.
        val horizontal = (18 * density).toInt()
        val vertical = (12 * density).toInt()
        setPadding(horizontal, vertical, horizontal, vertical)
        background = GradientDrawable().apply {
            setColor(0xF01F2126.toInt())
            cornerRadius = 24 * density
        }
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    val topInset = ViewCompat.getRootWindowInsets(root)
        ?.getInsets(WindowInsetsCompat.Type.statusBars())
        ?.top
        ?: 0
    val params = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.TOP or Gravity.CENTER_HORIZONTAL,
    ).apply {
        // With no insets available the inset is 0; a 48 px status bar at density 2.0 gives a 56 px
        // margin.
        topMargin = topInset + (4 * density).toInt()
    }
    root.addView(toast, params)

    val observer = object : DefaultLifecycleObserver {
        override fun onPause(lifecycleOwner: LifecycleOwner) {
            root.removeView(toast)
            lifecycleOwner.lifecycle.removeObserver(this)
        }

        override fun onDestroy(lifecycleOwner: LifecycleOwner) {
            root.removeView(toast)
        }
    }
    owner.lifecycle.addObserver(observer)
    toast.postDelayed(
        {
            root.removeView(toast)
            owner.lifecycle.removeObserver(observer)
        },
        2_500L,
    )
}
