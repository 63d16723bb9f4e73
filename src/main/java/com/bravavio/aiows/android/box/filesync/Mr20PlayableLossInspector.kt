/*
 * Decides whether an MP3 recording that arrived shorter than its declared size is still playable
 * within a loss budget. It first checks sizes, then memory-maps the file and scans MPEG frame
 * headers to count resyncs and container bytes. Next it takes a sha256Hex digest, decodes the
 * whole file with MediaCodec to count PCM samples, and re-hashes to confirm nothing changed in
 * between. These figures go to Mr20PlayableLossAcceptance.assess, and the result must fit its
 * allowed loss. The admission callback is polled between and inside the stages, and a false answer
 * throws IllegalStateException through check.
 */
package com.bravavio.aiows.android.box.filesync

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.util.concurrent.locks.LockSupport

object Mr20PlayableLossInspector {
    @Throws(Mr20PlayableLossInspectionFailure::class)
    fun inspect(
        file: File,
        declared: Long,
        received: Long,
        recordingSeconds: Int,
        admission: () -> Boolean,
    ): Mr20PlayableLossAcceptance? {
        // Admission is checked before the file is touched at all.
        check(admission())
        // The file must be the partial one: its length equals received, and received is strictly
        // less than declared. The 432-byte floor is three 144-byte frames, the minimum that
        // inspectProfile accepts.
        if (!file.isFile || file.length() != received || declared <= received ||
            received < 432L ||
            received >= 346_600_001L
        ) {
            throw Mr20PlayableLossInspectionFailure(Mr20PlayableLossRejection.INVALID_FILE)
        }
        val profile = try {
            RandomAccessFile(file, "r").use { randomAccess ->
                val mapped = randomAccess.channel.map(FileChannel.MapMode.READ_ONLY, 0L, received)
                // received is below the upper bound, so limit() fits in an Int. Each byte is
                // masked with 0xff so the scanner sees values 0..255.
                inspectProfile(mapped.limit()) { index -> mapped.get(index).toInt() and 0xff }
            }
        } catch (e: Exception) {
            // This is re-checked first so that lost admission surfaces as IllegalStateException,
            // not as a rejection.
            check(admission())
            throw Mr20PlayableLossInspectionFailure(Mr20PlayableLossRejection.UNSUPPORTED_ENCODING)
        }

        val provenDigest = sha256Hex(file) {
            check(admission())
        }
        val decodedPcmSamples = try {
            decodeToEnd(file, admission)
        } catch (e: Exception) {
            check(admission())
            throw Mr20PlayableLossInspectionFailure(Mr20PlayableLossRejection.INCOMPLETE_DECODE)
        }
        // 解码后文件必须未被改动：长度与摘要都要和解码前一致
        check(
            admission() && file.length() == received &&
                sha256Hex(file) {
                    check(admission())
                } == provenDigest
        )

        // 16_000 is the only sample rate decodeToEnd accepts. profile.first is the resync count
        // and profile.second is the container byte count. A null result means the inputs were not
        // assessable.
        val acceptance = Mr20PlayableLossAcceptance.assess(
            declared,
            received,
            recordingSeconds,
            decodedPcmSamples,
            16_000,
            profile.first,
            profile.second.toLong(),
            provenDigest,
        ) ?: throw Mr20PlayableLossInspectionFailure(Mr20PlayableLossRejection.INVALID_FILE)
        // A zero or negative allowance always rejects, even with no estimated loss. With 500 ms
        // allowed, an estimate of 500 passes and 600 fails.
        if (acceptance.allowedMissingMilliseconds <= 0L ||
            acceptance.estimatedMissingMilliseconds > acceptance.allowedMissingMilliseconds
        ) {
            throw Mr20PlayableLossInspectionFailure(
                Mr20PlayableLossRejection.LOSS_BUDGET_EXCEEDED,
            )
        }
        // A budget-fitting acceptance that is not valid yields null instead of a throw.
        return acceptance.takeIf { it.valid }
    }

    /**
     * Byte-array overload with the same scan, usable without a file.
     */
    internal fun inspectProfile(bytes: ByteArray): Pair<Int, Int> =
        inspectProfile(bytes.size) { index -> bytes[index].toInt() and 0xff }

