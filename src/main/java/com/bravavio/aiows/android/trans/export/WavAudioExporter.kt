/*
 * Decodes the first audio track of a media file into 16-bit PCM and saves it as a WAV file.
 * `convert` feeds compressed samples from `MediaExtractor` into a `MediaCodec` decoder and copies
 * each decoded output buffer into a ".partial" file that starts with a 44-byte blank header. After
 * the end-of-stream buffer arrives, `WavHeaderWriter` overwrites that header with the real sizes
 * and format. Only then is the partial file renamed onto the target. On any failure or
 * cancellation the partial file is deleted, and the extractor and decoder are released in every
 * case.
 */
package com.bravavio.aiows.android.trans.export

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.system.Os
import java.io.File
import java.io.RandomAccessFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object WavAudioExporter {
    /**
     * Each buffer wait is capped at 10 ms, so the loop keeps alternating between feeding and
     * draining and reaches the cancellation check often.
     */
    private const val TIMEOUT_US = 10_000L
    private const val WAV_HEADER_SIZE = 44

    suspend fun convert(source: File, target: File) {
        // The partial file sits in the target's directory, so the final rename stays on one file
        // system.
        val partial = File(target.parentFile, "${target.name}.partial")
        // A leftover partial file from an earlier failed run must be removed; if it cannot be
        // deleted, the export aborts before any decoding.
        if (partial.exists() && !partial.delete()) {
            throw IllegalStateException("Cannot clear partial WAV export")
        }
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(source.absolutePath)
            // Picks the first track whose MIME type starts with "audio/"; a file with no such
            // track fails here.
            val track = (0 until extractor.trackCount)
                .firstOrNull {
                    extractor.getTrackFormat(it)
                        .getString(MediaFormat.KEY_MIME)
                        ?.startsWith("audio/") == true
                } ?: throw IllegalStateException("No audio track")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME)
                ?: throw IllegalStateException("Unknown audio format")
            decoder = MediaCodec.createDecoderByType(mime).also {
                it.configure(format, null, null, 0)
                it.start()
            }
            val info = MediaCodec.BufferInfo()
            // Container values are only a starting point; an output-format change from the decoder
            // replaces them before the header is written.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Assumed until the decoder reports an encoding; the header writer only describes
            // 16-bit samples, so any other encoding is rejected.
            var encoding = AudioFormat.ENCODING_PCM_16BIT
            // A Long, so the count cannot overflow before the header writer checks the WAV size
            // limit.
            var bytes = 0L
            var inputDone = false
            var outputDone = false
            RandomAccessFile(partial, "rw").use { output ->
                output.setLength(0)
                // Placeholder header; the real one is written once the PCM length is known.
                output.write(ByteArray(WAV_HEADER_SIZE))
                while (!outputDone) {
                    // A cancelled coroutine throws here; the catch below then deletes the partial
                    // file.
                    coroutineContext.ensureActive()
                    if (!inputDone) {
                        // A negative index means no input buffer freed up within the timeout, and
                        // this iteration only drains output.
                        val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                        if (index >= 0) {
                            val input = requireNotNull(decoder.getInputBuffer(index))
                            val size = extractor.readSampleData(input, 0)
                            // `readSampleData` returns a negative size once the track is
                            // exhausted; an empty buffer flagged end-of-stream then tells the
                            // decoder to flush.
                            if (size < 0) {
                                decoder.queueInputBuffer(
                                    index, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                inputDone = true
                            } else {
                                decoder.queueInputBuffer(
                                    index, 0, size, extractor.sampleTime, 0
                                )
                                extractor.advance()
                            }
                        }
                    }
                    // Output is drained on every iteration, even after input is done, until a
                    // buffer carrying the end-of-stream flag arrives. Other negative status codes
                    // fall through to the `else` branch and are ignored.
                    when (val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val out = decoder.outputFormat
                            sampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            if (out.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                encoding = out.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            }
                            if (encoding != AudioFormat.ENCODING_PCM_16BIT) {
                                throw IllegalArgumentException("Unsupported PCM encoding: $encoding")
                            }
                        }
                        MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                        else -> if (index >= 0) {
                            val buffer = requireNotNull(decoder.getOutputBuffer(index))
                            if (info.size > 0) {
                                // Position and limit restrict the copy to the valid bytes the
                                // decoder reported; an end-of-stream buffer of size 0 adds
                                // nothing.
                                buffer.position(info.offset)
                                buffer.limit(info.offset + info.size)
                                val chunk = ByteArray(info.size)
                                buffer.get(chunk)
                                output.write(chunk)
                                bytes += chunk.size
                            }
                            // The flag is checked after the data is written, so the last buffer's
                            // samples are kept.
                            outputDone =
                                (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            // Each dequeued output buffer must be handed back to the codec, or the
                            // decoder stalls once all of its buffers are held.
                            decoder.releaseOutputBuffer(index, false)
                        }
                    }
                }
                coroutineContext.ensureActive()
                // Seeks to offset 0 and replaces the placeholder; for example, one second of 44.1
                // kHz stereo gives bytes = 176400.
                WavHeaderWriter.write(output, bytes, sampleRate, channels)
            }
            coroutineContext.ensureActive()
            // The target is replaced only by a fully written file.
            Os.rename(partial.absolutePath, target.absolutePath)
        } catch (failure: Throwable) {
            partial.delete()
            throw failure
        } finally {
            // `stop` may throw if the decoder is already in an error state; `runCatching` makes
            // sure both releases still run. The decoder is null if it was never created.
            runCatching { decoder?.stop() }
            decoder?.release()
            extractor.release()
        }
    }
}
