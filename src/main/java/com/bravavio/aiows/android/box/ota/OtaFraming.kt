package com.bravavio.aiows.android.box.ota

import java.util.Locale

/**
 * Frame geometry and length-field zero-padding for the OTA transfer.
 *  - [FRAME_SIZE]=244; frame count=ceil(size/244); final frame `size % 244` (0 ⇒ 244).
 */
object OtaFraming {

    const val FRAME_SIZE: Int = 244

    /** Number of [FRAME_SIZE]-byte frames needed for [fileSize] bytes. */
    fun frameCount(fileSize: Int): Int {
        require(fileSize >= 0) { fileSize }
        return (fileSize + FRAME_SIZE - 1) / FRAME_SIZE
    }

    /** Size of the last frame: `size % 244`, or [FRAME_SIZE] when `size % 244 == 0`. */
    fun lastFrameSize(fileSize: Int): Int {
        require(fileSize >= 0) { fileSize }
        if (fileSize == 0) return 0
        val mod = fileSize % FRAME_SIZE
        return if (mod == 0) FRAME_SIZE else mod
    }

    /** Byte range for [index] (0-based); clamps the last frame. */
    fun frameRange(fileSize: Int, index: Int): IntRange {
        val count = frameCount(fileSize)
        require(index in 0 until count) { "$index / $count" }
        val start = index * FRAME_SIZE
        val end = minOf(start + FRAME_SIZE, fileSize)
        return start until end
    }

    /** Zero-pads [fileSize] to [width] characters. */
    fun len(fileSize: Int, width: Int): String =
        String.format(Locale.ROOT, "%0" + width + "", fileSize)

    /** True if [fileSize] is negative or does not fit a [width]-wide base-10 field (>= 10^[width]). */
    fun lenOutOfRange(fileSize: Int, width: Int): Boolean = fileSize !in 0..maxSizeFor(width)

    /** Largest value a [width]-wide base-10 field holds: 10^width - 1 (999 for 3, 9999999 for 7). */
    fun maxSizeFor(width: Int): Long {
        require(width in 1..18) { width }
        var pow = 1L
        repeat(width) { pow *= 10L }
        return pow - 1L
    }

    /** Share of sent frames in percent, clamped to `0..100`; 100 when there are no frames. */
    fun progressPercent(sentFrames: Int, totalFrames: Int): Int {
        if (totalFrames <= 0) return 100
        return (sentFrames * 100 / totalFrames).coerceIn(0, 100)
    }
}