    /** 返回 (重新同步次数, 帧体之外的容器字节数)。 */
    private fun inspectProfile(
        sizeBytes: Int,
        byteAt: (Int) -> Int,
    ): Pair<Int, Int> {
        require(sizeBytes >= 432)
        var bodyStart = 0
        var bodyEnd = sizeBytes
        val syncFrameBytes = 144

        // MPEG-2 Layer III、32 kbps、16 kHz、单声道且无填充的帧头，每帧 144 字节
        fun headerAt(position: Int): Boolean =
            position >= bodyStart && position + 4 <= bodyEnd &&
                byteAt(position) == 0xff &&
                byteAt(position + 1) and 0xfe == 0xf2 &&
                byteAt(position + 2) and 0xfe == 0x48 &&
                byteAt(position + 3) and 0xc3 == 0xc0

        // A header counts as a resync point only if the headers 144 and 288 bytes later also
        // match. A position is excused when it would run past bodyEnd.
        fun isSyncFrame(position: Int): Boolean =
            headerAt(position) &&
                (position + syncFrameBytes + 4 > bodyEnd || headerAt(position + syncFrameBytes)) &&
                (position + 2 * syncFrameBytes + 4 > bodyEnd ||
                    headerAt(position + 2 * syncFrameBytes))

        // 开头的 ID3v2 标签（v2.4 可带 10 字节页脚）不计入帧体
        if (byteAt(0) == 'I'.code && byteAt(1) == 'D'.code && byteAt(2) == '3'.code) {
            // The ID3v2 size bytes are syncsafe, so each must have its high bit clear.
            require(byteAt(3) in 2..4 && (6..9).all { index -> byteAt(index) and 0x80 == 0 })
            // Seven bits are taken per byte. Size bytes 00 00 02 01 give (2 shl 7) or 1 = 257, so
            // bodyStart = 267, or 277 with the v2.4 footer flag.
            val tagSize = (6..9).fold(0) { value, index -> (value shl 7) or byteAt(index) }
            bodyStart = tagSize + 10 + (if (byteAt(3) == 4 && byteAt(5) and 0x10 != 0) 10 else 0)
            // A tag that covers the whole file leaves no frames, so it is rejected.
            require(bodyStart < bodyEnd)
        }
        // 末尾 128 字节的 ID3v1 TAG 不计入帧体
        if (bodyEnd - bodyStart >= 128 &&
            byteAt(bodyEnd - 128) == 'T'.code &&
            byteAt(bodyEnd - 127) == 'A'.code &&
            byteAt(bodyEnd - 126) == 'G'.code
        ) {
            bodyEnd -= 128
        }

        var frameOffset = bodyStart
        var syncFrames = 0
        var droppedFrames = 0
        // The body is walked in 144-byte steps while each frame is followed by another header. Any
        // break counts one drop and scans byte by byte to the next position that passes
        // isSyncFrame.
        while (frameOffset < bodyEnd) {
            if (headerAt(frameOffset)) {
                syncFrames++
                val nextOffset = frameOffset + syncFrameBytes
                // A final frame with under 4 bytes after it ends the scan; the trailing partial
                // bytes are tolerated.
                if (nextOffset + 4 > bodyEnd) {
                    break
                }
                if (headerAt(nextOffset)) {
                    frameOffset = nextOffset
                    continue
                }
            }
            droppedFrames++
            do {
                frameOffset++
            } while (frameOffset < bodyEnd && !isSyncFrame(frameOffset))
            // A resync that reaches the end of the body, or more than 10,000 drops, fails the
            // profile.
            require(frameOffset < bodyEnd && droppedFrames <= 10_000)
        }
        require(syncFrames >= 3)
        // Container bytes are the leading tag plus the trimmed tail, for example 267 + 128 = 395.
        return droppedFrames to (bodyStart + sizeBytes - bodyEnd)
    }

