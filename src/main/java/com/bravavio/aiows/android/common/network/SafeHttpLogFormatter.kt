/*
 * Turns OkHttp logging lines into short HTTP diagnostics. format picks a path by the first token:
 * request lines go to formatRequest and response lines go to formatResponse. Both read fields by
 * position and pass the first http(s) token through safeEndpoint. If any field fails its check,
 * the whole line gives null rather than a partial result, so callers should treat null as "drop
 * this line".
 */
package com.bravavio.aiows.android.common.network

import java.net.URI
import java.util.Locale

/**
 * Reduces an OkHttp log line to a short HTTP diagnostic. Only the method, the
 * status code, the elapsed time and an allowlisted host/path shape are kept;
 * query strings, headers and bodies never appear in the output.
 */
internal object SafeHttpLogFormatter {
    fun format(message: String): String? {
        // This prefix also begins with "<--", so without this early return the line would be sent
        // to formatResponse; instead it becomes a fixed string that carries no error text.
        if (message.startsWith("<-- HTTP FAILED:")) {
            return "HTTP response result=io_failure"
        }
        val parts = message.split(*charArrayOf())
        return when (parts.firstOrNull()) {
            "-->" -> formatRequest(parts)
            "<--" -> formatResponse(message, parts)
            else -> null
        }
    }

    private fun formatRequest(parts: List<String>): String? {
        // The method must be the second token and must match requestMethodPattern; otherwise the
        // request line is dropped.
        val method = parts.getOrNull(1)?.takeIf(requestMethodPattern::matches) ?: return null
        // The URL is found by scanning every token rather than a fixed position, so extra tokens
        // before it do not matter.
        val rawUrl = parts.firstOrNull { isHttpUrl(it) }
            ?: return null
        val endpoint = safeEndpoint(rawUrl) ?: return null
        return "HTTP request method=$method endpoint=$endpoint"
    }

    private fun formatResponse(message: String, parts: List<String>): String? {
        val code = parts.getOrNull(1)
            ?.takeIf(statusCodePattern::matches)
            ?.toInt()
            ?: return null
        val rawUrl = parts.firstOrNull { isHttpUrl(it) }
            ?: return null
        val endpoint = safeEndpoint(rawUrl) ?: return null
        // Elapsed time is required; a response line without a parseable number gives null.
        val elapsedMs = elapsedPattern.find(message)
            ?.groupValues
            ?.get(1)
            ?.toLongOrNull()
            ?: return null
        // Integer division gives the class, e.g. code 404 gives 404 / 100 = 4, so "4xx".
        return "HTTP response code=$code class=${code / 100}xx endpoint=$endpoint elapsedMs=$elapsedMs"
    }

    private fun isHttpUrl(value: String): Boolean =
        value.startsWith("https://") || value.startsWith("http://")

    // Host plus at most two path segments; segments outside the allowlist are masked as "_".
    private fun safeEndpoint(rawUrl: String): String? {
        return try {
            val uri = URI(rawUrl)
            if (uri.scheme != "https" && uri.scheme != "http") {
                return null
            }
            // Locale.ROOT keeps lowercasing independent of the device locale, so the host check
            // behaves the same everywhere.
            val host =
                uri.host
                    ?.lowercase(Locale.ROOT)
                    ?.takeIf(safeHostPattern::matches)
                    ?: return null
            // rawPath keeps percent-encoding, so encoded segments are tested as they are. Blank
            // pieces are dropped and at most two are kept, so a three-segment path loses its last
            // segment.
            val segments =
                uri.rawPath
                    .orEmpty()
                    .split(*charArrayOf())
                    .filter { it.isNotBlank() }
                    .take(2)
                    .map { segment ->
                        if (safePathSegmentPattern.matches(segment)) segment else "_"
                    }
            (listOf(host) + segments).joinToString("/")
        } catch (_: Exception) {
            // Parse errors from URI become null, so a malformed URL never throws out of logging.
            null
        }
    }

    private val requestMethodPattern = Regex("")
    private val statusCodePattern = Regex("")
    private val elapsedPattern = Regex("")
    private val safeHostPattern = Regex("")
    private val safePathSegmentPattern = Regex("")
}
