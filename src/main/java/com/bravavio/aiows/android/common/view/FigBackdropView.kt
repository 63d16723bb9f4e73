package com.bravavio.aiows.android.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.bravavio.aiows.android.R

/**
 * Decorative page backdrop: a soft orb drawn behind a screen's content.
 *
 * The orb is filled with `orbSolidColor` when the layout sets it; otherwise it fades from
 * `orbGradientStart` at its centre to `orbGradientEnd` at its edge.
 */
class FigBackdropView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val gradientStart: Int
    private val gradientEnd: Int
    private val solidColor: Int?
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FigBackdropView, defStyleAttr, 0)
        try {
            gradientStart = a.getColor(R.styleable.FigBackdropView_orbGradientStart, DEFAULT_START)
            gradientEnd = a.getColor(R.styleable.FigBackdropView_orbGradientEnd, Color.TRANSPARENT)
            solidColor = if (a.hasValue(R.styleable.FigBackdropView_orbSolidColor)) {
                a.getColor(R.styleable.FigBackdropView_orbSolidColor, Color.TRANSPARENT)
            } else {
                null
            }
        } finally {
            a.recycle()
        }
        // Purely decorative: never takes touches from the content above it.
        isClickable = false
        isFocusable = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val radius = orbRadius(w, h)
        paint.shader = if (solidColor == null && radius > 0f) {
            RadialGradient(w / 2f, 0f, radius, gradientStart, gradientEnd, Shader.TileMode.CLAMP)
        } else {
            null
        }
        solidColor?.let { paint.color = it }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = orbRadius(width, height)
        if (radius <= 0f) return
        // The orb sits centred on the top edge, so only its lower half shows.
        canvas.drawCircle(width / 2f, 0f, radius, paint)
    }

    private fun orbRadius(w: Int, h: Int): Float = maxOf(w, h) * 0.75f

    private companion object {
        val DEFAULT_START = Color.parseColor("#332164F4")
    }
}
