/*
 * Draws one line of centered text filled with a four-color horizontal gradient that slides while
 * animating. A main-looper runnable adds 2 px to the gradient offset every 16 ms and invalidates.
 * onDraw rebuilds the LinearGradient from that offset on every frame, so the offset and the text
 * are the state the two share. Stopping removes the runnable and leaves the gradient at its last
 * offset.
 */
package com.bravavio.aiows.android.common.animation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

/**
 * 自定义文本渐变动画视图类
 * 该类继承自View，用于实现文本上渐变色循环移动的动画
 */
class TextGradientAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val textPaint = Paint().apply {
        isAntiAlias = true
        textSize = 52f
        textAlign = Paint.Align.CENTER
    }
    /**
     * Wraps to 0 once it reaches the text's measured width. That width is also the gradient's
     * period, so the REPEAT tiling shows no jump.
     */
    private var textGradientOffset = 0f
    private val handler = Handler(Looper.getMainLooper())
    private val animationRunnable = object : Runnable {
        override fun run() {
            if (isAnimating) {
                textGradientOffset += 2f
                // Uses the current text, so after setLoadingText sets shorter text, a larger
                // offset is reset on the next tick.
                if (textGradientOffset >= textPaint.measureText(loadingText)) {
                    textGradientOffset = 0f
                }
                invalidate()
                handler.postDelayed(this, 16)
            }
        }
    }
    private var isAnimating = false
    private var loadingText = "Loading..."

    init {
        updateTextShader()
    }

    /**
     * 更新文本的渐变效果（Shader）
     */
    private fun updateTextShader() {
        val colors = intArrayOf(
            Color.parseColor("#00BFFF"),
            Color.parseColor("#1E90FF"),
            Color.parseColor("#00FF7F"),
            Color.parseColor("#FFD700")
        )
        val positions = floatArrayOf(0f, 0.25f, 0.75f, 1f)
        // The gradient spans one text width starting at -offset, in canvas x rather than from the
        // text's start. For example, offset 40 on 200 px text puts the stops at -40, 10, 110 and
        // 160.
        val shader = LinearGradient(
            -textGradientOffset,
            0f,
            -textGradientOffset + textPaint.measureText(loadingText),
            0f,
            colors,
            positions,
            Shader.TileMode.REPEAT
        )
        textPaint.shader = shader
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()
        // Rebuilt each frame so the shader follows both the offset and any text change.
        updateTextShader()
        val x = width / 2
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centers the glyphs vertically.
        val y = height / 2 - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(loadingText, x, y, textPaint)
    }

    /**
     * 开始文本动画
     */
    fun startAnimation() {
        isAnimating = true
        // Any pending runnable is removed first, so repeat starts keep a single chain running.
        handler.removeCallbacks(animationRunnable)
        handler.post(animationRunnable)
    }

    /**
     * 停止文本动画
     */
    fun stopAnimation() {
        isAnimating = false
        handler.removeCallbacks(animationRunnable)
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }

    /**
     * 设置加载文本内容
     * @param text 要显示的加载文本内容
     */
    fun setLoadingText(text: String) {
        // The offset is kept. The gradient width follows the new text at the next draw.
        loadingText = text
        invalidate()
    }
}
