/*
 * setLevel turns the meter reading into an amplitude through RecordingLevelDisplayPolicy and
 * redraws only when that amplitude changes. onDraw scales a fixed bar profile by the amplitude,
 * centring the row horizontally and each bar vertically.
 */
package com.bravavio.aiows.android.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.bravavio.aiows.android.common.audio.RecordingLevelDisplayPolicy

/**
 * Live input level of the phone microphone as a row of centred bars. At rest (not running, or
 * silence) the bars stay at their minimum height.
 */
open class PhoneRecordingLevelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF2164F4")
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 3f * density
    }
    /**
     * Relative heights of the seven bars, symmetrical with the tallest in the middle.
     */
    private val barShape = floatArrayOf(0.35f, 0.6f, 0.85f, 1f, 0.85f, 0.6f, 0.35f)
    private var amplitude = 0f

    /** [level] is the meter's 0..1 reading; see [RecordingLevelDisplayPolicy]. */
    fun setLevel(level: Float, running: Boolean) {
        val next = RecordingLevelDisplayPolicy.amplitude(level, running)
        // An exact match skips the redraw, so repeated identical readings cost nothing.
        if (next == amplitude) return
        amplitude = next
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        val gap = 4f * density
        val step = barPaint.strokeWidth + gap
        // Row width is seven bars and six gaps. At density 2, step is 6 + 8 = 14 and total is 14 *
        // 7 - 8 = 90, so the first bar's centre is at (width - 90) / 2 + 3.
        val total = step * barShape.size - gap
        var x = (width - total) / 2f + barPaint.strokeWidth / 2f
        val cy = height / 2f
        val minHalf = barPaint.strokeWidth / 2f
        // Round caps reach strokeWidth / 2 past each end, so this keeps the tallest bar inside the
        // view. minHalf keeps a silent bar as a round dot.
        val maxHalf = height / 2f - barPaint.strokeWidth / 2f
        for (shape in barShape) {
            // With height 100 at density 2, maxHalf is 50 - 3 = 47, so the middle bar at amplitude
            // 0.5 has a half-length of 23.5.
            val half = maxOf(minHalf, maxHalf * shape * amplitude)
            canvas.drawLine(x, cy - half, x, cy + half, barPaint)
            x += step
        }
    }
}
