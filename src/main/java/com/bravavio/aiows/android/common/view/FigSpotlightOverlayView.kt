package com.bravavio.aiows.android.common.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Full-screen dim for a first-time guide, with an optional rounded "hole" that leaves one target
 * undimmed. A tap inside the hole calls the hole listener, a tap anywhere else the outside
 * listener; the overlay consumes every touch so nothing below it reacts while the guide shows.
 */
class FigSpotlightOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#99000000") }
    private val path = Path()
    private var hole: RectF? = null
    private var holeRadius = 0f
    private var onHoleClick: (() -> Unit)? = null
    private var onOutsideClick: (() -> Unit)? = null

    /** [rect] in this view's coordinates; [cornerRadiusPx] rounds its corners. */
    fun setHole(rect: RectF, cornerRadiusPx: Int) {
        hole = RectF(rect)
        holeRadius = cornerRadiusPx.toFloat()
        invalidate()
    }

    fun clearHole() {
        hole = null
        invalidate()
    }

    fun setOnHoleClick(listener: (() -> Unit)?) {
        onHoleClick = listener
    }

    fun setOnOutsideClick(listener: (() -> Unit)?) {
        onOutsideClick = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        path.reset()
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        hole?.let { path.addRoundRect(it, holeRadius, holeRadius, Path.Direction.CW) }
        canvas.drawPath(path, dimPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val inHole = hole?.contains(event.x, event.y) == true
            if (inHole) onHoleClick?.invoke() else onOutsideClick?.invoke()
        }
        return true
    }
}
