package com.bravavio.aiows.android.box.device.adapter

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import java.util.WeakHashMap

private val pillBackgrounds = WeakHashMap<TextView, Drawable>()

/**
 * Switches the Device Details cell between a 44dp touch target showing only a
 * right chevron ([show] true) and the text pill with 12dp/8dp padding and a
 * 64dp minimum width ([show] false).
 */
fun TextView.renderDetailsChevron(show: Boolean) {
    val dp = resources.displayMetrics.density
    val horiz = if (show) 0 else (12 * dp).toInt()
    val vert = if (show) 0 else (8 * dp).toInt()
    setPaddingRelative(horiz, vert, horiz, vert)
    // At density 2.0 the chevron cell is at least 88px wide and the pill 128px, with 24px/16px
    // padding.
    minWidth = ((if (show) 44 else 64) * dp).toInt()
    setCompoundDrawablesRelativeWithIntrinsicBounds(
        0, 0, if (show) R.drawable.ic_dd_chevron_right else 0, 0,
    )
    // The chevron-only cell is hidden from accessibility and below is neither focusable nor
    // clickable.
    importantForAccessibility = if (show) {
        View.IMPORTANT_FOR_ACCESSIBILITY_NO
    } else {
        View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
    }
    gravity = Gravity.CENTER_VERTICAL or if (show) Gravity.END else Gravity.CENTER_HORIZONTAL
    if (show) {
        text = ""
        // Clear the pill background so only the chevron remains.
        background?.let { pillBackgrounds[this] = it }
        background = null
        visibility = View.VISIBLE
        setOnClickListener(null)
        isFocusable = false
        isClickable = false
    } else {
        pillBackgrounds.remove(this)?.let { background = it }
        isFocusable = true
    }
}
