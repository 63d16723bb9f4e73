package com.bravavio.aiows.android.common.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan

/**
 * Replaces the character it covers (a leading space) with a small rounded tag: [label] in
 * [textColor] on a [bgColor] pill, followed by a gap before the text that comes after it.
 * [density] converts the tag's dp sizes to pixels.
 */
class PriorityTagSpan(
    private val label: String,
    private val bgColor: Int,
    private val textColor: Int,
    private val density: Float,
) : ReplacementSpan() {

    private val padH = 6f * density
    private val gap = 6f * density
    private val radius = 4f * density
    private val textScale = 0.75f

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val tagPaint = Paint(paint).apply { textSize = paint.textSize * textScale }
        if (fm != null) paint.getFontMetricsInt(fm)
        return (tagPaint.measureText(label) + padH * 2 + gap).toInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        val tagPaint = Paint(paint).apply {
            isAntiAlias = true
            textSize = paint.textSize * textScale
        }
        val textWidth = tagPaint.measureText(label)
        val fm = tagPaint.fontMetrics
        val tagHeight = (fm.descent - fm.ascent) + 2f * density
        // Centred on the line's text: the middle between the line's ascent and descent.
        val lineFm = paint.fontMetrics
        val centerY = y + (lineFm.ascent + lineFm.descent) / 2f
        val rect = RectF(x, centerY - tagHeight / 2f, x + textWidth + padH * 2, centerY + tagHeight / 2f)
        tagPaint.color = bgColor
        tagPaint.style = Paint.Style.FILL
        canvas.drawRoundRect(rect, radius, radius, tagPaint)
        tagPaint.color = textColor
        canvas.drawText(label, x + padH, centerY - (fm.ascent + fm.descent) / 2f, tagPaint)
    }
}
