/*
 * Draws a three-dot waiting indicator that animates forever while the view is attached. A
 * repeating animator moves a shared phase from 0 to 1 and redraws on each frame. The view measures
 * itself to a fixed size from the dot radius and spacing, ignoring the parent's measure specs.
 */
package com.bravavio.aiows.android.common.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** The 3-dot "thinking" indicator: three dots bouncing in a staggered wave, drawn on a [Canvas]. */
class ThinkingDotsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF8B61E6.toInt() }
    private val dotRadius = 4f * resources.displayMetrics.density
    private val dotSpacing = 8f * resources.displayMetrics.density

    // Animation phase in [0, 1), looping.
    private var progress = 0f
    /**
     * Loops linearly over 1200 ms; each frame stores the phase in progress and calls invalidate,
     * which triggers onDraw.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1200L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            progress = it.animatedValue as Float
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!animator.isStarted) animator.start()
    }

    /**
     * Cancelling on detach lets the isStarted check in onAttachedToWindow start the loop again on
     * reattach.
     */
    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Three diameters plus two gaps; at density 1 that is 3×8 + 2×8 = 40 px.
        val w = (dotRadius * 2 * 3 + dotSpacing * 2).roundToInt()
        // Four radii of height: with cy = 2r, a full lift puts the dot's center at r, so its top
        // just touches 0.
        val h = (dotRadius * 4).roundToInt()
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        for (i in 0 until 3) {
            val cx = dotRadius + (dotRadius * 2 + dotSpacing) * i
            // Staggered sine wave bounce with phase shift per dot
            val phase = (progress + i / 3f) % 1f
            // The negative half of the sine is clamped to 0, so each dot rests for half of every
            // cycle.
            val lift = kotlin.math.sin(phase * 2.0 * Math.PI).toFloat()
                .let { if (it < 0) 0f else it }
            // Dots get more opaque the higher they are lifted.
            paint.alpha = (80 + 175 * lift).toInt().coerceIn(0, 255)
            canvas.drawCircle(cx, cy - lift * dotRadius, dotRadius, paint)
        }
    }
}
