/*
 * Small view helpers: a dp-to-pixel conversion and TextView strikethrough shortcuts that delegate
 * to a StrikethroughStyle, a new DefaultStrikethroughStyle by default; Java callers see them on
 * class ExtendKt.
 */
@file:JvmName("ExtendKt")

package com.bravavio.aiows.android.common.utils

import android.content.Context
import android.widget.TextView

fun Int.dpToPx(context: Context): Int {
    // The product is truncated, not rounded: 10 at density 2.75 gives 27.5, which becomes 27.
    return (this * context.resources.displayMetrics.density).toInt()
}

fun TextView.applyStrikethrough(style: StrikethroughStyle = DefaultStrikethroughStyle()) {
    style.apply(this)
}

fun TextView.removeStrikethrough(style: StrikethroughStyle = DefaultStrikethroughStyle()) {
    style.remove(this)
}

fun TextView.toggleStrikethrough(style: StrikethroughStyle = DefaultStrikethroughStyle()) {
    style.toggle(this)
}
