/*
 * Builds the device controls view in show(), then routes every read and write through perform.
 * perform chains each operation behind the previous one on the activity's lifecycle scope, so
 * device calls run one at a time in the order they were issued. Every operation uses the
 * observation epoch captured at construction. The dismiss listener cancels the latest job and
 * closes the transport.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import com.bravavio.aiows.android.common.dialog.FigDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Dialog for the Pro device's own controls: volume, light and screen timeout, read from and
 * written to the device through [ProDemoTransport.withDeviceControls]. In volume mode (the headset
 * volume entry) only the volume is shown, and it needs a connected headset.
 */
class ProDeviceControlsDialog(
    private val activity: AppCompatActivity,
    target: CellularUploadTarget,
    private val initialVolumeMode: Boolean = false,
) {
    /**
     * Owned by this dialog and closed in the dismiss listener.
     */
    private val transport = ProDemoTransport(activity, target)
    /** Captured once; an operation on a replaced observation fails rather than reach another link. */
    private val attachment = transport.observationEpoch()
    private val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val status = TextView(activity)
    private var dialog: FigDialog? = null
    /**
     * The most recently launched operation; each new one waits for it, and dismissal cancels it.
     */
    private var job: Job? = null

    fun show() {
        content.addView(status)
        addLevel("音量", ProDeviceControls.Level.VOLUME)
        // Volume mode shows only the volume bar, so the light bar and the screen timeout rows are
        // left out.
        if (!initialVolumeMode) {
            addLevel("亮度", ProDeviceControls.Level.LIGHT)
            val timeout = TextView(activity)
            content.addView(timeout)
            ProDeviceControls.screenTimeouts.forEach { seconds ->
                content.addView(TextView(activity).apply {
                    text = if (seconds == 0) "屏幕常亮" else "息屏 ${seconds} 秒"
                    setPadding(0, 16, 0, 16)
                    // The label copies this row's text only after the write returns, because a
                    // throwing setScreenTimeout skips the assignment.
                    setOnClickListener { perform { setScreenTimeout(seconds); timeout.text = text } }
                })
            }
            // Reads the current timeout into the label; it is queued behind the level reads added
            // above.
            perform { val seconds = screenTimeout(); timeout.text = if (seconds == 0) "屏幕常亮" else "息屏 ${seconds} 秒" }
        }
        dialog = FigDialog.Builder(activity)
            .setTitle("设备控制")
            .setCustomContent(content)
            .setSecondaryAction(activity.getString(android.R.string.ok)) {}
            .setOnDismissListener {
                job?.cancel()
                transport.close()
                dialog = null
            }
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    private fun addLevel(label: String, control: ProDeviceControls.Level) {
        val title = TextView(activity).apply { text = label }
        val bar = SeekBar(activity).apply { max = 100 }
        content.addView(title)
        content.addView(bar)
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = Unit
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            // Writes once when the drag ends, not on every progress change, so one slide sends a
            // single setLevel with the final value in 0..100.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val value = seekBar.progress
                perform { setLevel(control, value) }
            }
        })
        // Initial read; setting progress from code sends nothing back, since onProgressChanged
        // ignores every change.
        perform { bar.progress = level(control) }
    }

    /** Runs one device operation; a failure shows in the status line, the next one clears it. */
    private fun perform(operation: suspend ProDeviceControls.() -> Unit) {
        val previous = job
        job = activity.lifecycleScope.launch {
            // A tap made during a slow read runs after it, so operations never overlap on the
            // transport.
            previous?.join()
            val attached = attachment
            // A null epoch means no observation existed when the dialog was built; every operation
            // then only shows 设备未连接.
            if (attached == null) {
                status.text = "设备未连接"
                return@launch
            }
            try {
                // The headset volume entry fails here when no headset is connected.
                transport.withDeviceControls(attached, requireHeadset = initialVolumeMode) { it.operation() }
                status.text = ""
            } catch (cancelled: CancellationException) {
                // Rethrown so a cancelled job ends without writing a failure message.
                throw cancelled
            } catch (failure: Exception) {
                status.text = failure.message ?: "操作失败"
            }
        }
    }
}
