/*
 * Turns the card's text replies into typed frames and wraps the port requests built on them. Each
 * request helper sends a command, collects reply lines until its end condition, runs `parse` (or
 * the cellular parser) over each line and picks out the frame type it needs. `parse` rejects a
 * whole line as soon as one field fails, so callers see either a complete frame or nothing.
 * `deleteFilesIfMatchingCatalog` re-reads the catalogue before isolating anything, and
 * `getCellular` makes two requests in a row, reading the cellular settings first and then the
 * upload state.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.device.cellular.CellularBleProtocol

object ProDemoProtocol {
    enum class Mode(val wire: String) { LEGACY("legacy"), WHOLE("whole"), LIVE("live") }

    /**
     * Linear search on the wire token; an unknown token gives null, which `parse` treats as a
     * malformed frame.
     */
    fun mode(value: String) = Mode.entries.firstOrNull { it.wire == value }
    /**
     * Only the exact tokens "0" and "1" are accepted, so "true" or "01" yields null and rejects
     * the frame.
     */
    private fun bool(value: String) = when (value) {
        "0" -> false
        "1" -> true
        else -> null
    }
    // Decimal digits only, limited to the unsigned 32-bit range.
    private fun uint(value: String) = value
        .takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
        ?.toLongOrNull()
        ?.takeIf { it <= UInt.MAX_VALUE.toLong() }

    sealed interface Frame {
        /**
         * When built by `parse`, state is always in 0..2.
         */
        data class Recording(val state: Int) : Frame
        data class Error(val family: String, val code: String) : Frame
        data class Capabilities(val family: String, val values: Set<String>) : Frame

        data class Upload(
            val mode: Mode, val pending: Boolean, val target: Mode, val error: Int,
            val paused: Boolean, val active: Boolean, val maintenance: Boolean,
            val queue : Long
        ) : Frame

        data class File(
            val name: String, val confirmed: Long, val total: Long, val bytesPerSecond: Long,
            val http: Long, val error: Int, val final: Boolean, val retrySeconds: Long
        ) : Frame {
            /**
             * Example: confirmed=500, total=500, final=true, error=0 gives true; total=0 gives
             * false even though confirmed also equals 0.
             */
            val complete get() = final && error == 0 && total > 0 && confirmed == total
        }

        data class Live(
            val armed: Boolean, val busy: Boolean, val ending: Boolean, val captureReady: Boolean,
            val bytes: Long, val sent: Long, val dropped: Long, val queued : Long, val error: Int, val id: String
        ) : Frame

        data class Network(
            val state: String, val registered: Boolean, val attached: Boolean,
            val pdp: Boolean, val error: Int
        ) : Frame

        /**
         * When built by `parse`, mode is never LEGACY.
         */
        data class Endpoint(val mode: Mode, val host: String, val port: Int) : Frame
    }

    fun parse(raw: String): Frame? {
        val p = raw.trimEnd(*charArrayOf()).split(*charArrayOf())
        if (p.firstOrNull() != "") return null
        return when {
            // This branch is checked before CAPS, so a four-field line with ERR in the third field
            // becomes an Error even if the second field is CAPS.
            p.size == 4 && p[2] == "ERR" -> Frame.Error(p[1], p[3])
            // Blank items are dropped and duplicates collapse, e.g. "a,,b,a" becomes {a, b}; a
            // CAPS line whose third field is END matches no branch and yields null.
            p.size == 4 && p[1] == "CAPS" && p[2] != "END" ->
                Frame.Capabilities(p[2], p[3].split(',').filter { it.isNotBlank() }.toSet())
            p.size == 11 && p.take(3) == listOf("", "UPLOAD", "STATE") -> {
                val mode = mode(p[3]) ?: return null
                val pending = bool(p[4]) ?: return null
                val target = mode(p[5]) ?: return null
                // Error codes are signed and parsed with toIntOrNull, unlike the counters, which
                // must pass `uint`.
                val error = p[6].toIntOrNull() ?: return null
                val paused = bool(p[7]) ?: return null
                val active = bool(p[8]) ?: return null
                val maintenance = bool(p[9]) ?: return null
                val queue = uint(p[10]) ?: return null
                Frame.Upload(mode, pending, target, error, paused, active, maintenance, queue)
            }
            p.size == 11 && p.take(3) == listOf("", "UPLOAD", "FILE") -> {
                val confirmed = uint(p[4]) ?: return null
                val total = uint(p[5]) ?: return null
                // This field becomes `bytesPerSecond` in the frame.
                val bandwidth = uint(p[6]) ?: return null
                val http = uint(p[7]) ?: return null
                val error = p[8].toIntOrNull() ?: return null
                val final = bool(p[9]) ?: return null
                val retry = uint(p[10]) ?: return null
                Frame.File(p[3], confirmed, total, bandwidth, http, error, final, retry)
            }
            p.size == 13 && p.take(3) == listOf("", "UPLOAD", "LIVE") -> {
                val armed = bool(p[3]) ?: return null
                val busy = bool(p[4]) ?: return null
                val reportedEnding = bool(p[5]) ?: return null
                // A reported ending counts only while armed or busy: ending=1 with armed=0 and
                // busy=0 gives false.
                val ending = reportedEnding && (armed || busy)
                val ready = bool(p[6]) ?: return null
                val bytes = uint(p[7]) ?: return null
                val sent = uint(p[8]) ?: return null
                val dropped = uint(p[9]) ?: return null
                val queue = uint(p[10]) ?: return null
                val error = p[11].toIntOrNull() ?: return null
                // The last field is kept verbatim as the id.
                Frame.Live(armed, busy, ending, ready, bytes, sent, dropped, queue, error, p[12])
            }
            // The last field must be CACHED; the fifth field (p[4]) is never read.
            p.size == 10 && p.take(3) == listOf("", "NET", "STATE") && p.last() == "CACHED" -> {
                val registered = bool(p[5]) ?: return null
                val attached = bool(p[6]) ?: return null
                val pdp = bool(p[7]) ?: return null
                val error = p[8].toIntOrNull() ?: return null
                Frame.Network(p[3], registered, attached, pdp, error)
            }
            // Requires the seventh field to be NVRAM, and a LEGACY mode is rejected two lines
            // down.
            p.size == 7 && p.take(3) == listOf("", "UDP", "STATE") && p[6] == "NVRAM" -> {
                val target = mode(p[3])?.takeIf { it != Mode.LEGACY } ?: return null
                if (!p[4].matches(Regex(""))) return null
                // `uint` already rules out signs, and 0 or 70000 fail the 1..65535 range, so only
                // a valid port reaches toInt.
                val port = uint(p[5])?.takeIf { it in 1..65535 } ?: return null
                Frame.Endpoint(target, p[4], port.toInt())
            }
            // Values outside 0..2, such as "3", give null rather than a Recording.
            p.size == 3 && p[1] == "" ->
                p[2].toIntOrNull()?.takeIf { it in 0..2 }?.let { Frame.Recording(it) }
            else -> null
        }
    }

    /**
     * True only once no change is pending, the reported mode equals target and error is 0; for
     * example WHOLE/WHOLE with error 5 still gives false.
     */
    fun isApplied(state: Frame.Upload, target: Mode) = !state.pending && state.mode == target && state.error == 0

    fun isLoggable(frame: String) =
        listOf(
            "", "", "",
            "", "", "",
            "", "", ""
        ).any(frame::startsWith) || frame == ""

    /** The card's catalogue of recordings, read with the local-only routing's file list. */
    internal suspend fun getFiles(port: ProDemoPort): List<ProSdFile> =
        ProLocalOnlyRouting(port).files().map(::ProSdFile)

    /**
     * Takes [names] off the upload route, but only while the card's catalogue still equals [files];
     * returns false when it changed.
     */
    internal suspend fun deleteFilesIfMatchingCatalog(
        port: ProDemoPort,
        files: List<ProSdFile>,
        names: Set<String>,
    ): Boolean {
        // The catalogue is read again and compared with the caller's list; any difference means
        // nothing is isolated and false is returned.
        if (getFiles(port) != files) return false
        ProLocalOnlyRouting(port).isolate(names)
        return true
    }

    /** Throws unless the card reports no recording and no armed or busy live capture. */
    internal suspend fun requireCaptureStopped(port: ProDemoPort) {
        // singleOrNull gives null when the reply holds no Recording frame or more than one.
        val state = port.request("APP&STE") { it.startsWith("MCU&STE&") }
            .mapNotNull(::parse).filterIsInstance<Frame.Recording>().singleOrNull()
        val live = port.request("APP&UPLOAD&LIVE") { it.startsWith("MCU&UPLOAD&LIVE&") }
            .mapNotNull(::parse).filterIsInstance<Frame.Live>().singleOrNull()
        // Throws IllegalStateException with this message if recording is not 0, the live frame is
        // missing or ambiguous, or live capture is armed or busy.
        check(state?.state == 0 && live != null && !live.armed && !live.busy) { "设备仍在采音，请先结束录音" }
    }

    /** The card's cellular upload settings; [sending] is the card's upload running now. */
    data class Cellular(val version: Int, val sending: Boolean, val enabled: Boolean, val url: String?)

    internal suspend fun getCellular(port: ProDemoPort): Cellular {
        /**
         * The command bytes are decoded as ASCII because `port.request` takes a String.
         */
        val read = String(CellularBleProtocol.buildRead(), Charsets.US_ASCII)
        val frames = port.request(read) { CellularBleProtocol.parseCpr(it) is CellularBleProtocol.CprFrame.End }
            .mapNotNull(CellularBleProtocol::parseCpr)
        /**
         * single() throws unless the reply holds exactly one State frame.
         */
        val state = frames.filterIsInstance<CellularBleProtocol.CprFrame.State>().single()
        /**
         * URL pieces are assembled against the length announced in the State frame.
         */
        val url = CellularBleProtocol.assembleUrl(frames.filterIsInstance<CellularBleProtocol.CprFrame.Url>(), state.urlLength)
        /**
         * A second request, ended by the exact line MCU&UPLOAD&END; single() throws unless exactly
         * one Upload frame is parsed from it.
         */
        val upload = port.request("APP&UPLOAD&GET") { it == "MCU&UPLOAD&END" }
            .mapNotNull(::parse).filterIsInstance<Frame.Upload>().single()
        return Cellular(state.configVersion, upload.active, state.uploadEnabled, url)
    }

    /** Writes the card's WHOLE and LIVE endpoints and returns what the card reads back. */
    internal suspend fun configureUdp(port: ProDemoPort, whole: Frame.Endpoint, live: Frame.Endpoint): List<Frame.Endpoint> =
        port.udpConfigStep(whole, live)
}
