/*
 * Stand-in for Alibaba's NUI speech SDK (com.alibaba.idst.nui: NativeNui and its callback) and the
 * realtime meeting transcription service behind it, which cannot be had here: no registry serves
 * the SDK. Only what the app's AlibabaNui calls is here, and it is plain: initialize takes the
 * meeting's join URL; a started dialog pulls the app's 16 kHz mono 16-bit PCM through
 * onNuiNeedAudioData on a thread of its own and reports what that audio holds. A sentence begins
 * when a 20 ms frame is louder than a fixed level and ends after 600 ms of quieter frames, or when
 * the dialog is stopped (after the audio still queued is read). Events carry the sentence's index
 * and its begin and end time in ms of the audio given; nothing is recognised, so the text is empty.
 */
package com.alibaba.idst.nui

import org.json.JSONObject

object Constants {
    const val NuiResultCodeSuccess = 0
    /** initialize without a meeting URL, or a dialog started before initialize. */
    const val NuiResultCodeInvalidState = 240005

    enum class NuiEvent {
        EVENT_TRANSCRIBER_STARTED,
        EVENT_SENTENCE_START,
        EVENT_SENTENCE_END,
        EVENT_TRANSCRIBER_COMPLETE,
        EVENT_ASR_ERROR,
    }
}

interface INativeNuiCallback {
    /** [asrResult] is the event's JSON (`{"payload":{"index","begin_time","time","result"}}`) or null. */
    fun onNuiEventCallback(event: Constants.NuiEvent, resultCode: Int, asrResult: String?)

    /** Fills [buffer] with up to [len] bytes of PCM; 0 when none is ready yet, negative to fail. */
    fun onNuiNeedAudioData(buffer: ByteArray, len: Int): Int
}

class NativeNui {
    private var callback: INativeNuiCallback? = null
    private var url: String? = null
    @Volatile private var stopRequested = false
    private var dialog: Thread? = null

    @Synchronized
    fun initialize(callback: INativeNuiCallback, parameters: String): Int {
        val url = JSONObject(parameters).optString("url")
        if (url.isBlank()) return Constants.NuiResultCodeInvalidState
        this.callback = callback
        this.url = url
        return Constants.NuiResultCodeSuccess
    }

    @Synchronized
    fun startDialog(): Int {
        val cb = callback ?: return Constants.NuiResultCodeInvalidState
        if (dialog != null) return Constants.NuiResultCodeInvalidState
        stopRequested = false
        dialog = Thread({ transcribe(cb) }, "nui-dialog").also { it.start() }
        return Constants.NuiResultCodeSuccess
    }

    fun stopDialog(): Int {
        stopRequested = true
        return Constants.NuiResultCodeSuccess
    }

    fun release(): Int {
        val running = synchronized(this) {
            callback = null
            url = null
            dialog.also { dialog = null }
        }
        stopRequested = true
        if (running != null && running !== Thread.currentThread()) {
            running.interrupt()
            running.join(2_000L)
        }
        return Constants.NuiResultCodeSuccess
    }

    private fun transcribe(cb: INativeNuiCallback) {
        cb.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED, 0, null)
        val frame = ByteArray(FRAME_BYTES)
        var heardMs = 0L
        var index = 0
        var sentenceBegin = -1L
        var quietMs = 0L
        try {
            while (true) {
                val read = cb.onNuiNeedAudioData(frame, frame.size)
                if (read < 0) {
                    cb.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_ERROR, read, null)
                    return
                }
                if (read == 0) {
                    // Nothing queued: a stop ends the dialog once all given audio was read.
                    if (stopRequested) break
                    Thread.sleep(20L)
                    continue
                }
                val loud = level(frame, read) > SPEECH_LEVEL
                val frameMs = read / 32L
                if (loud) {
                    if (sentenceBegin < 0) {
                        sentenceBegin = heardMs
                        index++
                        cb.onNuiEventCallback(Constants.NuiEvent.EVENT_SENTENCE_START, 0, result(index, sentenceBegin, heardMs))
                    }
                    quietMs = 0L
                } else if (sentenceBegin >= 0) {
                    quietMs += frameMs
                    if (quietMs >= SENTENCE_END_SILENCE_MS) {
                        cb.onNuiEventCallback(Constants.NuiEvent.EVENT_SENTENCE_END, 0, result(index, sentenceBegin, heardMs + frameMs - quietMs))
                        sentenceBegin = -1L
                    }
                }
                heardMs += frameMs
            }
            if (sentenceBegin >= 0) {
                cb.onNuiEventCallback(Constants.NuiEvent.EVENT_SENTENCE_END, 0, result(index, sentenceBegin, heardMs - quietMs))
            }
            cb.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE, 0, null)
        } catch (_: InterruptedException) {
            // Released: no more events.
        } finally {
            synchronized(this) { if (dialog === Thread.currentThread()) dialog = null }
        }
    }

    private fun result(index: Int, beginMs: Long, timeMs: Long): String = JSONObject()
        .put("payload", JSONObject().put("index", index).put("begin_time", beginMs).put("time", timeMs).put("result", ""))
        .toString()

    /** Root mean square of the frame's 16-bit little-endian samples. */
    private fun level(pcm: ByteArray, len: Int): Double {
        var sum = 0.0
        val samples = len / 2
        for (i in 0 until samples) {
            val s = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xff)).toShort().toDouble()
            sum += s * s
        }
        return if (samples == 0) 0.0 else Math.sqrt(sum / samples)
    }

    private companion object {
        const val FRAME_BYTES = 640
        const val SPEECH_LEVEL = 500.0
        const val SENTENCE_END_SILENCE_MS = 600L
    }
}
