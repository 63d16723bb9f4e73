package com.bravavio.aiows.android.common.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Static waveform strip of a recording's player: bars left of the playback position are drawn in
 * the active colour. While interactive, a tap or drag reports the touched position as a fraction
 * 0..1 of the width through the seek listener.
 */
class FigAudioWaveRecordingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF2164F4")
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 2f * density
    }
    private val inactivePaint = Paint(activePaint).apply { color = Color.parseColor("#FFD0D4DA") }
    private var progress = 0f
    private var interactive = true
    private var onSeek: ((Float) -> Unit)? = null

    fun setInteractive(enabled: Boolean) {
        interactive = enabled
    }

    fun setOnSeek(listener: (Float) -> Unit) {
        onSeek = listener
    }

    fun setProgress(fraction: Float) {
        val next = if (fraction.isFinite()) fraction.coerceIn(0f, 1f) else 0f
        if (next == progress) return
        progress = next
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        val step = activePaint.strokeWidth + 2f * density
        val count = (width / step).toInt()
        val cy = height / 2f
        val maxHalf = height / 2f - activePaint.strokeWidth
        for (i in 0 until count) {
            val x = i * step + activePaint.strokeWidth / 2f
            // A fixed pseudo-random profile: the same bar always has the same height.
            val shape = 0.25f + 0.75f * (((i * 37 + 11) % 17) / 16f)
            val half = maxOf(activePaint.strokeWidth / 2f, maxHalf * shape)
            val paint = if (x / width <= progress) activePaint else inactivePaint
            canvas.drawLine(x, cy - half, x, cy + half, paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!interactive || width == 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP -> onSeek?.invoke((event.x / width).coerceIn(0f, 1f))
        }
        return true
    }
}
