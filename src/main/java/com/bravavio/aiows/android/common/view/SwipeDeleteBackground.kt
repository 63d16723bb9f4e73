/*
 * Paints the background revealed behind a row as it is swiped sideways: a rounded rectangle
 * covering only the revealed strip, with a trash icon pinned near the edge the swipe started from.
 * The caller passes the row's bounds and the signed offset `dx` on each frame, and the sign of
 * `dx` picks the side. The `armed` flag switches both the fill and the icon tint, and enlarges the
 * icon slightly.
 */
package com.bravavio.aiows.android.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.bravavio.aiows.android.R
import kotlin.math.abs
import kotlin.math.min

class SwipeDeleteBackground(context: Context, private val cornerRadius: Float) {

    private val density = context.resources.displayMetrics.density
    private val iconMargin = (20 * density).toInt()
    private val iconSize = (22 * density).toInt()
    private val idleColor = ContextCompat.getColor(context, R.color.fig_swipe_delete_idle)
    private val armedColor = ContextCompat.getColor(context, R.color.fig_my_logout_text)
    private val idleIconColor = ContextCompat.getColor(context, R.color.fig_my_logout_text)
    private val armedIconColor = ContextCompat.getColor(context, R.color.white)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    /**
     * The drawable is mutated before wrapping, so the tints set in `draw` change only this copy
     * and not other drawables loaded from the same resource.
     */
    private val icon: Drawable? = ContextCompat
        .getDrawable(context, R.drawable.ic_dd_trash)
        ?.mutate()
        ?.let { DrawableCompat.wrap(it) }

    fun draw(
        canvas: Canvas,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        dx: Float,
        armed: Boolean
    ) {
        if (dx == 0f) return

        // The strip never grows past the row's width. For example, `dx = -300` on a 200 px row
        // gives a 200 px strip anchored to the right edge.
        val revealed = min(abs(dx), right - left)
        if (dx > 0f) rect.set(left, top, left + revealed, bottom)
        else rect.set(right - revealed, top, right, bottom)

        paint.color = if (armed) armedColor else idleColor
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

        val drawable = icon ?: return
        // The icon stays hidden until the strip is wider than the 20 dp margin in front of it.
        if (revealed <= iconMargin) return

        DrawableCompat.setTint(drawable, if (armed) armedIconColor else idleIconColor)
        // Armed enlarges the 22 dp icon by 15%: at density 2, 44 px becomes 50 px, and the icon
        // stays vertically centred.
        val armedScale = if (armed) 1.15f else 1f
        val scaledSize = (iconSize * armedScale).toInt()
        val iconTop = (top + (bottom - top - scaledSize) / 2).toInt()
        val iconLeft =
            if (dx > 0f) left.toInt() + iconMargin else right.toInt() - iconMargin - scaledSize
        drawable.setBounds(iconLeft, iconTop, iconLeft + scaledSize, iconTop + scaledSize)

        canvas.save()
        // Clipping to the strip cuts the icon off cleanly while the reveal is narrower than the
        // icon's full extent.
        canvas.clipRect(rect)
        drawable.draw(canvas)
        canvas.restore()
    }
}
