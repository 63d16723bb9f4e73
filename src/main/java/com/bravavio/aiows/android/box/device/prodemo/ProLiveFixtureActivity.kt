/*
 * Hosts the paid live fixture screen, which finishes as soon as it is created. onStart and onStop
 * start and stop the model's cloud session only once the model has been set. While the activity is
 * started, observeCloud copies each cloud UI state into the status, transcript, audio and play
 * views.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.databinding.ActivityProLiveFixtureBinding

/** 付费直播本机诊断入口；当前启动后立即关闭。 */
class ProLiveFixtureActivity : BaseActivity() {
    private lateinit var binding: ActivityProLiveFixtureBinding
    private lateinit var model: ProLiveFixtureModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    override fun onStart() {
        super.onStart()
        if (::model.isInitialized) model.cloud.start()
    }

    override fun onStop() {
        if (::model.isInitialized) model.cloud.stop()
        super.onStop()
    }

    private suspend fun observeCloud(config: ProLiveFixtureConfig) = repeatOnLifecycle(Lifecycle.State.STARTED) {
        model.cloud.state.collect { ui ->
            binding.status.text = ui.status
            if (binding.words.text.toString() != ui.text) {
                // This is read before the text is replaced, so the view scrolls to the end only if
                // the user was already at the bottom.
                val followBottom = !binding.wordScroll.canScrollVertically(1)
                binding.words.text = ui.text
                if (followBottom) binding.wordScroll.post { binding.wordScroll.scrollTo(0, binding.words.height) }
            }
            // The wording depends on realTingwu, swapping the on-device label for test voice or
            // synthetic audio, with the played milliseconds on a second line.
            binding.audioStatus.text = ui.audioStatus.replace("设备现场", if (config.realTingwu) "测试人声" else "合成音频") +
                "\n真实播放计数：${ui.playedMs} ms"
            binding.play.isEnabled = ui.canListen || ui.listening
            binding.play.setText(when {
                ui.listening -> "停止本机试听"
                config.realTingwu -> "播放测试人声"
                else -> "播放合成音频"
            })
        }
    }
}
