/*
 * A custom View that draws one TransferTraceCharts.Model inside its padding. It draws a baseline,
 * labelled span bands, the series as line or filled paths, vertical markers, and min and max axis
 * labels. Time maps linearly from startMs..endMs onto the horizontal range, and values map from
 * min..max onto the vertical range with clamping. onDraw reuses three Paint objects and sets
 * colour and width per element, so each drawing step must set what it needs first.
 */
package com.bravavio.aiows.android.box.filesync.lab

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import java.util.Locale

/**
 * 画一张 [TransferTraceCharts.Model]：区间带、各条序列（可填充）、时间标记线与纵轴刻度。
 * 速度图与信号图共用本 View，模型由 [TransferTraceCharts.speed]/[TransferTraceCharts.signal] 给出。
 */
class TransferTraceChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** 要画的模型；null 时只画空框。设值即重画。*/
    var model: TransferTraceCharts.Model? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Converts dp sizes for text, strokes and label offsets into pixels.
     */
    private val density = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = TransferTraceCharts.COLOR_NEUTRAL
        textSize = 10f * density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val m = model
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val right = (width - paddingRight).toFloat()
        val bottom = (height - paddingBottom).toFloat()
        // A view with no room left after padding draws nothing.
        if (right <= left || bottom <= top) return
        line.color = TransferTraceCharts.COLOR_NEUTRAL
        line.strokeWidth = density
        canvas.drawLine(left, bottom, right, bottom, line)
        // A null model, or a zero or reversed time range, draws only the baseline; this also keeps
        // span nonzero for xAt.
        if (m == null || m.endMs <= m.startMs) return

        val span = (m.endMs - m.startMs).toFloat()
        // Example: startMs 0, endMs 10000, and a plot 200 px wide from left 0 put 2500 ms at x 50.
        fun xAt(atMs: Long): Float = left + (atMs - m.startMs) / span * (right - left)

        // 纵轴：固定刻度优先，否则按显示数据的最小/最大值。
        val finite = m.series.flatMap { s -> s.values.filter { it.isFinite() } }
        val min = m.fixedMin ?: finite.minOrNull() ?: 0f
        // A max not above min becomes min + 1, so yAt never divides by zero. Example: all values 5
        // with no fixed range give a 5..6 scale; no finite values give 0..1.
        val max = (m.fixedMax ?: finite.maxOrNull() ?: 0f).let { if (it > min) it else min + 1f }
        // Values outside the range are clamped to the top or bottom edge.
        fun yAt(v: Float): Float = bottom - (v.coerceIn(min, max) - min) / (max - min) * (bottom - top)

        for (s in m.spans) {
            fill.color = s.color
            // Bands are clipped to the plot edges, and each label starts at the clipped left edge.
            canvas.drawRect(xAt(s.startMs).coerceAtLeast(left), top, xAt(s.endMs).coerceAtMost(right), bottom, fill)
            s.label?.let { canvas.drawText(it, xAt(s.startMs).coerceAtLeast(left) + 2f * density, top + text.textSize, text) }
        }

        if (!m.isEmpty) {
            for (s in m.series) {
                // 每个值画在其 bin 的中点；NaN 断线（信号图的空洞）。
                val path = Path()
                var open = false
                var firstX = 0f
                var lastX = 0f
                s.values.forEachIndexed { i, v ->
                    if (!v.isFinite()) {
                        // A NaN closes the current filled run. The next finite value starts a new
                        // subpath, which also breaks an unfilled line.
                        if (open && s.fill) closeFill(path, lastX, firstX, bottom)
                        open = false
                        return@forEachIndexed
                    }
                    // Example: with stepMs 1000, index 2 is drawn at startMs + 2500.
                    val x = xAt(m.startMs + i * m.stepMs + m.stepMs / 2)
                    val y = yAt(v)
                    if (!open) {
                        // A filled run starts on the baseline so closeFill can return along it.
                        if (s.fill) { path.moveTo(x, bottom); path.lineTo(x, y) } else path.moveTo(x, y)
                        firstX = x
                        open = true
                    } else {
                        path.lineTo(x, y)
                    }
                    lastX = x
                }
                if (open && s.fill) closeFill(path, lastX, firstX, bottom)
                if (s.fill) {
                    fill.color = s.color
                    canvas.drawPath(path, fill)
                } else {
                    line.color = s.color
                    line.strokeWidth = s.strokeDp * density
                    canvas.drawPath(path, line)
                }
            }
        }

        for (marker in m.markers) {
            val x = xAt(marker.atMs)
            // Markers outside the time range are skipped, whereas spans are clamped.
            if (x < left || x > right) continue
            line.color = marker.color
            line.strokeWidth = if (marker.strong) 1.5f * density else 0.5f * density
            canvas.drawLine(x, top, x, bottom, line)
            marker.label?.let { canvas.drawText(it, x + 2f * density, bottom - 2f * density, text) }
        }

        // The top label shows max and the bottom label shows min, both at the left edge.
        canvas.drawText(axisLabel(m.axis, max), left, top + text.textSize, text)
        canvas.drawText(axisLabel(m.axis, min), left, bottom - 2f * density, text)
    }

    /**
     * Drops from the last point to the baseline, runs back to the first point's x and closes, so
     * the run fills down to the baseline.
     */
    private fun closeFill(path: Path, lastX: Float, firstX: Float, bottom: Float) {
        path.lineTo(lastX, bottom)
        path.lineTo(firstX, bottom)
        path.close()
    }

    private fun axisLabel(axis: TransferTraceCharts.AxisFormat, value: Float): String = when (axis) {
        TransferTraceCharts.AxisFormat.DBM -> String.format(Locale.US, "%.0f dBm", value)
        // Speed values are truncated to Long before formatting.
        TransferTraceCharts.AxisFormat.SPEED -> TransferTraceRecorder.formatSpeed(value.toLong())
    }
}
