package com.bravavio.aiows.android.home.aichat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.style.ReplacementSpan

/**
 * Replaces the spanned text with a small filled circle badge carrying [number].
 * The span's underlying characters are never rendered (a [ReplacementSpan] replaces
 * them visually), only swapped for the badge.
 */
internal class CitationSpan(
    private val number: String,
    private val sizePx: Float,
    private val bgColor: Int,
    private val textColor: Int,
    private val textSizePx: Float,
    /** Horizontal gap added on each side of the badge. */
    private val sidePaddingPx: Float = 0f,
) : ReplacementSpan() {

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = bgColor
        style = Paint.Style.FILL
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        this.textSize = textSizePx
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.SANS_SERIF, 500, false)
    }

    /**
     * Width is the badge plus padding on both sides: sizePx 20 and sidePaddingPx 4 give 28; fm is
     * not adjusted, so line height is unchanged.
     */
    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?,
    ): Int = (sizePx + sidePaddingPx * 2).toInt()

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        val cx = x + sidePaddingPx + sizePx / 2f
        // Centers the circle on the line's text midpoint: ascent is negative, so with ascent -30
        // and descent 8, cy sits 11px above the baseline y.
        val cy = y + (paint.descent() + paint.ascent()) / 2f
        canvas.drawCircle(cx, cy, sizePx / 2f, bgPaint)
        // Shifts the baseline so the number's glyphs are vertically centered in the circle, using
        // the badge paint's own metrics.
        val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(number, cx, baseline, textPaint)
    }
}
