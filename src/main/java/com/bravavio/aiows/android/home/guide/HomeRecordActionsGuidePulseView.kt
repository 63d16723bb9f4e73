/*
 * Draws a ring and a centred dot in one colour; the ring's size and the alphas of both follow a
 * single progress value from rest (0) to peak (1). start either runs a reversing ValueAnimator
 * that sets progress and redraws on every update, or, when not animated, only draws the rest
 * state. The end listener returns progress to rest when a run finishes or is cancelled, and
 * detaching from the window stops any running pulse.
 */
package com.bravavio.aiows.android.home.guide

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R
import kotlin.ranges.coerceIn

/**
 * Halo pulse for the Home record-actions guide.
 * Restarts on each start(); stops after a bounded number of half-cycles (~3.6s total).
 */
class HomeRecordActionsGuidePulseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val baseColor = ContextCompat.getColor(context, R.color.home_record_actions_guide_pulse)
    private val dotDiameter = resources.getDimension(R.dimen.home_record_actions_guide_pulse_dot)

    /** 0f..1f pulse phase (0 = rest, 1 = peak) */
    private var progress = 0f
    private var animator: ValueAnimator? = null

    init {
        isClickable = false
        isFocusable = false
    }

    fun start(animated: Boolean) {
        // Stopping first means a repeated start restarts the pulse instead of running two
        // animators on the same progress.
        stop()
        progress = 0f
        if (!animated) {
            invalidate()
            return
        }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = HALF_CYCLE_MS
            interpolator = AccelerateDecelerateInterpolator()
            repeatMode = ValueAnimator.REVERSE
            // Five repeats in reverse give six passes (up, down, up, down, up, down), so the pulse
            // ends at 0 after 3.6 s.
            repeatCount = HALF_CYCLE_REPEATS
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    progress = 0f
                    invalidate()
                }
            })
            start()
        }
    }

    fun stop() {
        // Cancelling also fires onAnimationEnd, which resets progress to rest and redraws.
        animator?.cancel()
        animator = null
    }

    override fun onDetachedFromWindow() {
        // Stopping here ends the update callbacks, so they no longer invalidate a detached view.
        stop()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The ring radius scales from 80 % to 100 % of half the width; for example, width 100 px
        // at progress 0.5 gives 50 × 0.9 = 45 px. Height is not used, so a view shorter than it is
        // wide may clip the ring.
        val ringRadius = width / 2f * lerp(RING_SCALE_MIN, RING_SCALE_MAX, progress)

        // The colour is reset before each alpha, and the alpha setter replaces only the alpha
        // channel. For example, at progress 0.5 the ring alpha is 0.18 × 255 = 45.9, truncated to
        // 45.
        paint.color = baseColor
        paint.alpha = alphaOf(RING_ALPHA_MIN, RING_ALPHA_MAX, progress)
        canvas.drawCircle(cx, cy, ringRadius, paint)

        // The dot keeps a fixed radius of dotDiameter/2 and only its alpha pulses; at progress 0.5
        // it is 0.495 × 255, which gives 126.
        paint.alpha = alphaOf(DOT_ALPHA_MIN, DOT_ALPHA_MAX, progress)
        canvas.drawCircle(cx, cy, dotDiameter / 2f, paint)
    }

    /**
     * toInt truncates toward zero, then the result is clamped to 0..255 in case the fraction lies
     * outside 0..1.
     */
    private fun alphaOf(from: Float, to: Float, fraction: Float): Int =
        (lerp(from, to, fraction) * FULL_ALPHA).toInt().coerceIn(0, FULL_ALPHA)

    /**
     * lerp is not clamped, so a fraction outside 0..1 extrapolates beyond from and to.
     */
    private fun lerp(from: Float, to: Float, fraction: Float): Float =
        from + (to - from) * fraction

    companion object {
        private const val FULL_ALPHA = 255
        private const val HALF_CYCLE_MS = 600L
        // Bounded: (1 start + 5 repeats) × 600ms ≈ 3.6s
        private const val HALF_CYCLE_REPEATS = 5

        private const val RING_SCALE_MIN = 0.80f
        private const val RING_SCALE_MAX = 1.00f
        private const val RING_ALPHA_MIN = 0.08f
        private const val RING_ALPHA_MAX = 0.28f

        private const val DOT_ALPHA_MIN = 0.34f
        private const val DOT_ALPHA_MAX = 0.65f
    }
}
