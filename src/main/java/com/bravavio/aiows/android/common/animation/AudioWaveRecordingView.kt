/*
 * Draws a row of vertical bars whose heights follow a sine wave over random base heights, and
 * while recording shows an mm:ss timer just right of the bars. startAnimation records the start
 * time and posts a runnable on the main looper that invalidates about every 16 ms. Each onDraw
 * then advances the phase and recomputes the bars and the timer. stopAnimation removes the
 * runnable, switches the bars to the idle color and redraws once, so the bars freeze at their last
 * phase with no timer. The random base heights are built once at construction and reused by every
 * frame.
 */
package com.bravavio.aiows.android.common.animation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import java.util.Locale
import kotlin.math.sin
import kotlin.random.Random

/**
 * 音频波形录制视图类
 * 继承自View，用于实现音频录制时的波形动画效果以及显示相关时间信息
 */
class AudioWaveRecordingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // 用于绘制波形的画笔
    private val paint = Paint().apply {
        color = Color.parseColor("#FF2164F4")
        strokeWidth = 8f // 粗线
    }

    // 用于绘制时间文本的画笔
    private val timePaint = Paint().apply {
        color = Color.parseColor("#FF303233")
        textSize = 50f
        textAlign = Paint.Align.LEFT
    }

    /**
     * Phase for the sine term: onDraw adds 0.1 on each animated frame and nothing resets it, so a
     * stopped view redraws at the last phase.
     */
    private var time = 0f
    private val vibrationFrequency = 0.9f
    private val vibrationAmplitude = 60f

    /**
     * Holds 20 groups of wavesPerGroup base heights, so at most 100 bars. onDraw stops earlier
     * once the bars reach the right limit.
     */
    private val waveGroupInitialHeights = mutableListOf<MutableList<Float>>()
    private var startTime: Long = 0
    private var elapsedTime: Long = 0

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself only while isAnimating is true, so clearing the flag ends the loop even if a
     * post is already queued.
     */
    private val animationRunnable = object : Runnable {
        override fun run() {
            if (isAnimating) {
                invalidate()
                handler.postDelayed(this, 16)
            }
        }
    }
    private var isAnimating = false

    /**
     * 时间文本与波形之间间距
     */
    private val TEXT_LEFT_SPACING = 30f

    init {
        generateWaveGroupInitialHeights()
    }

    private fun generateWaveGroupInitialHeights() {
        waveGroupInitialHeights.clear()
        for (i in 0 until 20) {
            val initialHeights = mutableListOf<Float>()
            for (j in 0 until wavesPerGroup) {
                // Random.nextFloat() is in [0, 1), so each base height is in [50, 100).
                initialHeights.add(Random.nextFloat() * 50 + 50)
            }
            waveGroupInitialHeights.add(initialHeights)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()
        val centerY = height / 2

        var x = 0f
        if (isAnimating) {
            time += 0.1f
            // The timer comes from the clock, not from the frame count, so slow frames do not slow
            // the displayed time.
            elapsedTime = SystemClock.elapsedRealtime() - startTime
            val timeText = formatTime(elapsedTime)
            val timeTextWidth = timePaint.measureText(timeText)
            // Bars may only reach the space left after reserving room for the timer text and its
            // spacing.
            var availableMaxX = width - timeTextWidth - TEXT_LEFT_SPACING
            var lastX = -1f
            for (groupIndex in waveGroupInitialHeights.indices) {
                if (x >= availableMaxX) break
                val initialHeights = waveGroupInitialHeights[groupIndex]
                for (j in 0 until wavesPerGroup) {
                    val initialHeight = initialHeights[j]
                    // Full bar length is base plus up to ±60. For example, base 70, time 0.1 and x
                    // 20 give sin(18.09) ≈ -0.69, so 70 - 41.3 = 28.7. A result below zero only
                    // swaps the two endpoints.
                    var lineHeight = initialHeight + vibrationAmplitude * sin((time + x) * vibrationFrequency)
                    // The halved value is drawn both above and below centerY, so the whole bar
                    // keeps the unhalved length.
                    lineHeight /= 2F
                    val startY = centerY - lineHeight
                    val endY = centerY + lineHeight
                    // 确保波形不越界
                    if (x + paint.strokeWidth / 2 > availableMaxX) break
                    canvas.drawLine(x, startY, x, endY, paint)
                    lastX = x
                    // Bars are 20 px apart, which leaves 12 px gaps between 8 px strokes.
                    x += 10 * 2
                }
            }

            // lastX stays -1 when no bar fit. Otherwise the bar region is cut back to end just
            // after the last stroke, so the timer sits beside the bars rather than at the reserved
            // edge.
            if (lastX != -1f) {
                // 如果波形有绘制，确定波形结束的x坐标
                availableMaxX = lastX + paint.strokeWidth
            }

            val totalTextWidth = availableMaxX + TEXT_LEFT_SPACING + timeTextWidth
            var timeTextStartX: Float
            // Example: width 1000 and text 120 px wide reserve 850. The last bar is at 840, so the
            // limit becomes 848 and the text starts at 878 and ends at 998, which fits.
            timeTextStartX = if (totalTextWidth <= width) {
                availableMaxX + TEXT_LEFT_SPACING
            } else {
                // 如果总长度超出屏幕宽度，将时间文本向左移动
                availableMaxX = width - timeTextWidth - TEXT_LEFT_SPACING
                availableMaxX + TEXT_LEFT_SPACING
            }
            // The baseline is centerY plus half the text height minus descent, which centers the
            // glyph box vertically.
            val timeTextY = centerY + (timePaint.descent() - timePaint.ascent()) / 2 - timePaint.descent()
            canvas.drawText(timeText, timeTextStartX, timeTextY, timePaint)
        } else {
            // The idle branch fills the full width and draws no timer.
            for (groupIndex in waveGroupInitialHeights.indices) {
                if (x >= width) break
                val initialHeights = waveGroupInitialHeights[groupIndex]
                for (j in 0 until wavesPerGroup) {
                    val initialHeight = initialHeights[j]
                    var lineHeight = initialHeight + vibrationAmplitude * sin((time + x) * vibrationFrequency)
                    lineHeight /= 2F
                    val startY = centerY - lineHeight
                    val endY = centerY + lineHeight
                    canvas.drawLine(x, startY, x, endY, paint)
                    x += 10 * 2
                }
            }
        }
    }

    /**
     * 格式化时间，将毫秒转换为分秒格式
     * @param milliseconds 毫秒数
     * @return 格式化后的时间字符串，例如 "01:23"
     */
    private fun formatTime(milliseconds: Long): String {
        // Integer division drops the leftover milliseconds. 83456 ms gives 83 s, shown as 01:23.
        // Minutes are not wrapped into hours, so 100 minutes prints as 100:00.
        val seconds = milliseconds / 1000
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        return String.format(Locale.US, "%02d:%02d", minutes, remainingSeconds)
    }

    /**
     * 开始动画，开启波形动画和时间记录
     */
    fun startAnimation() {
        paint.color = Color.parseColor("#FF2164F4")
        isAnimating = true
        // Each call resets startTime, so the timer restarts from 00:00.
        startTime = SystemClock.elapsedRealtime()
        handler.post(animationRunnable)
    }

    /**
     * 停止动画，停止波形动画和时间记录，并清理相关资源
     */
    fun stopAnimation() {
        isAnimating = false
        handler.removeCallbacks(animationRunnable)
        paint.color = Color.parseColor("#FFcccccc")
        elapsedTime = 0
        invalidate()
    }

    /**
     * 获取录制时长
     * @return 录制时长（毫秒），如果动画未在进行则返回0L
     */
    fun getRecordingDuration(): Long {
        // The value is read from the clock at call time, so it is current between frames. After
        // stopAnimation it returns 0, not the last duration.
        return if (isAnimating) {
            SystemClock.elapsedRealtime() - startTime
        } else {
            0L
        }
    }

    /**
     * Stopping on detach removes the queued runnable, so the main-thread handler stops
     * invalidating a view that is no longer shown.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }

    companion object {
        private const val wavesPerGroup = 5
    }
}
