/*
 * Turns raw recorder file names into readable titles: a name like "<date> 13-45-09_N01.mp3" is
 * shown as "<date> 13:45:09", and other titles pass through unchanged.
 */
package com.bravavio.aiows.android.common.utils

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

object DeviceRecordingTitlePolicy {
    private val deviceName = Regex(
        pattern = """([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}-[0-9]{2}-[0-9]{2})(?:_(?:[0-9]{3}|[NV](?:[0-9]{2})?))?(?:\.mp3)?""",
        option = RegexOption.IGNORE_CASE,
    )
    /**
     * STRICT resolving with the uuuu pattern rejects impossible values such as month 13 or hour
     * 25, so such names are left as they are.
     */
    private val timestamp = DateTimeFormatter
        .ofPattern("uuuu-MM-dd HH-mm-ss", Locale.ROOT)
        .withResolverStyle(ResolverStyle.STRICT)

    fun displayTitle(title: String): String = recordingTime(title) ?: title

    /**
     * Drops a digest that is itself a recorder file name; null stays null.
     */
    fun displayDigest(digest: String?): String? = digest?.takeUnless { recordingTime(it) != null }

    private fun recordingTime(value: String): String? {
        val match = deviceName.matchEntire(value.trim()) ?: return null
        val source = match.groupValues[1]
        // The parse only validates; the output is rebuilt from the matched text by turning the
        // time's dashes into colons.
        runCatching { LocalDateTime.parse(source, timestamp) }.getOrNull() ?: return null
        val date = source.take(10)
        val time = source.substring(11).replace('-', ':')
        return "$date $time"
    }
}
