/*
 * Writes one Android log line per OTA event, prefixed [OTA] and made of space-separated key=value
 * tokens: the event name, device model and SDK level, then the caller's non-null fields. The
 * optional diagnosticTap receives the same text just before it is logged.
 */
package com.bravavio.aiows.android.box.ota

import android.os.Build
import android.util.Log

object OtaTelemetry {
    private const val TAG = "OtaTelemetry"
    private val WS = Regex("\\s+")

    @Volatile
    internal var diagnosticTap: ((String) -> Unit)? = null

    fun event(event: String, vararg fields: Pair<String, Any?>) {
        val safe = buildString {
            append("[OTA]")
            appendField(this, "event", event)
            appendField(this, "model", Build.MODEL)
            appendField(this, "sdk", Build.VERSION.SDK_INT)
            for ((key, value) in fields) {
                if (value == null) continue
                appendField(this, key, value)
            }
        }
        // The tap call and Log.i share one try block, so a throwing tap also skips the log line,
        // and no exception reaches the caller.
        try {
            diagnosticTap?.invoke(safe)
            Log.i(TAG, safe)
        } catch (_: Throwable) {
            // Logging failures are ignored.
        }
    }

    // Appends " key=value" with whitespace in the value collapsed to underscores.
    private fun appendField(sb: StringBuilder, key: String, value: Any?) {
        sb.append(' ').append(key).append('=')
        sb.append(value.toString().replace(WS, "_"))
    }
}
