/*
 * Builds a signal trace with TransferTraceRecorder on a hand-driven clock, turns it into chart
 * models with TransferTraceCharts and draws each through the lab screen's inflated
 * TransferTraceChartView. The drawing lands on a bitmap-backed canvas, and the assertions read
 * that canvas's recorded text, lines and paths from its Robolectric shadow. The text shows the
 * fixed dBm scale and the sample levels, the vertical lines sit at the marker times, and a trace
 * with no bytes leaves the speed chart with no series path.
 */
package com.bravavio.aiows.android.box.filesync.lab

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.ActivityWifiTransferLabBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The lab screen's charts draw the recorder's trace: signal on its fixed dBm scale with its network markers, speed only when there was traffic. */
@RunWith(RobolectricTestRunner::class)
class TransferTraceChartViewTest {

    @Test
    fun chartsDrawTheRecordedTrace() {
        // The recorder's clock lambda reads this variable, so each increment below is the time
        // stamped on the next sample.
        var now = 1_000_000L
        val recorder = TransferTraceRecorder(clock = { now })
        recorder.sessionStarted(TransferTraceRecorder.ROUTE_WIFI, 1)
        // Twenty samples 500 ms apart cover 10 s: the first ten at -60 dBm and the last ten at -40
        // dBm, all at 5180 MHz, which gives the chart two distinct levels to label.
        repeat(20) { i ->
            now += 500
            recorder.radio(mapOf("rssiDbm" to if (i < 10) -60 else -40, "freqMHz" to 5_180))
        }
        val snapshot = recorder.snapshot()

        // Wrapping the application in the app theme lets the lab layout inflate with its themed
        // attributes rather than from the bare application context.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AIOws)
        val binding = ActivityWifiTransferLabBinding.inflate(LayoutInflater.from(context))
        val signal = draw(binding.labSignalChart, TransferTraceCharts.signal(snapshot, 0L, 600))
        val labels = (0 until signal.textHistoryCount).map { signal.getDrawnTextEvent(it).text }
        // The fixed scale's end labels have a space before dBm and the sample labels do not, so
        // both spellings must appear among the drawn text.
        assertTrue(labels.toString(), labels.containsAll(listOf("-25 dBm", "-95 dBm", "-60dBm", "-40dBm")))
        assertTrue(signal.hasDrawnPath())
        // Each network marker stands at its time on the 600 px axis, across the chart's height.
        val model = binding.labSignalChart.model!!
        // Each expected x is the marker's share of the model's time span times the 600 px width; a
        // marker halfway between startMs and endMs would land at 300.
        val expected = model.markers.map { (it.atMs - model.startMs).toFloat() / (model.endMs - model.startMs) * 600 }
        // Horizontal lines have equal start and end y, so this keeps only the vertical strokes.
        val markers = (0 until signal.linePaintHistoryCount).map { signal.getDrawnLine(it) }.filter { it.startY != it.stopY }
        assertEquals(2, expected.size)
        assertEquals(expected.map { Math.round(it) }, markers.map { Math.round(it.startX) })
        // A 200 px rise is the full height that draw lays the view out at.
        assertTrue(markers.all { it.stopY - it.startY == 200f })

        // No Wi-Fi or BLE bytes: the speed chart draws its axis and no series.
        val speed = draw(binding.labSpeedChart, TransferTraceCharts.speed(snapshot, 0L, 600))
        assertFalse(speed.hasDrawnPath())
    }

    /**
     * Sets the model, measures and lays out the view at exactly 600 by 200, draws it onto a new
     * bitmap canvas and returns that canvas's shadow, whose history holds every text, line and
     * path drawn.
     */
    private fun draw(view: TransferTraceChartView, model: TransferTraceCharts.Model): org.robolectric.shadows.ShadowCanvas {
        view.model = model
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 600, 200)
        val canvas = Canvas(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        return shadowOf(canvas)
    }
}
