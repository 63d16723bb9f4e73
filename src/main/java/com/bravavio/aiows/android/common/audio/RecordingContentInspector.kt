/*
 * Measures how much speech a short recording holds. It reads the duration with
 * MediaMetadataRetriever, then feeds the first audio track through MediaExtractor and, unless the
 * track is raw PCM, a MediaCodec decoder. Each decoded chunk goes to consume, which lazily builds
 * one PcmTo16k and one SpeechActivityDetector per channel in the provider and detectors lists that
 * the nested helpers share. Recordings over 30,000 ms are never decoded. A scan stops early once
 * speech is found; otherwise it checks the decoded length and that the file did not change, and
 * marks the result complete only when every detector reported a value.
 */
package com.bravavio.aiows.android.common.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import com.bravavio.aiows.android.common.alibaba.SpeechActivityDetector
import com.bravavio.aiows.android.common.alibaba.SpeechDetectorProvider
import com.bravavio.aiows.android.common.service.RecordingPrecheckPolicy
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object RecordingContentInspector {

    /**
     * Returns null when the duration is missing, is not a number, is zero or negative, or when
     * reading it throws.
     */
    fun durationMs(path: String): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
        } catch (e: Exception) {
            null
        } finally {
            // Release is wrapped so that a failure here cannot replace the value already being
            // returned.
            runCatching { retriever.release() }
        }
    }

    /**
     * 解码录音的音频轨并统计语音时长。
     *
     * @return 无法完成检查时返回 null；否则返回检查结果。
     */
    suspend fun inspect(
        context: Context,
        path: String,
        inspectShort: Boolean = false,
        checkingAccess: () -> Unit = {}
    ): RecordingVoiceInspection? = withContext(Dispatchers.IO) {
        // This runs before the try block, so an exception thrown here leaves inspect instead of
        // turning into null. The calls inside the loops are caught, and only CancellationException
        // is rethrown.
        checkingAccess()
        val file = File(path)
        // Size and modification time are captured before decoding and compared again at the end.
        val length = file.length()
        val lastModified = file.lastModified()
        if (!file.isFile || length <= 0L) return@withContext null

        var extractor: MediaExtractor? = null
        var codec: MediaCodec? = null
        var provider: List<PcmTo16k>? = null
        var detectors: MutableList<SpeechActivityDetector> = mutableListOf()
        var sawSpeech = false

        // Returns the first positive detector value. Otherwise it returns null if there are no
        // detectors or any detector returned null, and 0 when all returned 0. For example, [null,
        // 250] gives 250, [null, 0] gives null and [0, 0] gives 0.
        fun speechMs(): Long? {
            val values = detectors.map { it.speechMs() }
            values.firstOrNull { it != null && it > 0L }?.let { return it }
            return if (values.isEmpty() || values.any { it == null }) null else 0L
        }

        // The resamplers are built once from the first format seen. The checks make any later
        // change in rate, channel count or encoding throw, and the outer catch turns that into a
        // null result.
        fun consume(buffer: ByteBuffer, format: MediaFormat) {
            val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                format.getInteger(MediaFormat.KEY_PCM_ENCODING)
            } else {
                // Without a declared encoding, the samples are taken as 16-bit PCM, which matches
                // what the decoder is asked for on the non-raw path.
                AudioFormat.ENCODING_PCM_16BIT
            }
            val resamplers = provider ?: List(channels) { channel ->
                PcmTo16k(sampleRate, channels, encoding, channel)
            }
            check(resamplers.size == channels)
            val output = resamplers.map { resampler ->
                check(resampler.rate == sampleRate)
                check(resampler.channels == channels)
                check(resampler.encoding == encoding)
                // Each resampler gets its own read-only view with an independent position and
                // limit, so one channel's reads do not move the buffer for the others.
                resampler.consume(buffer.asReadOnlyBuffer())
            }
            provider = resamplers
            // The name aside, this value is in milliseconds. At 48,000 Hz, 1,440,000 frames give
            // 30,000 ms, which is still fed to the detectors, while 1,440,048 frames give 30,001
            // ms and are not.
            val seconds = resamplers.first().frames * 1_000L / sampleRate
            if (seconds <= 30_000L) {
                if (detectors.isEmpty()) {
                    // One detector per channel, so detectors[index] lines up with the resampler
                    // output at the same index. A null from the provider throws here, and the
                    // outer catch turns that into a null result.
                    repeat(channels) { detectors.add(requireNotNull(SpeechDetectorProvider.create(context))) }
                }
                output.forEachIndexed { index, data ->
                    detectors[index].accept(data, data.size)
                }
            }
        }

        fun exceedsInspectionBudget(): Boolean {
            // Returns false until audio has been consumed. After that it uses the same millisecond
            // formula and 30,000 ms limit as consume, so going over the budget ends the scan with
            // null.
            val input = provider ?: return false
            val first = input.firstOrNull() ?: return false
            return first.frames * 1_000L / first.rate > 30_000L
        }

        fun canReleaseForSpeech(totalDurationMs: Long): Boolean {
            return totalDurationMs > 0L
        }

        try {
            val durationMs = durationMs(path) ?: return@withContext null
            // Long recordings skip decoding and get no speech figure and complete = false.
            if (durationMs > 30_000L) {
                return@withContext RecordingVoiceInspection(
                    durationMs = durationMs,
                    speechMs = null,
                    complete = false
                )
            }
            // 非强制检查时，已有保留原因的录音无需扫描。
            if (!inspectShort &&
                RecordingPrecheckPolicy.holdReason(
                    durationMs = durationMs,
                    speechMs = null,
                    complete = false
                ) != null
            ) {
                return@withContext RecordingVoiceInspection(
                    durationMs = durationMs,
                    speechMs = null,
                    complete = false
                )
            }
            // Assigned to the outer variable first so that the finally block releases it even if a
            // later step throws.
            extractor = MediaExtractor().also { it.setDataSource(path) }
            val inputExtractor = extractor
            val audioIndex = (0 until inputExtractor.trackCount).firstOrNull {
                inputExtractor.getTrackFormat(it)
                    .getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: return@withContext null
            inputExtractor.selectTrack(audioIndex)
            var format = inputExtractor.getTrackFormat(audioIndex)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return@withContext null

            // 原始 PCM 不依赖平台解码器。
            if (mime == MediaFormat.MIMETYPE_AUDIO_RAW) {
                val buffer = ByteBuffer.allocate(64 * 1024)
                while (true) {
                    coroutineContext.ensureActive()
                    checkingAccess()
                    buffer.clear()
                    val size = inputExtractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    // A zero-length sample throws, and the outer catch turns that into null.
                    check(size > 0)
                    buffer.position(0)
                    buffer.limit(size)
                    consume(buffer, format)
                    if (exceedsInspectionBudget()) return@withContext null
                    // Once any channel reports positive speech, the scan returns early with
                    // complete = false.
                    if ((speechMs() ?: 0L) > 0L && canReleaseForSpeech(durationMs)) {
                        return@withContext RecordingVoiceInspection(durationMs, speechMs(), false)
                    }
                    inputExtractor.advance()
                }
            } else {
                // Asks the decoder for 16-bit PCM output.
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                val decoder = MediaCodec.createDecoderByType(mime)
                codec = decoder
                decoder.configure(format, null, null, 0)
                decoder.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                // Holds the elapsed-realtime timestamp of the last loop pass that moved input or
                // output forward.
                var severalYearsMs = SystemClock.elapsedRealtime()
                while (!outputDone) {
                    coroutineContext.ensureActive()
                    checkingAccess()
                    var progressed = false
                    if (!inputDone) {
                        // The dequeue timeouts are in microseconds, so each waits at most 10 ms.
                        val inputIndex = decoder.dequeueInputBuffer(10_000L)
                        if (inputIndex >= 0) {
                            val input = decoder.getInputBuffer(inputIndex)
                            requireNotNull(input)
                            val size = inputExtractor.readSampleData(input, 0)
                            if (size < 0) {
                                // An empty buffer flagged end of stream tells the decoder that no
                                // more input follows. The output loop keeps running until the
                                // decoder passes that flag back.
                                decoder.queueInputBuffer(
                                    inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                inputDone = true
                            } else {
                                decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    size,
                                    inputExtractor.sampleTime.coerceAtLeast(0L),
                                    0
                                )
                                inputExtractor.advance()
                            }
                            progressed = true
                        }
                    }
                    when (val outputIndex = decoder.dequeueOutputBuffer(info, 10_000L)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // Later chunks are read with the decoder's output format, not the
                            // track format, when it reports a change.
                            format = decoder.outputFormat
                            progressed = true
                        }
                        MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                        else -> if (outputIndex >= 0) {
                            try {
                                if (info.size > 0) {
                                    val output = decoder.getOutputBuffer(outputIndex)
                                    requireNotNull(output)
                                    output.position(info.offset)
                                    output.limit(info.offset + info.size)
                                    // slice starts the view at info.offset, so consume sees only
                                    // the valid bytes, beginning at position 0.
                                    consume(output.slice(), format)
                                }
                                outputDone = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            } finally {
                                // The output buffer is handed back even if consume throws, so the
                                // decoder does not keep it.
                                decoder.releaseOutputBuffer(outputIndex, false)
                            }
                            progressed = true
                        }
                    }
                    if (exceedsInspectionBudget()) return@withContext null
                    if ((speechMs() ?: 0L) > 0L && canReleaseForSpeech(durationMs)) {
                        return@withContext RecordingVoiceInspection(durationMs, speechMs(), false)
                    }
                    if (progressed) severalYearsMs = SystemClock.elapsedRealtime()
                    // After 10,000 ms with neither input nor output progress, this throws and the
                    // inspection returns null.
                    check(SystemClock.elapsedRealtime() - severalYearsMs < 10_000L) {
                        "Audio decoder made no progress"
                    }
                }
            }

            // Lets each detector finish processing before its final speech figure is read below.
            detectors.forEach { it.finish() }
            coroutineContext.ensureActive()
            val input = provider?.firstOrNull() ?: return@withContext null
            val pcms = input.frames * 1_000L / input.rate
            // 解码出的音频长度应接近总时长。
            if (input.frames <= 0L || pcms + 100L < durationMs) return@withContext null
            // 扫描期间文件被修改时不返回结果。
            if (file.length() != length || file.lastModified() != lastModified) {
                return@withContext null
            }
            // The result is complete only when every detector returned a value, which includes the
            // 0 case.
            sawSpeech = speechMs() != null
            RecordingVoiceInspection(durationMs, speechMs(), sawSpeech)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the general catch below.
            throw e
        } catch (e: Exception) {
            null
        } finally {
            // Cleanup runs on every path, including early returns. Each release is wrapped so one
            // failure does not skip the others.
            codec?.let {
                runCatching { it.stop() }
                runCatching { it.release() }
            }
            runCatching { extractor?.release() }
            detectors.forEach { it.close() }
        }
    }
}
