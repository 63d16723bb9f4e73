/*
 * Wraps a content view in a FrameLayout that takes over the content's layout params and fills the
 * width while wrapping its height. It overlays a 20 dp square indicator at the top-end corner,
 * inset by half its size. The content's original background is kept for callers, and the swipe row
 * is built around the wrapper on first use.
 */
package com.bravavio.aiows.android.home.mr20

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bravavio.aiows.android.common.view.SwipeRevealDeleteRow

internal class Mr20SelectableCard(
    val content: View,
    swipeScope: SwipeRevealDeleteRow.Scope = SwipeRevealDeleteRow.Scope(),
) {
    val originalBackground: Drawable? = content.background
    val root = FrameLayout(content.context).apply {
        layoutParams = content.layoutParams
        addView(content, FrameLayout.LayoutParams(-1, -2))
    }
    val indicator = ImageView(content.context)
    val swipeRow: SwipeRevealDeleteRow by lazy { SwipeRevealDeleteRow(root, swipeScope) }

    init {
        // 20 dp is converted to pixels; at density 3 this gives 60 px with 30 px margins.
        val size = (20 * content.resources.displayMetrics.density).toInt()
        root.addView(
            indicator,
            FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END).apply {
                topMargin = size / 2
                marginEnd = size / 2
            },
        )
    }
}
