// Stand-in for the native Opus encoder library of vip.inode.demo.opusaudiodemo (a JNI wrapper
// around libopus that no registry serves). It keeps that library's handle-based API and hands the
// encoding on to Concentus, a pure-Java Opus codec (io.github.jaredmdobson:concentus).
package vip.inode.demo.opusaudiodemo.utils

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class OpusUtils {

    /**
     * Creates an encoder for 16-bit PCM at [sampleRateInHz] with [channels] channels and the given
     * [complexity] (0..10). Returns its handle, or 0 when the parameters are refused.
     */
    fun createEncoder(sampleRateInHz: Int, channels: Int, complexity: Int): Long = try {
        val encoder = OpusEncoder(sampleRateInHz, channels, OpusApplication.OPUS_APPLICATION_VOIP)
        encoder.complexity = complexity.coerceIn(0, 10)
        val handle = nextHandle.incrementAndGet()
        encoders[handle] = Entry(encoder, channels)
        handle
    } catch (e: Exception) {
        0L
    }

    /**
     * Encodes one frame: all of [pcm] from [offset] (a whole number of samples per channel, e.g.
     * 320 samples = 20 ms at 16 kHz mono) into [out]. Returns the packet length, or a negative value
     * on failure.
     */
    fun encode(handle: Long, pcm: ShortArray, offset: Int, out: ByteArray): Int {
        val entry = encoders[handle] ?: return -1
        val frameSize = (pcm.size - offset) / entry.channels
        return try {
            entry.encoder.encode(pcm, offset, frameSize, out, 0, out.size)
        } catch (e: Exception) {
            -1
        }
    }

    fun destroyEncoder(handle: Long) {
        encoders.remove(handle)
    }

    private class Entry(val encoder: OpusEncoder, val channels: Int)

    private companion object {
        val nextHandle = AtomicLong()
        val encoders = ConcurrentHashMap<Long, Entry>()
    }
}