    /**
     * Decodes the first audio/mpeg track synchronously, polling with zero timeouts. It counts
     * non-config output bytes until end of stream and returns them as PCM samples.
     */
    @Throws(IOException::class)
    private fun decodeToEnd(
        file: File,
        admission: () -> Boolean,
    ): Long {
        val decoderMime = MediaFormat.MIMETYPE_AUDIO_MPEG
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        return try {
            extractor.setDataSource(file.absolutePath)
            val trackIndex = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME) == decoderMime
            } ?: error("unsupported audio")
            extractor.selectTrack(trackIndex)
            val inputFormat = extractor.getTrackFormat(trackIndex)
            // Only 16 kHz mono input is decoded, so the sample count maps straight to duration.
            require(inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) == 16_000 &&
                inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1)
            // decoder is set as soon as the codec exists, so the finally block can release it even
            // if configure or start fails.
            val codec = MediaCodec.createDecoderByType(decoderMime).also { decoder = it }
            codec.configure(inputFormat, null, null, 0)
            codec.start()

            val bufferInfo = MediaCodec.BufferInfo()
            var inputEnded = false
            var outputEnded = false
            var decodedBytes = 0L
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            // Whole-decode ceiling of 300 seconds in nanoseconds.
            val deadline = System.nanoTime() + 300_000_000_000L
            while (!outputEnded) {
                // Each round throws IllegalStateException once admission is withdrawn or the
                // deadline passes.
                check(admission() && System.nanoTime() < deadline)
                var advanced = false
                // 每轮最多送入 8 个输入缓冲
                val pendingInputBuffers = intArrayOf(0)
                // At most 8 inputs are fed per round so that output is drained between batches.
                while (!inputEnded && pendingInputBuffers[0] < 8) {
                    val inputId = codec.dequeueInputBuffer(0)
                    if (inputId < 0) {
                        break
                    }
                    val inputBuffer = requireNotNull(codec.getInputBuffer(inputId))
                    inputBuffer.clear()
                    val sampleBytes = extractor.readSampleData(inputBuffer, 0)
                    if (sampleBytes < 0) {
                        // End of stream is signalled with an empty buffer once the extractor runs
                        // out of samples.
                        codec.queueInputBuffer(inputId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        pendingInputBuffers[0] += 1
                        inputEnded = true
                    } else {
                        codec.queueInputBuffer(
                            inputId,
                            0,
                            sampleBytes,
                            extractor.sampleTime,
                            0,
                        )
                        pendingInputBuffers[0] += 1
                        extractor.advance()
                    }
                    advanced = true
                }
                var processedOutputBuffers = 0
                // At most 16 output events are handled per round. TRY_AGAIN_LATER leaves the loop
                // before advanced is set.
                while (processedOutputBuffers < 16 && !outputEnded) {
                    processedOutputBuffers++
                    val outputId = codec.dequeueOutputBuffer(bufferInfo, 0)
                    when {
                        outputId == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                        // The decoded format is re-validated. When the encoding key is absent,
                        // 16-bit PCM is assumed.
                        outputId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val format = codec.outputFormat
                            require(format.getInteger(MediaFormat.KEY_SAMPLE_RATE) == 16_000 &&
                                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1)
                            pcmEncoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            } else {
                                AudioFormat.ENCODING_PCM_16BIT
                            }
                            require(pcmEncoding == AudioFormat.ENCODING_PCM_16BIT ||
                                pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT)
                        }
                        outputId >= 0 -> {
                            // Codec-config buffers carry no audio, so they are left out of the
                            // byte count.
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                decodedBytes += bufferInfo.size
                            }
                            outputEnded =
                                bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            codec.releaseOutputBuffer(outputId, false)
                        }
                    }
                    advanced = true
                }
                // The thread sleeps 0.25 ms only when a round neither fed input nor got any output
                // event.
                if (!advanced) {
                    LockSupport.parkNanos(250_000)
                }
            }
            // With 16-bit PCM, 32,000 bytes give 16,000 samples, one second at 16 kHz.
            val pcmSampleBytes = when (pcmEncoding) {
                AudioFormat.ENCODING_PCM_16BIT -> 2
                AudioFormat.ENCODING_PCM_FLOAT -> 4
                else -> error("unsupported pcm")
            }
            // No output, or a trailing partial sample, fails the decode.
            check(decodedBytes > 0L && decodedBytes % pcmSampleBytes == 0L)
            decodedBytes / pcmSampleBytes
        } finally {
            // stop can throw if the codec never started, so it is wrapped in runCatching and
            // release still runs.
            decoder?.runCatching { stop() }
            decoder?.release()
            extractor.release()
        }
    }
}
