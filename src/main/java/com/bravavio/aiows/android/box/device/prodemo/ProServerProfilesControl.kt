/*
 * Reads and writes a device's server profiles over a text request/reply port whose commands and
 * replies are '&'-separated fields. A write opens an edit, sends the URL in 32-character chunks
 * whose running length the device acknowledges, sets the UDP endpoint and commits. If any step
 * fails, a bounded cancel is attempted before the error is rethrown. Reads go through readFrames,
 * and address and parse rebuild a Profile from the frames. Every write path calls confirmIdle
 * first.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class ProServerProfilesControl(private val port: ProDemoPort) {
    /**
     * Voice modes carry the URL "-" and only a UDP endpoint; other modes need an https URL of at
     * most 192 characters.
     */
    data class Profile(val mode: String, val url: String, val host: String, val udpPort: Int) {
        init {
            require(mode in voiceModes || mode in setOf("whole", "live"))
            require(Regex("").matches(host) && udpPort in 1..65535)
            require(if (mode in voiceModes) url == "-" else url.startsWith("https://") && url.length <= 192)
            // Only printable ASCII is allowed, minus '&', because '&' separates fields in the
            // commands.
            require(url.all { it in '!'..'~' && it != '&' })
        }
    }

    /**
     * Duplicate modes are rejected, and profiles whose readback already matches are skipped.
     * onEditSubmitted reaches only the EDIT command.
     */
    suspend fun apply(profiles: List<Profile>, onEditSubmitted: () -> Unit = {}) {
        require(profiles.map(Profile::mode).distinct().size == profiles.size)
        for (profile in profiles) {
            if (matches(profile)) continue
            confirmIdle()
            try {
                exact("APP&SERVER&EDIT&${profile.mode}", "MCU&SERVER&EDIT&OK", onEditSubmitted)
                // A 70-character URL goes out at offsets 0, 32 and 64, and each reply must report
                // 32, 64 and then 70.
                profile.url.chunked(32).forEachIndexed { index, part ->
                    val offset = index * 32
                    exact("APP&SERVER&URL&$offset&$part", "MCU&SERVER&URL&NEXT&${offset + part.length}")
                }
                exact("APP&SERVER&UDP&${profile.host}&${profile.udpPort}", "MCU&SERVER&UDP&OK")
                exact("APP&SERVER&COMMIT", "MCU&SERVER&COMMIT&SAVED")
            } catch (error: Exception) {
                // Best-effort cancel of the open edit, even when the caller is being cancelled.
                withContext(NonCancellable) {
                    try { withTimeout(1_500) { exact("APP&SERVER&CANCEL", "MCU&SERVER&CANCEL&OK") } }
                    catch (_: Throwable) {}
                }
                // The original error is rethrown, and any failure of the cancel itself is
                // swallowed.
                throw error
            }
            // Reading back after the commit catches a device that acknowledged the edit but stored
            // something else.
            if (!matches(profile)) throw IllegalStateException("设备服务地址读回不一致，请重试配置")
        }
    }

    /**
     * Returns WAITING_NORMAL unless the agent mode is NORMAL. If upload is not in whole mode or is
     * paused, it refuses while recordings are queued. Otherwise it switches to whole mode, polls
     * for confirmation and then sets transmission to AUTO.
     */
    suspend fun ordinaryDefaults(): ProOrdinarySetup {
        val mode = ProAgentControl.parseMode(port.request("APP&AGENT&MODE&GET") { it.startsWith("MCU&AGENT&MODE&") }.last())
        if (mode?.first != "NORMAL") return ProOrdinarySetup.WAITING_NORMAL
        confirmIdle()
        var upload = upload()
        if (!ProDemoProtocol.isApplied(upload, ProDemoProtocol.Mode.WHOLE) || upload.paused) {
            if (upload.queue != 0L || ProArchiveRecovery(port) {}.readyQueue().isNotEmpty())
                return ProOrdinarySetup.OLD_RECORDINGS
            exact("APP&UPLOAD&MODE&whole", "MCU&UPLOAD&ACCEPTED&MODE&whole")
            repeat(40) {
                val current = try { upload() } catch (_: ProDemoQueryBusyException) { null }
                // A null result comes from a busy query and just retries after the pause. A
                // nonzero error aborts, and a clean state that is not yet applied keeps polling,
                // up to 40 times.
                if (current?.error != 0) {
                    if (current != null && current.error != 0) throw IllegalStateException("")
                } else if (current != null && ProDemoProtocol.isApplied(current, ProDemoProtocol.Mode.WHOLE) && !current.paused) {
                    exact("APP&TXMODE&SET&AUTO", "MCU&TXMODE&OK&AUTO")
                    return ProOrdinarySetup.READY
                }
                port.pause()
            }
            throw IllegalStateException("设备普通录音方式或上传状态未确认，请在设备设置中检查")
        } else exact("APP&TXMODE&SET&AUTO", "MCU&TXMODE&OK&AUTO")
        return ProOrdinarySetup.READY
    }

    private suspend fun readFrames(mode: String) = port.request("APP&SERVER&GET&$mode") { it == "MCU&SERVER&END&$mode" }

    /**
     * Malformed readback maps to READBACK, and a well-formed but different address maps to
     * ADDRESS.
     */
    suspend fun verifyRoute(mode: String, issuedUrl: String) {
        val frames = readFrames(mode)
        try {
            address(mode, frames)
        } catch (_: IllegalStateException) {
            throw ProCellularFailure(ProCellularIssue.READBACK)
        }.let {
            if (it != issuedUrl) throw ProCellularFailure(ProCellularIssue.ADDRESS)
        }
    }

    /**
     * An INVALID reply means the device lacks this mode. Any other reply error propagates.
     */
    suspend fun supportsKeyedLive(): Boolean = try {
        val mode = "agentlive"
        check(address(mode, readFrames(mode)).isEmpty())
        true
    } catch (error: ProDeviceReplyException) {
        if (error.diagnostic == "MCU&SERVER&ERR&INVALID") false else throw error
    }

    suspend fun supportsManusLive() = try { profile("manuslive"); true } catch (error: ProDeviceReplyException) {
        if (error.diagnostic == "MCU&SERVER&ERR&INVALID") false else throw error
    }
    suspend fun profile(mode: String) = parse(mode, readFrames(mode))

    suspend fun restoreIndependentAgentLive() {
        confirmIdle()
        exact("APP&SERVER&DEFAULT&agentlive", "MCU&SERVER&DEFAULT&SAVED")
        val frames = readFrames("agentlive")
        // After restoring, the readback must equal the default profile, and the head's marker
        // field must say DEFAULT.
        check(parse("agentlive", frames) == ProKeyedLiveRoute.deProfile && frames.first().split(*charArrayOf())[4] == "DEFAULT") { "" }
    }

    suspend fun hasKeyedLiveAddress() = parse("agentlive", readFrames("agentlive")) != null

    suspend fun keyedLiveProfile() = parse("agentlive", readFrames("agentlive"))

    /**
     * For agentlive the marker must also be STORED, so a restored default is rewritten even when
     * its values match.
     */
    private suspend fun matches(desired: Profile): Boolean {
        val frames = readFrames(desired.mode)
        return parse(desired.mode, frames) == desired &&
            !(desired.mode == "agentlive" && frames.first().split(*charArrayOf())[4] != "STORED")
    }

    private suspend fun upload() = port.request("APP&UPLOAD&GET") { it == "MCU&UPLOAD&END" }
        .mapNotNull(ProDemoProtocol::parse).filterIsInstance<ProDemoProtocol.Frame.Upload>().single()

    /**
     * Passing requireLiveRetired also rejects a live session that is still ending.
     */
    suspend fun confirmIdle(requireLiveRetired: Boolean = false) {
        val status = ProAgentControl.parseStatus(
            port.request("APP&AGENT&STATUS") { it.startsWith("MCU&AGENT&STATUS&") }
                .single { it.startsWith("MCU&AGENT&STATUS&") },
        )
        if (status == null || status.busy)
            throw IllegalStateException("设备正在语音问答，请稍后重试")
        exact("", "")
        val live = port.request("APP&UPLOAD&LIVE") { it.startsWith("MCU&UPLOAD&LIVE&") }
            .mapNotNull(ProDemoProtocol::parse).filterIsInstance<ProDemoProtocol.Frame.Live>().single()
        val upload = upload()
        if (live.armed || live.busy || requireLiveRetired && live.ending
            || upload.active || upload.pending || upload.maintenance)
            throw IllegalStateException("设备正在录音或上传，请稍后重试")
    }

    private suspend fun exact(command: String, expected: String, onSubmitted: (() -> Unit)? = null) {
        // The prefix is expected without its last field, so a NEXT&32 reply and a mismatching
        // NEXT&40 both end the request. Exactly one matching frame must appear, and it must equal
        // expected.
        val prefix = expected.substringBeforeLast('&') + "&"
        val frames = if (onSubmitted == null) port.request(command) { it == expected || it.startsWith(prefix) }
        else port.requestWithSubmission(command, onSubmitted) { it == expected || it.startsWith(prefix) }
        if (frames.single { it.startsWith(prefix) } != expected) throw IllegalStateException("")
    }

    companion object {
        private val voiceModes = setOf("agent", "agentlive", "geminilive", "manuslive")

        /**
         * The head needs 8 fields, a STORED or DEFAULT marker at index 4 and a declared length of
         * 0 to 192 at index 5. URL frames are sorted by offset and must be contiguous chunks of 1
         * to 32 characters. For example, chunks at 0 and 32 with lengths 32 and 10 require a
         * declared length of 42.
         */
        internal fun address(mode: String, frames: List<String>): String {
            val head = frames.firstOrNull()?.takeIf { it.startsWith("MCU&SERVER&BEGIN&$mode&") }?.split(*charArrayOf())
                ?: throw IllegalStateException("缺少服务器配置头")
            check(head.size == 8 && head[4] in setOf("STORED", "DEFAULT") && frames.last() == "MCU&SERVER&END&$mode")
            val expected = head[5].toIntOrNull()?.takeIf { it in 0..192 }
                ?: throw IllegalStateException("服务器地址长度无效")
            val parts = frames.drop(1).dropLast(1).map { frame ->
                check(frame.startsWith("MCU&SERVER&URL&$mode&"))
                val fields = frame.split(*charArrayOf())
                check(fields.size == 6)
                (fields[4].toIntOrNull() ?: throw IllegalStateException("服务器地址偏移无效")) to fields[5]
            }.sortedBy { it.first }
            var address = ""
            for ((offset, part) in parts) {
                check(offset == address.length && part.length in 1..32)
                address += part
            }
            check(address.length == expected)
            return address
        }

        fun parse(mode: String, frames: List<String>): Profile? {
            val address = address(mode, frames)
            val head = frames.first().split(*charArrayOf())
            check(mode !in voiceModes || address.isEmpty())
            // A host of "-", a port of "0" or a non-https address for a non-voice mode means no
            // profile is set, so null is returned. The host is lowercased for comparison.
            if (head[6] == "-" || head[7] == "0" || mode !in voiceModes && !address.startsWith("https://")) return null
            return Profile(
                mode,
                if (mode in voiceModes) "-" else address,
                head[6].lowercase(),
                head[7].toInt(),
            )
        }
    }
}
