/*
 * Formats millisecond durations as zero-padded minutes and seconds.
 */
@file:JvmName("TranscriptControllerKt")

package com.bravavio.aiows.android.trans.view.detail

import java.util.Locale
import java.util.concurrent.TimeUnit

/** 毫秒 → mm:ss，null 按 0 处理。 */
fun formatTimeMs(ms: Long?): String {
    val total = ms ?: 0L
    val minutes = TimeUnit.MILLISECONDS.toMinutes(total)
    // Minutes are not capped: 3,725,000 ms gives 62 minutes and 5 seconds, so "62:05".
    val seconds = TimeUnit.MILLISECONDS.toSeconds(total) % 60
    return String.format(Locale.US, "%02d:%02d", minutes, seconds)
}
