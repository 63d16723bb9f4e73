/*
 * When a cap is set, onMeasure swaps the parent's height spec for AT_MOST the cap before
 * NestedScrollView measures. Content shorter than the cap sizes the view; taller content is
 * clipped to the cap and scrolls.
 */
package com.bravavio.aiows.android.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.widget.NestedScrollView
import com.bravavio.aiows.android.R

/**
 * A NestedScrollView that grows with its content up to [maxHeight] pixels and scrolls beyond it.
 * `figMaxHeight` sets the cap from a layout; 0 or less means no cap.
 */
class FigMaxHeightNestedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : NestedScrollView(context, attrs, defStyleAttr) {

    var maxHeight: Int = 0
        set(value) {
            // An unchanged cap skips the relayout; any other value requests a new measure pass.
            if (field == value) return
            field = value
            requestLayout()
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FigMaxHeightNestedScrollView, defStyleAttr, 0)
        try {
            maxHeight = a.getDimensionPixelSize(R.styleable.FigMaxHeightNestedScrollView_figMaxHeight, 0)
        } finally {
            a.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (maxHeight > 0) {
            val size = View.MeasureSpec.getSize(heightMeasureSpec)
            // An UNSPECIFIED parent gives no usable size, so the cap alone is the limit. Otherwise
            // the smaller value wins: AT_MOST 900 with cap 600 becomes AT_MOST 600. An EXACTLY 400
            // becomes AT_MOST 400, so the view may end up shorter than the parent asked.
            val limit = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                maxHeight
            } else {
                minOf(size, maxHeight)
            }
            heightSpec = View.MeasureSpec.makeMeasureSpec(limit, View.MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
