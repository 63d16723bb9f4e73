/*
 * Draws sine-modulated vertical bars over fixed random base heights, driven by a main-looper
 * runnable that invalidates about every 16 ms while isAnimating is true. The bars start in the
 * idle color. startAnimation switches them to the active color and records the start time, and a
 * second call while running is ignored. The mm:ss timer beside the bars is drawn only while
 * animating and only after setShowTimeContent(true). Without it the bars may span the whole width.
 * stopAnimation removes the runnable, restores the idle color and redraws the frozen bars.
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
class AudioWaveRecordingViewForTrans @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // 用于绘制波形的画笔
    private val paint = Paint().apply {
        // The bars start in the idle color. startAnimation switches to the active color and
        // stopAnimation switches back.
        color = Color.parseColor("#FFcccccc")
        strokeWidth = 8f // 粗线
    }

    // 用于绘制时间文本的画笔
    private val timePaint = Paint().apply {
        color = Color.parseColor("#FF303233")
        textSize = 50f
        textAlign = Paint.Align.LEFT
    }


    private var time = 0f
    private val vibrationFrequency = 0.9f
    private val vibrationAmplitude = 60f

    private val waveGroupInitialHeights = mutableListOf<MutableList<Float>>()
    private var startTime: Long = 0
    private var elapsedTime: Long = 0

    private val handler = Handler(Looper.getMainLooper())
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
     * onDraw reads this only while animating. When it is false the bars get the full width and no
     * timer is drawn.
     */
    private var showTimeContent = false

    init {
        generateWaveGroupInitialHeights()
    }

    private fun generateWaveGroupInitialHeights() {
        waveGroupInitialHeights.clear()
        for (i in 0 until 20) {
            val initialHeights = mutableListOf<Float>()
            for (j in 0 until WAVES_PER_GROUP) {
                // Each base height is in [50, 100), because nextFloat() is in [0, 1).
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
            elapsedTime = SystemClock.elapsedRealtime() - startTime
            val timeText = formatTime(elapsedTime)
            val timeTextWidth = timePaint.measureText(timeText)
            // Example: width 1000 and text 120 px wide leave 850 px for the bars when the timer is
            // shown, or the full 1000 when it is hidden.
            var availableMaxX = if (showTimeContent) {
                width - timeTextWidth - TEXT_LEFT_SPACING
            } else {
                width
            }
            var lastX = -1f
            var groupIndex = 0
            // Both the limit and the group count bound the loop, so on a very wide view drawing
            // ends after 100 bars, the last at x = 1980.
            while (x < availableMaxX && groupIndex < waveGroupInitialHeights.size) {
                for (initialHeight in waveGroupInitialHeights[groupIndex]) {
                    // The halved length is drawn above and below centerY. For example, base 50 at
                    // sin = -1 gives 50 - 60 = -10, which only swaps the endpoints.
                    var lineHeight = initialHeight + vibrationAmplitude * sin((time + x) * vibrationFrequency)
                    lineHeight /= 2F
                    val startY = centerY - lineHeight
                    val endY = centerY + lineHeight
                    // 确保波形不越界
                    if (x + paint.strokeWidth / 2 > availableMaxX) break
                    canvas.drawLine(x, startY, x, endY, paint)
                    lastX = x
                    x += 10 * 2
                }
                groupIndex++
            }

            // With the timer hidden this narrowing changes nothing, because availableMaxX is read
            // again only inside the showTimeContent branch.
            if (lastX != -1f) {
                availableMaxX = lastX + paint.strokeWidth
            }

            if (showTimeContent) {
                val totalTextWidth = availableMaxX + TEXT_LEFT_SPACING + timeTextWidth
                // If the bars plus spacing plus text would overflow, the text is pinned to the
                // right edge instead of following the last bar.
                val timeTextStartX = if (totalTextWidth <= width) {
                    availableMaxX + TEXT_LEFT_SPACING
                } else {
                    availableMaxX = width - timeTextWidth - TEXT_LEFT_SPACING
                    availableMaxX + TEXT_LEFT_SPACING
                }
                // The baseline is set so the text's ascent-to-descent box is centered on centerY.
                val timeTextY = centerY + (timePaint.descent() - timePaint.ascent()) / 2 - timePaint.descent()
                canvas.drawText(timeText, timeTextStartX, timeTextY, timePaint)
            }
        } else {
            var groupIndex = 0
            // The idle frame fills the whole width at the last phase and draws no timer.
            while (x < width && groupIndex < waveGroupInitialHeights.size) {
                for (initialHeight in waveGroupInitialHeights[groupIndex]) {
                    var lineHeight = initialHeight + vibrationAmplitude * sin((time + x) * vibrationFrequency)
                    lineHeight /= 2F
                    val startY = centerY - lineHeight
                    val endY = centerY + lineHeight
                    canvas.drawLine(x, startY, x, endY, paint)
                    x += 10 * 2
                }
                groupIndex++
            }
        }
    }

    private fun formatTime(milliseconds: Long): String {
        val seconds = milliseconds / 1000
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        // Whole seconds only. For example, 125999 ms gives 02:05, and minutes can exceed two
        // digits.
        return String.format(Locale.US, "%02d:%02d", minutes, remainingSeconds)
    }

    fun startAnimation() {
        // The guard stops a repeat call from starting a second runnable chain and from resetting
        // startTime mid-recording.
        if (isAnimating) return
        paint.color = Color.parseColor("#FF2164F4")
        isAnimating = true
        startTime = SystemClock.elapsedRealtime()
        handler.post(animationRunnable)
    }

    fun stopAnimation() {
        // With the flag false, any run that still fires does not re-post.
        isAnimating = false
        handler.removeCallbacks(animationRunnable)
        paint.color = Color.parseColor("#FFcccccc")
        elapsedTime = 0
        invalidate()
    }

    /**
     * While animating this takes effect on the next frame. When stopped, the redraw shows only
     * bars either way.
     */
    fun setShowTimeContent(show: Boolean) {
        showTimeContent = show
        invalidate()
    }


    fun getRecordingDuration(): Long {
        return if (isAnimating) {
            // The value is read live from the clock. Once stopped it reports 0, not the final
            // length.
            SystemClock.elapsedRealtime() - startTime
        } else {
            0L
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes the pending runnable when the view leaves the window.
        stopAnimation()
    }

    companion object {
        /**
         * 时间文本与波形之间间距
         */
        private const val TEXT_LEFT_SPACING = 30f
        /**
         * With 20 groups this allows at most 100 bars per frame.
         */
        private const val WAVES_PER_GROUP = 5
    }
}
