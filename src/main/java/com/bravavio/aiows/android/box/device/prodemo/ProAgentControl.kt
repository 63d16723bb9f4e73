/*
 * Talks to a device over ProDemoPort with text command frames: each call sends an APP& request and
 * keeps only the MCU reply frames that match an expected prefix. Reads such as firmware, MAC,
 * status and mode go through single, which demands exactly one matching reply. configure changes
 * the agent address with four edit steps that must run in order. If a step fails it cancels the
 * edit on the device, and on success it re-reads the profile to confirm the change. The companion
 * parsers reject malformed frames by returning null or throwing, and server-profile work is handed
 * to a new ProServerProfilesControl on the same port.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class ProAgentControl(private val port: ProDemoPort) {
    /**
     * Decoded status frame; progress and total only ever hold values in the unsigned 32-bit range,
     * as enforced by parseUint.
     */
    data class Status(
        val phase: String,
        val busy: Boolean,
        val progress: Long,
        val total: Long,
        val error: Int,
        val quarantined: Boolean
    )

    suspend fun firmware(): String = single("APP&FW", "")

    suspend fun mac(): String = single("APP&MAC", "")

    /**
     * The raw frame is returned only after parseStatus accepts it, so callers can re-parse it
     * without a null case.
     */
    suspend fun status(): String {
        val value = single("APP&AGENT&STATUS", "MCU&AGENT&STATUS&")
        check(parseStatus(value) != null)
        return value
    }

    suspend fun mode(value: String = "GET"): String {
        check(value in setOf("GET", "AGENT", "NORMAL", "AUTO"))
        val response = single("APP&AGENT&MODE&$value", "MCU&AGENT&MODE&")
        check(parseMode(response) != null)
        return response
    }

    suspend fun profile(): List<String> {
        val lines = port.request("APP&SERVER&GET&agent") {
            it == "MCU&SERVER&END&agent"
        }
        // Called only for its checks, so a malformed reply throws here instead of being returned.
        parseProfile(lines)
        return lines
    }

    suspend fun configure(host: String, udpPort: Int): List<String> {
        check(Regex("").matches(host) && udpPort in 1 until 65536)
        val initial = profile()
        val current = parseProfile(initial)
        // The host is compared case-insensitively because parseProfile lowercases it. For example,
        // a stored example.com:5000 and a requested Example.com:5000 return the initial frames
        // with no edit sent.
        if (current.first.equals(host, ignoreCase = true) && current.second == udpPort) return initial
        // An unparseable status gives null, and `!= false` treats null as busy, so the edit is
        // refused.
        if (status().let { parseStatus(it)?.busy != false }) throw IllegalStateException("设备正在语音问答，未更改地址")
        check(single("", "").isEmpty()) { "设备正在录音，未更改地址" }
        try {
            // The order is edit, URL, UDP address, then commit; each step must get its exact
            // reply, or check throws into the catch below.
            exact("APP&SERVER&EDIT&agent", "MCU&SERVER&EDIT&OK")
            exact("APP&SERVER&URL&0&-", "MCU&SERVER&URL&NEXT&1")
            exact("APP&SERVER&UDP&$host&$udpPort", "MCU&SERVER&UDP&OK")
            exact("APP&SERVER&COMMIT", "MCU&SERVER&COMMIT&SAVED")
        } catch (e: Exception) {
            // Abandon the pending edit on the device, even if this coroutine is being cancelled.
            withContext(NonCancellable) {
                // The cancel is limited to 1.5 s and its failure is ignored, so the caller still
                // receives the original exception.
                runCatching { withTimeout(1_500) { exact("APP&SERVER&CANCEL", "MCU&SERVER&CANCEL&OK") } }
            }
            throw e
        }
        val readback = profile()
        // The readback is compared with the lowercased host because parseProfile lowercases the
        // stored value.
        check(parseProfile(readback) == host.lowercase() to udpPort) { "Agent地址读回不一致" }
        return readback
    }

    suspend fun changeModeWhenIdle(value: String): Pair<String, String> {
        check(value in setOf("NORMAL", "AGENT", "AUTO"))
        check(status().let { parseStatus(it)?.busy == false }) { "设备正在语音问答，请稍后切换" }
        check(single("", "").isEmpty()) { "" }
        mode(value)
        // The mode is read again after setting it, so the result reflects the device rather than
        // the request.
        val (effective, source) = requireNotNull(parseMode(mode()))
        // For AUTO only the source must become PHYSICAL; for other values the effective mode must
        // equal the requested one.
        check(effective != "UNKNOWN" && if (value == "AUTO") source == "PHYSICAL" else effective == value)
        return effective to source
    }

    suspend fun configureServices(profiles: List<ProServerProfilesControl.Profile>) = ProServerProfilesControl(port).apply(profiles)

    suspend fun ordinaryDefaults(): ProOrdinarySetup = ProServerProfilesControl(port).ordinaryDefaults()

    suspend fun confirmIdle() = ProServerProfilesControl(port).confirmIdle()

    private suspend fun single(command: String, prefix: String): String =
        port.request(command) { it.startsWith(prefix) }.filter { it.startsWith(prefix) }.single()

    /**
     * A prefix match is not enough: the lone matching frame must equal expected in full.
     */
    private suspend fun exact(command: String, expected: String) = check(single(command, expected) == expected)

    companion object {
        fun parseStatus(raw: String): Status? {
            val parts = raw.split(*charArrayOf())
            if (!(parts.size == 9 && parts.take(3) == listOf("", "AGENT", "STATUS") && parts[3].matches(Regex("")))) return null
            return Status(
                phase = parts[3],
                busy = parseBit(parts[4]) ?: return null,
                progress = parseUint(parts[5]) ?: return null,
                total = parseUint(parts[6]) ?: return null,
                error = parts[7].toIntOrNull() ?: return null,
                quarantined = parseBit(parts[8]) ?: return null
            )
        }

        private fun parseBit(value: String) = if (value == "0") false else if (value == "1") true else null

        // Only digits are accepted, so signs are rejected; 4294967296 parses as a Long but is
        // above 0xFFFF_FFFF, so the result is null.
        private fun parseUint(value: String) = value.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
            ?.toLongOrNull()?.takeIf { it in 0..0xFFFF_FFFFL }

        fun parseMode(raw: String): Pair<String, String>? {
            val parts = raw.split(*charArrayOf())
            return if (parts.size != 5 || parts.take(3) != listOf("", "AGENT", "MODE") || parts[3] !in setOf("AGENT", "NORMAL", "UNKNOWN") || parts[4] !in setOf("OVERRIDE", "PHYSICAL")) null else parts[3] to parts[4]
        }

        fun parseProfile(frames: List<String>): Pair<String, Int> {
            // Exactly one BEGIN frame is required; single throws if there are none or several.
            val begin = frames.filter { it.startsWith("MCU&SERVER&BEGIN&agent&") }.single().split(*charArrayOf())
            check(begin.size == 8 && begin[4] in setOf("STORED", "DEFAULT"))
            check(frames.count { it == "MCU&SERVER&END&agent" } == 1)
            val host = begin[6].lowercase()
            // A non-numeric port throws NumberFormatException here rather than producing null.
            val port = begin[7].toInt()
            check(host.matches(Regex("")) && port in 1 until 65536)
            return host to port
        }
    }
}
