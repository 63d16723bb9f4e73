package com.bravavio.aiows.android.box.recording

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.sin

/**
 * Continuous scrolling waveform: a fixed backdrop of thin short bars. The newest
 * level is drawn as the left-most bar, and the whole field slides toward the
 * right over the interval between two pushed samples, so motion stays smooth
 * even though levels arrive at a lower, irregular rate.
 */
class AudioWaveView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private companion object {
        const val BASE_LEVEL = 0.05f
        const val MAX_LEVEL = 0.95f
        const val IDLE_LEVEL = 0.05f
        const val IDLE_AMPLITUDE = 0.015f
        const val IDLE_JITTER = 0.03f

        // Synthetic burst: a brief swell that decays back to the idle floor.
        const val BURST_CHANCE = 0.04
        const val BURST_MIN_FRAMES = 8
        const val BURST_MAX_FRAMES = 22
        const val BURST_PEAK_MIN = 0.45f
        const val BURST_PEAK_MAX = 0.9f
        const val BURST_JITTER_MIN = 0.7f
        const val BURST_JITTER_RANGE = 0.6f

        // Scroll-speed clamp and idle cutoff for push-to-push interval tracking.
        const val DEFAULT_PUSH_INTERVAL_MS = 100f
        const val MIN_INTERVAL_MS = 40f
        const val MAX_INTERVAL_MS = 400f
        const val IDLE_TIMEOUT_FACTOR = 3f
    }

    // Reused per-frame bar geometry.
    private val barRect = RectF()

    private fun dp(value: Float) = value * resources.displayMetrics.density

    // Paints
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val inactivePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Wave data, newest first
    private val waveData = mutableListOf<Float>()
    private var maxBars = 56

    // Dimension parameters (in px, converted from dp)
    private var barWidth = dp(2f)
    private var barSpacing = dp(3f)

    // Scroll animation state: interpolate between pushed samples.
    private var lastPushTime = 0L
    private var pushIntervalMs = DEFAULT_PUSH_INTERVAL_MS
    private var isScrolling = false

    // Synthetic burst state.
    private var burstRemaining = 0
    private var burstTotal = 0
    private var burstPeak = 0f

    private var activeColor: Int = Color.parseColor("#2164F4")

    init { setupPaints() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        calculateWaveParameters()
    }

    private fun calculateWaveParameters() {
        if (width > 0) {
            barWidth = dp(2f)
            barSpacing = dp(3f)
            // maxBars sets the backdrop length; older samples beyond it are dropped.
            val fullWidthBars = (width / (barWidth + barSpacing)).toInt()
            // At least 8 bars even on a very narrow view.
            maxBars = fullWidthBars.coerceAtLeast(8)
            // A shrink of the view trims the oldest samples so waveData never exceeds maxBars.
            while (waveData.size > maxBars) waveData.removeAt(waveData.lastIndex)
        }
    }

    private fun setupPaints() {
        activePaint.color = activeColor
        activePaint.style = Paint.Style.FILL

        inactivePaint.color = Color.parseColor("#E1E6EC")
        inactivePaint.style = Paint.Style.FILL
    }

    /**
     * Synthetic waveform update: pushes one generated level, either part of a
     * random burst or a low idle level between bursts.
     */
    fun updateWaveform() {
        // 1. Trigger a burst at random to emulate speech onsets.
        if (burstRemaining <= 0 && Math.random() < BURST_CHANCE) {
            // Example: a random factor of 0.5 gives 8 + 7 = 15 frames; the length stays in 8..21.
            burstTotal = BURST_MIN_FRAMES +
                (Math.random() * (BURST_MAX_FRAMES - BURST_MIN_FRAMES)).toInt()
            burstRemaining = burstTotal
            burstPeak = BURST_PEAK_MIN +
                Math.random().toFloat() * (BURST_PEAK_MAX - BURST_PEAK_MIN)
        }

        // 2. Inside a burst the level follows a half-sine envelope with per-frame
        //    jitter; between bursts it stays near the idle floor.
        val level = if (burstRemaining > 0) {
            // Progress runs from 0 on the first burst frame toward 1, so the half-sine rises then
            // decays back to the floor.
            val progress = 1f - burstRemaining.toFloat() / burstTotal
            val envelope = sin(progress * Math.PI).toFloat()
            burstRemaining--
            val jitter = BURST_JITTER_MIN + Math.random().toFloat() * BURST_JITTER_RANGE
            (BASE_LEVEL + burstPeak * envelope * jitter).coerceIn(BASE_LEVEL, MAX_LEVEL)
        } else {
            (IDLE_LEVEL + Math.random().toFloat() * IDLE_JITTER)
                .coerceIn(BASE_LEVEL, MAX_LEVEL)
        }
        pushLevel(level)
    }

    /**
     * Feeds the bars from a raw audio chunk: the mean absolute amplitude is
     * clamped to the drawable range and pushed as one bar.
     */
    fun updateWaveform(audioData: FloatArray) {
        if (audioData.isEmpty()) return
        // Summed in Double to limit rounding over long chunks; an empty chunk returned above, so
        // no division by zero.
        val meanLevel = audioData.fold(0.0) { acc, value -> acc + abs(value) } / audioData.size
        pushLevel(meanLevel.toFloat().coerceIn(BASE_LEVEL, MAX_LEVEL))
    }

    /**
     * Pushes one audio level as the newest bar. The measured [pushIntervalMs]
     * tracks the gap to the previous push so the scroll moves roughly one step
     * by the time the next sample arrives.
     */
    private fun pushLevel(level: Float) {
        val now = SystemClock.uptimeMillis()
        // The first push after creation or reset has no previous time, so the prior interval is
        // kept.
        if (lastPushTime > 0) {
            // Clamped to 40..400 ms so a burst of pushes cannot make the scroll jitter and a long
            // gap cannot freeze it mid-step.
            pushIntervalMs = (now - lastPushTime).toFloat()
                .coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS)
        }
        lastPushTime = now
        waveData.add(0, level)
        // Keeps the list at most maxBars long; the oldest sample falls off the right end.
        if (waveData.size > maxBars) waveData.removeAt(waveData.lastIndex)
        isScrolling = true
        postInvalidateOnAnimation()
    }

    /** Updates the live waveform color. */
    fun setActiveColor(color: Int) {
        activeColor = color
        activePaint.color = color
        invalidate()
    }

    /** Updates the idle backdrop waveform color. */
    fun setInactiveColor(color: Int) {
        inactivePaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return

        val totalBarWidth = barWidth + barSpacing
        val centerY = height / 2f
        val actualWidth = maxBars * barWidth + (maxBars - 1) * barSpacing
        val startX = (width - actualWidth) / 2f
        val maxBarHeight = height * 0.86f
        val radius = barWidth / 2f

        // jFactor is 0 at push time and 1 once the push interval has elapsed; the
        // bars shift right by one step over that interval, and the newest bar
        // fades in from the left edge.
        val now = SystemClock.uptimeMillis()
        val elapsed = (now - lastPushTime).toFloat()
        // Before any push there is no interval to interpolate over, so the field is drawn fully
        // settled with the newest bar at full alpha.
        val jFactor = if (lastPushTime == 0L) 1f
            else (elapsed / pushIntervalMs).coerceIn(0f, 1f)

        // Clip so bars sliding past the edges are cut off cleanly.
        canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())

        // Runs maxBars + 1 bars: bar 0 starts one step left of startX (off-screen at jFactor 0)
        // and the extra last bar fills the slot vacated on the right as the field slides.
        for (i in 0..maxBars) {
            // Example: with jFactor 0.5 and a 5 px step, bar 0 sits 2.5 px left of startX and bar
            // 1 2.5 px right of it.
            val x = startX + (i - 1 + jFactor) * totalBarWidth
            val targetLevel = if (i < waveData.size) {
                waveData[i]
            } else {
                // Idle floor: flat with a faint ripple so the wave still reads as
                // present while no levels are pushed in.
                IDLE_LEVEL + IDLE_AMPLITUDE * sin(i * 0.6f)
            }
            // Never shorter than the bar width, so a quiet level still draws as a round dot
            // instead of vanishing.
            val barHeight = (targetLevel * maxBarHeight).coerceAtLeast(barWidth)
            barRect.set(x, centerY - barHeight / 2f, x + barWidth, centerY + barHeight / 2f)

            val activeBar = i < waveData.size
            val paint = if (activeBar) {
                // activePaint is shared, so alpha must be set on every active bar; otherwise the
                // fade of bar 0 would leak into the rest.
                activePaint.apply { alpha = if (i == 0) (255 * jFactor).toInt() else 255 }
            } else {
                inactivePaint
            }
            canvas.drawRoundRect(barRect, radius, radius, paint)
        }

        if (isScrolling) {
            // Stops the per-frame redraw loop once no push has arrived for three intervals, e.g.
            // 300 ms at the default 100 ms.
            if (elapsed > pushIntervalMs * IDLE_TIMEOUT_FACTOR) {
                isScrolling = false
            } else {
                postInvalidateOnAnimation()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A detached view should not keep requesting animation frames.
        isScrolling = false
    }

    /** Clears streamed bars back to the idle floor. */
    fun reset() {
        // Also clears burst state and the interval so the next push starts as a first push.
        waveData.clear()
        burstRemaining = 0
        lastPushTime = 0L
        pushIntervalMs = DEFAULT_PUSH_INTERVAL_MS
        isScrolling = false
        invalidate()
    }
}
