/*
 * Places the visible children in wrapped rows. onMeasure walks the children once to find the
 * widest row and the total height, and onLayout repeats the same walk to position each child. The
 * two loops must keep the same wrap rule and spacing, or children land outside the measured size.
 * Margins count toward each chip's width and height, which is why every layout-params factory
 * returns MarginLayoutParams.
 */
package com.bravavio.aiows.android.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays chips out left to right and wraps onto a new row when the next chip does not fit, with
 * 8dp between chips and between rows. Gone children take no space.
 */
class FigChipFlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Gap in whole pixels, truncated: at density 2.75 it is 22.
     */
    private val spacing = (8 * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // With no width limit every chip fits on one row; otherwise a row may use the spec's size
        // less the horizontal padding.
        val maxWidth = if (widthMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var rowHeight = 0
        var usedHeight = 0
        var usedWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // Each chip is measured against the full width less padding and its own margins, not
            // against the space left on the row, so its size does not depend on where it lands.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // A row breaks only when it already holds a chip, so a chip wider than the row still
            // gets a row to itself instead of leaving an empty one. With maxWidth 200 and chips 90
            // wide, the second chip ends at 98 + 90 = 188 and fits; the third would end at 286 and
            // wraps.
            if (x > 0 && x + w > maxWidth) {
                usedHeight += rowHeight + spacing
                x = 0
                rowHeight = 0
            }
            x += w
            // Width is taken before the trailing spacing is added, so the gap after a row's last
            // chip never counts.
            usedWidth = maxOf(usedWidth, x)
            x += spacing
            rowHeight = maxOf(rowHeight, h)
        }
        // The last row's height is added without spacing below it.
        usedHeight += rowHeight
        setMeasuredDimension(
            resolveSize(usedWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(usedHeight + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // Same wrap rule as onMeasure, but x starts at paddingLeft and is compared with the
            // right edge inside this view.
            if (x > paddingLeft && x + w > maxRight) {
                x = paddingLeft
                y += rowHeight + spacing
                rowHeight = 0
            }
            val left = x + lp.leftMargin
            val top = y + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += w + spacing
            rowHeight = maxOf(rowHeight, h)
        }
    }

    /**
     * XML-inflated, default and foreign params all become MarginLayoutParams, which the casts in
     * onMeasure and onLayout rely on.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
