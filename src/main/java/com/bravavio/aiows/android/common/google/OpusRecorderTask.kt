/*
 * Captures 16-bit PCM from a RecorderPcmInput on whatever thread runs this task, sends each chunk
 * to a RecordingAudioWriter (an mp3 file under rootPath plus a raw PCM file), and also regroups it
 * into 640-byte frames that are Opus-encoded into the Opus file. stop() may be called from another
 * thread; it and run share the lifecycle lock, so start, stop and release never interleave. The
 * listener gets chunks returned by the writer while recording, then onRecorderClosed after
 * cleanup, then either onRecorderComplete or onRecorderError.
 */
package com.bravavio.aiows.android.common.google

import com.bravavio.aiows.android.common.audio.RecordingAudioWriter
import vip.inode.demo.opusaudiodemo.utils.OpusUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal class OpusRecorderTask(
    private val opusAudioOpusPath: String,
    private val opusAudioPcmPath: String,
    private val recorderResult: IRecorderResult?,
    private val rootPath: String,
    private val audioRecord: RecorderPcmInput = MicrophonePcmInput(),
) : Runnable {

    /**
     * Stays true until run's cleanup finishes; volatile so other threads see the change.
     */
    @Volatile
    var isRecorder: Boolean = true
        private set

    @Volatile
    private var stopRequested = false
    /**
     * Read and written only under the lifecycle lock, which is why it needs no volatile.
     */
    private var captureStarted = false
    private val lifecycle = Any()

    /**
     * If this runs before capture starts, run sees the flag and fails without starting; during
     * capture, a negative read after the flag is set ends the loop instead of failing it.
     */
    fun stop() {
        synchronized(lifecycle) {
            stopRequested = true
            if (captureStarted) {
                runCatching { audioRecord.stop() }
            }
        }
    }

    /**
     * Read once after recording; when true, the base64 completion is skipped and the listener only
     * gets intermediate chunks.
     */
    var isRecorderRealTime = false

    override fun run() {
        val opusUtils = OpusUtils()
        var opusEncoder = 0L
        var recordingAudioWriter: RecordingAudioWriter? = null
        var completedResult: Pair<String, String>? = null
        var failed = false
        try {
            synchronized(lifecycle) {
                // Stopping before start is reported through onRecorderError, because the catch
                // below turns this into a failure.
                if (stopRequested) throw IOException("No PCM captured before stop")
                audioRecord.start()
                captureStarted = true
            }
            val opusAudioOpusFile = File(opusAudioOpusPath)
            // check throws IllegalStateException when the directory cannot be made, which also
            // ends up as a failure.
            check(opusAudioOpusFile.parentFile.let { parent -> parent != null && (parent.isDirectory || parent.mkdirs()) })

            val recorderNativeAudioFile = File(rootPath, "result/ddd.mp3")
            check(recorderNativeAudioFile.parentFile.let { parent -> parent != null && (parent.isDirectory || parent.mkdirs()) })
            // The writer takes over this stream; it is only closed here if the writer cannot be created.
            val recorderNativeAudio = FileOutputStream(recorderNativeAudioFile)
            recordingAudioWriter = try {
                RecordingAudioWriter(
                    mp3 = recorderNativeAudio,
                    pcm = FileOutputStream(opusAudioPcmPath).buffered(),
                )
            } catch (e: Exception) {
                recorderNativeAudio.close()
                throw e
            }

            // 16000 Hz mono means one 640-byte frame holds 320 samples, which is 20 ms.
            opusEncoder = opusUtils.createEncoder(16000, 1, 3)
            if (opusEncoder == 0L) throw IllegalStateException("Opus initialization failed")
            FileOutputStream(opusAudioOpusFile).buffered().use { opusAudio ->
                val pcmBuffer = ByteArray(640)
                var pcmOffset = 0
                val opusInputPcmData = ByteArray(640)
                var totalPcmBytes = 0L
                while (!stopRequested) {
                    val recorderSize = audioRecord.read(pcmBuffer)
                    if (recorderSize < 0 && stopRequested) {
                        break
                    }
                    // Samples are two bytes each, so an odd count means a sample was split.
                    if (recorderSize < 0 || recorderSize > pcmBuffer.size || recorderSize % 2 != 0) {
                        throw IOException("PCM read failed")
                    }
                    if (recorderSize == 0) {
                        continue
                    }
                    totalPcmBytes += recorderSize.toLong()
                    val activeStateAudio = recordingAudioWriter!!.write(pcmBuffer, recorderSize)
                    if(activeStateAudio.isNotEmpty()) recorderResult?.onRecorderResult(
                        activeStateAudio,
                        null,
                    )
                    // Example: with pcmOffset 400 and a 640-byte read, 240 bytes complete a frame
                    // and it is encoded, then 400 bytes start the next frame and carry over to the
                    // next read.
                    var pcmInputOffset = 0
                    while (pcmInputOffset < recorderSize) {
                        val copyBytes = minOf(
                            opusInputPcmData.size - pcmOffset,
                            recorderSize - pcmInputOffset,
                        )
                        pcmBuffer.copyInto(
                            destination = opusInputPcmData,
                            destinationOffset = pcmOffset,
                            startIndex = pcmInputOffset,
                            endIndex = pcmInputOffset + copyBytes,
                        )
                        pcmOffset += copyBytes
                        pcmInputOffset += copyBytes
                        if (pcmOffset == opusInputPcmData.size) {
                            writeOpusFrame(
                                opusUtils = opusUtils,
                                opusEncoder = opusEncoder,
                                pcmData = opusInputPcmData,
                                opusAudio = opusAudio,
                            )
                            pcmOffset = 0
                        }
                    }
                }
                // A run that captured nothing is a failure even after a normal stop.
                if (totalPcmBytes == 0L) throw IOException("No PCM captured")
                // Example: pcmOffset 200 zeroes bytes 200 to 639, so the last frame is padded with
                // silence to full length.
                if (pcmOffset > 0) {
                    opusInputPcmData.fill(element = 0.toByte(), fromIndex = pcmOffset)
                    writeOpusFrame(
                        opusUtils = opusUtils,
                        opusEncoder = opusEncoder,
                        pcmData = opusInputPcmData,
                        opusAudio = opusAudio,
                    )
                    pcmOffset = 0
                }
                val completedAudio = recordingAudioWriter!!.finish()
                if(completedAudio.isNotEmpty()) recorderResult?.onRecorderResult(
                    completedAudio,
                    null,
                )
            }

            // Runs after the Opus stream is closed and loads the whole mp3 file into memory.
            completedResult = if (!isRecorderRealTime) {
                recorderNativeAudioFile.path to ByteUtil.audioBytesToBase64String(recorderNativeAudioFile.readBytes())
            } else null
        } catch (e: Exception) {
            // completedResult is assigned as the try's last step, so any failure leaves it null
            // and at most one of complete or error is sent.
            failed = true
        } finally {
            recordingAudioWriter?.close()
            if (opusEncoder != 0L) opusUtils.destroyEncoder(opusEncoder)
            // Under the lock, a concurrent stop() cannot reach the input after release; clearing
            // captureStarted keeps later stop() calls from touching it.
            synchronized(lifecycle) {
                if (captureStarted) runCatching { audioRecord.stop() }
                runCatching { audioRecord.release() }
                captureStarted = false
                isRecorder = false
            }
            // Sent outside the lock and before the completion or error callback.
            recorderResult?.onRecorderClosed()
        }
        completedResult?.let { (path, base64) ->
            recorderResult?.onRecorderComplete(path, base64)
        }
        if (failed) recorderResult?.onRecorderError()
    }

    private fun writeOpusFrame(
        opusUtils: OpusUtils,
        opusEncoder: Long,
        pcmData: ByteArray,
        opusAudio: BufferedOutputStream,
    ) {
        // Any encoded size outside 1 to 80 bytes is treated as an error, so each frame writes at
        // most 80 bytes.
        val opusData = ByteArray(80)
        val opusEncodeSize = opusUtils.encode(
            opusEncoder,
            ByteUtil.byteArrayToShortArray(pcmData),
            0,
            opusData,
        )
        if (opusEncodeSize <= 0 || opusEncodeSize > opusData.size) {
            throw IOException("Opus encoding failed")
        }
        opusAudio.write(opusData, 0, opusEncodeSize)
    }
}
