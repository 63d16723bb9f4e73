/*
 * Encodes 16-bit mono PCM into MP3 one block at a time through a native encoder handle. The
 * constructor opens the handle, and each encode call returns only the MP3 bytes produced for that
 * block. finish flushes any remaining frames and then releases the handle, while close releases it
 * without flushing. A zero handle marks the finished state, and every public method is
 * synchronized so that one handle is never used by two threads at once.
 */
package net.alderex.utils;

import java.io.IOException;
import java.util.Arrays;

/** Incremental PCM16 mono MP3 encoder backed by the native mp3lame library. */
public final class PcmMp3Encoder implements AutoCloseable {
    public static final int SAMPLE_RATE_HZ = 16_000;

    /**
     * Equals the headroom added in encode, so one flush fits in the same margin.
     */
    private static final int FLUSH_BUFFER_BYTES = 7_200;

    static {
        System.loadLibrary("mp3lame");
    }

    /**
     * Zero once finished or closed; encode and finish check it before calling native code.
     */
    private long handle;

    public PcmMp3Encoder() throws IOException {
        handle = createNative();
        if (handle == 0) {
            throw new IOException("MP3 encoder initialization failed");
        }
    }

    public synchronized byte[] encode(byte[] pcm, int length) throws IOException {
        // Each sample is two bytes, so an odd length is rejected.
        if (pcm == null || length < 0 || length > pcm.length || (length & 1) != 0) {
            throw new IllegalArgumentException("Expected valid mono PCM16 bytes");
        }
        if (handle == 0) {
            throw new IOException("MP3 encoder already finished");
        }
        if (length == 0) {
            return new byte[0];
        }
        // Output buffer: 1.25 bytes per sample, rounded up, plus 7200 bytes of headroom.
        long estimated = ((long) (length / 2) * 5L + 3L) / 4L + 7_200L;
        // For 1000 bytes: 500 samples, (2500 + 3) / 4 = 625, plus 7200 gives 7825; long arithmetic
        // lets huge lengths reach this check without overflowing.
        if (estimated > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("PCM block too large");
        }
        byte[] output = new byte[(int) estimated];
        return writtenBytes(output, encodeNative(handle, pcm, length, output));
    }

    public synchronized byte[] finish() throws IOException {
        if (handle == 0) {
            throw new IOException("MP3 encoder already finished");
        }
        // The finally block releases the handle even if flushing fails, so later calls throw.
        try {
            byte[] output = new byte[FLUSH_BUFFER_BYTES];
            return writtenBytes(output, flushNative(handle, output));
        } finally {
            close();
        }
    }

    private static byte[] writtenBytes(byte[] buffer, int written)
            throws IOException {
        // Negative counts are native error codes; the copy trims the buffer to the bytes written.
        if (written < 0 || written > buffer.length) {
            throw new IOException("MP3 encoder failed: " + written);
        }
        return Arrays.copyOf(buffer, written);
    }

    @Override
    public synchronized void close() {
        // Zeroing the handle makes a second close do nothing.
        if (handle != 0) {
            closeNative(handle);
            handle = 0;
        }
    }

    private static native long createNative();

    private static native int encodeNative(long handle, byte[] input,
                                           int length, byte[] output);

    private static native int flushNative(long handle, byte[] output);

    private static native void closeNative(long handle);
}
