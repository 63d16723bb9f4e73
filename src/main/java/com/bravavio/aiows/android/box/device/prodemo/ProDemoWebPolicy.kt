package com.bravavio.aiows.android.box.device.prodemo

import java.net.URI

/** Shared browser URL and navigation rules for ProDemo pages. */
object ProDemoWebPolicy {
    private const val MONITOR_PATH = "/hera/cat1/monitor/"

    /** Returns the monitor URL for the configured HTTPS prefix, or null if the prefix is not acceptable. */
    fun monitorUrl(baseUrl: String): String? = runCatching {
        val base = URI(baseUrl)
        require(
            base.scheme == "https" &&
                base.host != null &&
                base.userInfo == null,
        )
        // Rebuilt from scheme, host and port only, so any path, query or fragment in the base is
        // dropped.
        URI(
            "https",
            null,
            base.host,
            base.port,
            MONITOR_PATH,
            null,
            null,
        ).toASCIIString()
    }.getOrNull()

    /** Allows only the monitor pages and hex-named file resources on the monitor's HTTPS host and port. */
    fun allowed(value: String, baseUrl: String): Boolean = runCatching {
        // An unacceptable base URL rejects every target, so no page is allowed without a valid
        // monitor origin.
        val monitor = URI(monitorUrl(baseUrl) ?: return@runCatching false)
        val target = URI(value)
        val path = target.path.orEmpty()
        val sameOrigin = target.scheme == "https" &&
            target.host == monitor.host &&
            target.effectivePort() == monitor.effectivePort() &&
            target.userInfo == null
        // Dot segments, percent escapes and backslashes are refused so a path matching the prefix
        // cannot resolve elsewhere.
        val safePath = (
            path.startsWith(MONITOR_PATH) ||
                Regex("""/hera/cat1/v1/files/[a-f0-9]{32}""").matches(path)
            ) &&
            path.split('/').none { it == "." || it == ".." } &&
            !path.contains('%') &&
            !path.contains('\\')
        sameOrigin && safePath
    }.getOrDefault(false)

    private fun URI.effectivePort(): Int = if (port == -1) 443 else port
}
