/*
 * Draws a circle filling the shorter side of its bounds with one centred bold glyph. The glyph is
 * fixed at construction, and only the text size changes per draw.
 */
package com.bravavio.aiows.android.memory.view

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import com.bravavio.aiows.android.common.palette.PersonColorPalette

/**
 * A round avatar: the first letter or digit of [name] in white on [color]
 * (the palette's first colour by default, "?" when the name has none).
 */
class InitialAvatarDrawable(
    name: String,
    color: Int = PersonColorPalette.COLORS[0],
) : Drawable() {
    /**
     * Leading characters that are not letters or digits are skipped: "  #ana" gives A, "--" gives
     * ?. take(1) keeps a single character where uppercasing yields more, as ß becomes SS and then
     * S.
     */
    private val initial: String =
        name.trim().firstOrNull { it.isLetterOrDigit() }?.uppercase()?.take(1) ?: "?"

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = 0xFFFFFFFF.toInt()
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val radius = minOf(b.width(), b.height()) / 2f
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, circlePaint)
        textPaint.textSize = radius
        // Ascent is negative and descent positive, so subtracting half their sum centres the glyph
        // vertically on the circle.
        val baseline = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(initial, b.exactCenterX(), baseline, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        circlePaint.alpha = alpha
        textPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // Only the circle is filtered; the initial stays white.
        circlePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
