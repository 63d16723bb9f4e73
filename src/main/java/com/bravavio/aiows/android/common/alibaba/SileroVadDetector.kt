/*
 * Runs the Silero voice-activity model through ONNX Runtime to measure how much of the incoming
 * PCM is speech. accept loads the model on the first chunk, then hands data to a PcmWindower,
 * which calls inferWindow with float windows. Each window adds its duration to the observed total
 * and, when judged speech, to the speech total. The model's recurrent state is carried between
 * windows in state. Any load or inference error disables the detector for good, after which both
 * totals read as null.
 */
package com.bravavio.aiows.android.common.alibaba

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.concurrent.atomic.AtomicLong

class SileroVadDetector(
    private val context: Context,
) : SpeechActivityDetector {
    private val windower = PcmWindower()
    @Volatile
    private var failed = false
    private val speechMsAccumulated = AtomicLong(0L)
    private val observedMsAccumulated = AtomicLong(0L)
    private var initialized = false
    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null
    private val state = FloatArray(256) // float[2,1,128] 展平，零状态起步

    override fun accept(pcm: ByteArray, len: Int) {
        if (failed) return
        // initOnce sets initialized before trying, so a failed load is never retried; failed then
        // short-circuits every later call.
        if (!initialized && !initOnce()) return
        try {
            // Errors thrown by inferWindow, including its own checks on probability and state
            // shape, end up here and stop all further processing.
            windower.feed(pcm, len) { window -> inferWindow(window) }
        } catch (t: Throwable) {
            Log.w(TAG, "VAD accept failed, disable for this session", t)
            failed = true
            releaseQuietly()
        }
    }

    /** 首个 PCM 块到来时才懒加载模型；失败永久禁用 B。返回是否可用。 */
    private fun initOnce(): Boolean {
        initialized = true
        val modelBytes = try {
            context.assets.open(MODEL_ASSET).use { it.readBytes() }
        } catch (t: Throwable) {
            Log.w(TAG, "Silero-VAD init failed, judgment B unavailable this session", t)
            failed = true
            return false
        }
        return try {
            val e = OrtEnvironment.getEnvironment()
            val s = OrtSession.SessionOptions().use { opts ->
                opts.setIntraOpNumThreads(1)
                opts.setInterOpNumThreads(1)
                e.createSession(modelBytes, opts)
            }
            val inputNames = s.inputNames
            // Inference feeds these three input names, so a model exposing other names is rejected
            // at load time instead of failing on every window.
            if (inputNames.containsAll(listOf(IN_AUDIO, IN_STATE, IN_SR)).not()) {
                Log.w(TAG, "unexpected model inputs=$inputNames, expect input/state/sr; disable VAD")
                s.close()
                failed = true
                return false
            }
            env = e
            session = s
            Log.i(TAG, "Silero-VAD ready (inputs=$inputNames)")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "Silero-VAD init failed, judgment B unavailable this session", t)
            failed = true
            false
        }
    }

    private fun inferWindow(window: FloatArray) {
        val e = env ?: return
        val s = session ?: return
        val windowBuffer = FloatBuffer.wrap(window)
        // The audio tensor has shape [1, window length], the state has shape [2, 1, 128], and the
        // sample rate is a scalar with an empty shape.
        OnnxTensor.createTensor(e, windowBuffer, longArrayOf(1L, window.size.toLong())).use { audioT ->
            OnnxTensor.createTensor(e, FloatBuffer.wrap(state), longArrayOf(2L, 1L, STATE_DIM.toLong())).use { stT ->
                OnnxTensor.createTensor(e, LongBuffer.wrap(longArrayOf(SAMPLE_RATE)), LongArray(0)).use { srT ->
                    s.run(mapOf(
                        IN_AUDIO to audioT,
                        IN_STATE to stT,
                        IN_SR to srT,
                    )).use { out ->
                        @Suppress("UNCHECKED_CAST")
                        val probability = (out.get(0).value as Array<FloatArray>)[0][0]
                        // NaN or a value outside 0..1 throws, which disables the detector through
                        // the catch in accept or finish.
                        check(probability.isFinite() && probability in 0.0f..1.0f) {
                            "Invalid VAD probability"
                        }
                        // 每个窗口计 32 ms
                        observedMsAccumulated.addAndGet(PcmWindower.SILERO_16K_WINDOW_MS)
                        // A probability of 0.5 counts the window as speech, while 0.49 does not.
                        if (probability >= SPEECH_PROBABILITY_THRESHOLD) {
                            speechMsAccumulated.addAndGet(PcmWindower.SILERO_16K_WINDOW_MS)
                        }
                        @Suppress("UNCHECKED_CAST")
                        val stateOut = out.get(1).value as Array<Array<FloatArray>>
                        var index = 0
                        // The returned state is copied back in order so the next window continues
                        // from this one; exactly 256 values must arrive.
                        stateOut.forEach { a -> a.forEach { b -> b.forEach { value -> state[index++] = value } } }
                        check(index == state.size) { "Invalid VAD state shape" }
                    }
                }
            }
        }
    }

    override fun speechMs(): Long? {
        // Null before the first chunk and after a failure, so callers can tell an unmeasured
        // stream from zero speech.
        if (failed || !initialized) return null
        return speechMsAccumulated.get()
    }

    override fun observedMs(): Long? {
        if (failed || !initialized) return null
        return observedMsAccumulated.get()
    }

    override fun finish() {
        if (failed || !initialized) return
        try {
            // Any windows that windower.finish emits go through the same inference, and an
            // exception here disables the detector just as in accept.
            windower.finish { window -> inferWindow(window) }
        } catch (_: Exception) {
            failed = true
            releaseQuietly()
        }
    }

    override fun close() {
        // Finishing first lets remaining windows be counted while the session is still open;
        // releasing then closes the session.
        finish()
        releaseQuietly()
    }

    private fun releaseQuietly() {
        try {
            session?.close()
        } catch (t: Throwable) {
            Log.w(TAG, "close session failed", t)
        }
        // References are cleared even when close throws, so inferWindow returns early afterwards
        // instead of touching a closed session.
        session = null
        env = null
    }

    companion object {
        private const val TAG = "SileroVad"
        private const val MODEL_ASSET = "silero_vad.onnx"
        private const val IN_AUDIO = "input"
        private const val IN_STATE = "state"
        private const val IN_SR = "sr"
        private const val SAMPLE_RATE = 16_000L
        private const val STATE_DIM = 128
        private const val SPEECH_PROBABILITY_THRESHOLD = 0.5f
    }
}
