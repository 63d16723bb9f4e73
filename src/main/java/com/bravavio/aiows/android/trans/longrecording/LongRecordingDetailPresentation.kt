/*
 * Turns long-recording metadata into display strings: a source label with an optional mode suffix,
 * a H:MM:SS duration, and a formatted date with a fallback text.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.DateFormatter

object LongRecordingDetailPresentation {
  fun source(context: Context, source: Int?, mode: String?): String {
    val label = context.getString(
      when (source) {
        3 -> R.string.device_product_mr20
        1 -> R.string.filter_source_card
        2 -> R.string.long_recording_phone_source
        else -> R.string.filter_source_unknown
      }
    )
    val modeLabel = when (mode) {
      "smart" -> R.string.recording_mode_auto
      "manual" -> R.string.recording_mode_manual
      else -> null
    }
    // An unknown or null mode leaves the source label on its own; otherwise the two are joined
    // with " · ".
    return modeLabel?.let { "$label · ${context.getString(it)}" } ?: label
  }

  /**
   * Hours are not capped at 24; for example 3725 seconds gives 1, 2 and 5, printed as "1:02:05".
   */
  fun duration(seconds: Long): String {
    val hours = seconds / 3600
    val minutes = seconds / 60 % 60
    val remainder = seconds % 60
    return String.format("%d:%02d:%02d", hours, minutes, remainder)
  }

  /**
   * Falls back to the unknown-time text when the formatter returns null.
   */
  fun date(context: Context, time: Long?): String =
    DateFormatter.formatEpochToCustom(context, time) ?: context.getString(R.string.long_recording_unknown_time)
}
