package com.bravavio.aiows.android.common.view

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.eventbus.RecordingMiniBarEvent
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.databinding.WidgetFigRecordingMiniBarBinding
import com.bravavio.aiows.android.trans.view.AudioRecordActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Floating pill that every activity shows while a phone recording runs (see BaseActivity). It
 * follows the sticky [RecordingMiniBarEvent.State] and the [RecordingMiniBarEvent.Tick]s: visible
 * only while recording, with the elapsed time, a dot while recording and a pause icon while
 * paused. A tap opens the recording page.
 */
class FigRecordingMiniBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding = WidgetFigRecordingMiniBarBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        visibility = View.GONE
        setOnClickListener { AudioRecordActivity.start(context) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering delivers the current sticky state at once.
        EventBusUtils.register(this)
    }

    override fun onDetachedFromWindow() {
        EventBusUtils.unregister(this)
        super.onDetachedFromWindow()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onState(state: RecordingMiniBarEvent.State) {
        val paused = state.phase == RecordingMiniBarEvent.State.Phase.PAUSED
        visibility = if (state.isRecording) View.VISIBLE else View.GONE
        if (!state.isRecording) return
        binding.miniBarDot.visibility = if (paused) View.GONE else View.VISIBLE
        binding.miniBarPauseIcon.visibility = if (paused) View.VISIBLE else View.GONE
        binding.miniBarStatusText.setText(R.string.fig_recording_title)
        // While recording, the time runs on from the session start; a paused bar keeps the last
        // elapsed time.
        val elapsed = if (paused || state.sessionStartElapsedRealtime <= 0L) {
            state.lastElapsedMs
        } else {
            maxOf(state.lastElapsedMs, SystemClock.elapsedRealtime() - state.sessionStartElapsedRealtime)
        }
        showElapsed(elapsed)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTick(tick: RecordingMiniBarEvent.Tick) {
        if (visibility == View.VISIBLE) showElapsed(tick.elapsedMs)
    }

    private fun showElapsed(elapsedMs: Long) {
        binding.miniBarTimeText.text = DurationFormatter.format(elapsedMs) ?: "00:00"
    }
}
