/*
 * Streams PCM chunks through an MP3 encoder into one output and optionally copies the raw PCM to a
 * second. Writes and finish are synchronized, and the first failure is stored and rethrown by
 * later calls. Finish writes the encoder tail, flushes, closes both streams and only then runs the
 * publish callback, while close without finish aborts without publishing. The factory writes into
 * a temporary file beside the target, and its PublicationGuard renames it into place only if the
 * account owner is still current and the recording was not discarded.
 */
package com.bravavio.aiows.android.common.audio

import android.system.Os
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import net.alderex.utils.PcmMp3Encoder

/** Encodes each captured frame synchronously. */
class RecordingAudioWriter @Throws(IOException::class) constructor(
    private val mp3: OutputStream,
    private val pcm: OutputStream? = null,
    /** Invoked only after flush and after the stream is closed, before [finish] returns. */
    private val publish: () -> Unit = {},
) : AutoCloseable {
    // The caller never gets a writer to close if the encoder cannot be built, so the given streams
    // are closed here.
    private val encoder = try {
        PcmMp3Encoder()
    } catch (e: Exception) {
        runCatching { mp3.close() }
        runCatching { pcm?.close() }
        throw e
    }
    private var failure: Exception? = null
    private var finished = false

    @Synchronized
    fun write(data: ByteArray, count: Int = data.size): ByteArray {
        check(!finished) { "Audio file already finished" }
        failure?.let { throw it }
        return try {
            // An encoder failure leaves both files unpublished, without a PCM-only mix.
            val frame = encoder.encode(data, count)
            pcm?.write(data, 0, count)
            mp3.write(frame)
            frame
        } catch (e: Exception) {
            failure = e
            throw e
        }
    }

    @Synchronized
    fun finish(): ByteArray {
        // A repeated finish returns an empty tail, or rethrows the stored failure.
        if (finished) {
            failure?.let { throw it }
            return ByteArray(0)
        }
        var tail = ByteArray(0)
        try {
            failure?.let { throw it }
            tail = encoder.finish()
            mp3.write(tail)
            mp3.flush()
            pcm?.flush()
        } catch (e: Exception) {
            failure = e
        } finally {
            // Release runs on success and failure alike, and finished is set afterwards so a later
            // close does nothing.
            release()
            finished = true
        }
        // Errors recorded while closing or publishing in release surface here.
        failure?.let { throw it }
        return tail
    }

    private fun release() {
        encoder.close()
        listOfNotNull(mp3, pcm).forEach { output ->
            try {
                output.close()
            } catch (e: Exception) {
                // Only the first error is kept; the remaining stream is still closed.
                if (failure == null) failure = e
            }
        }
        // Publish only when every stream closed cleanly.
        if (failure == null) {
            try {
                publish()
            } catch (e: Exception) {
                failure = e
            }
        }
    }

    @Synchronized
    override fun close() {
        if (finished) return
        // A later finish then rethrows this instead of returning an empty tail, and publish never
        // runs on this path.
        if (failure == null) failure = IOException("Audio writer aborted before finish")
        encoder.close()
        listOfNotNull(mp3, pcm).forEach { output -> runCatching { output.close() } }
        finished = true
    }

    companion object {
        /** Keeps the real target invisible until finish() has flushed and closed the MP3. */
        @Throws(IOException::class)
        fun forFile(
            target: File,
            pcmTarget: File?,
            gate: AccountEpochGate,
            owner: AccountEpochToken,
            publication: PublicationGuard = PublicationGuard(),
        ): RecordingAudioWriter {
            check(gate.isTokenValid(owner)) { "Recording owner unavailable" }
            check(!target.exists()) { "Recording target already exists" }
            // The temporary file shares the target's directory, which must exist, so the rename
            // stays in that directory.
            val temporary = File.createTempFile(target.name + ".recording-", ".tmp", checkNotNull(target.parentFile))
            val stream = FileOutputStream(temporary)
            try {
                // Attach deletes the temporary file and throws if the guard was already discarded;
                // the catch then closes its stream.
                publication.attach(temporary)
                return RecordingAudioWriter(
                    stream,
                    pcmTarget?.let(::FileOutputStream),
                ) {
                    publication.publish(gate, owner, target, temporary)
                }
            } catch (e: Exception) {
                // Close the temporary stream if setup fails.
                runCatching { stream.close() }
                throw e
            }
        }
    }

    /** A logical recording's one race-safe permission to expose its file. */
    class PublicationGuard {
        private val lock = Any()
        /**
         * Remembered so discard can delete a file that attach has registered.
         */
        private var temporary: File? = null
        private var discarded = false

        /** Registers after creating the file, so discard cannot miss this phase. */
        @Throws(IOException::class)
        internal fun attach(file: File) {
            // Setting the file and reading the flag under the lock discard uses means one side
            // always deletes the file.
            val discarded = synchronized(lock) {
                temporary = file
                this.discarded
            }
            if (discarded) { file.delete(); throw IOException("Recording discarded") }
        }

        fun discard() {
            // After a successful rename this path no longer names the file, so discard no longer
            // removes the published recording.
            synchronized(lock) { discarded = true; temporary }?.delete()
        }

        internal fun publish(
            gate: AccountEpochGate,
            owner: AccountEpochToken,
            target: File,
            file: File,
        ) = synchronized(lock) {
            if (discarded) throw IOException("Recording discarded")
            // The rename happens only inside the gate's commit for this owner, and under the guard
            // lock so discard cannot interleave.
            if (!gate.commitIfCurrent(owner) { Os.rename(file.path, target.path) }) {
                throw IOException("Recording owner changed before publication")
            }
        }
    }
}
