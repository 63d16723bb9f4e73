/*
 * Stand-in helper: how long an uploaded recording lasts, read from its bytes, for the backend stand-in (which stores
 * a recording's length as the server's transcription does) and the start's media player.
 */
package com.bravavio.aiows.android.stubs.backend

/** How long [audio] lasts: an MP3's frames counted, or a WAV's data at its byte rate; null for what is neither. */
fun audioMs(audio: ByteArray): Long? {
    fun u(i: Int) = audio[i].toInt() and 0xff
    fun le(i: Int) = u(i) or (u(i + 1) shl 8) or (u(i + 2) shl 16) or (u(i + 3) shl 24)
    if (audio.size > 12 && String(audio, 0, 4) == "RIFF" && String(audio, 8, 4) == "WAVE") {
        var at = 12
        var byteRate = 0
        while (at + 8 <= audio.size) {
            val chunk = String(audio, at, 4)
            if (chunk == "fmt ") byteRate = le(at + 16)
            if (chunk == "data" && byteRate > 0) return minOf(le(at + 4), audio.size - at - 8) * 1000L / byteRate
            at += 8 + le(at + 4).coerceAtLeast(0)
        }
        return null
    }
    // An ID3v2 tag first: ten bytes and its size, seven bits a byte.
    var at = if (audio.size > 10 && String(audio, 0, 3) == "ID3") 10 + (u(6) shl 21 or (u(7) shl 14) or (u(8) shl 7) or u(9)) else 0
    var samples = 0L
    var rate = 0
    while (at + 4 <= audio.size) {
        val version = u(at + 1) shr 3 and 3 // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
        val layer = 4 - (u(at + 1) shr 1 and 3) // 1, 2 or 3
        val bitrateIndex = u(at + 2) shr 4
        val rateIndex = u(at + 2) shr 2 and 3
        if (u(at) != 0xff || u(at + 1) and 0xe0 != 0xe0 || version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            if (samples == 0L) return null // no frame where the audio starts: not an MP3
            at++
            continue
        }
        val kbps = (if (version == 3) when (layer) {
            1 -> intArrayOf(32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448)
            2 -> intArrayOf(32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384)
            else -> intArrayOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        } else if (layer == 1) intArrayOf(32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256)
        else intArrayOf(8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160))[bitrateIndex - 1]
        rate = intArrayOf(44_100, 48_000, 32_000)[rateIndex] shr (if (version == 3) 0 else if (version == 2) 1 else 2)
        val perFrame = if (layer == 1) 384 else if (layer == 3 && version != 3) 576 else 1152
        val padding = u(at + 2) shr 1 and 1
        samples += perFrame
        at += if (layer == 1) (12 * kbps * 1000 / rate + padding) * 4 else perFrame / 8 * kbps * 1000 / rate + padding
    }
    return if (samples == 0L) null else samples * 1000 / rate
}
