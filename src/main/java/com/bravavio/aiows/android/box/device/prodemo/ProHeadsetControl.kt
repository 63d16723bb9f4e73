/*
 * Drives headset control over a text command port: each call sends an "APP&HEADSET&..." request
 * and waits for the matching "MCU&HEADSET&..." reply frame, and the companion functions turn reply
 * fields into stage, saved-headset and list values. Audio-route changes go through
 * ProAudioRouting. onCardAudioPreference receives true after a disconnect and false after
 * connected-headset audio is selected. forgetSaved reads the stage and the saved headset before
 * and after its request, so its result reflects what the device holds afterward.
 */
package com.bravavio.aiows.android.box.device.prodemo

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class ProHeadsetControl(
    private val port: ProDemoPort,
    private val onCardAudioPreference: (Boolean) -> Unit = {}
) {
    suspend fun stage() = parseStage(single("STAGE"))
    suspend fun saved() = parseSaved(single("SAVED"))
    suspend fun scan() = accepted("SCAN")

    suspend fun connect(mac: String) {
        require(validAddress(mac))
        accepted("CONNECT", "&$mac")
    }

    // Returns false without sending anything when the current stage rules out a retry for this
    // address.
    suspend fun retryConnection(mac: String): Boolean {
        if (!stage().mayRetryConnection(mac)) {
            return false
        }
        connect(mac)
        return true
    }

    suspend fun disconnect() {
        // Set by the submission callback, so a reply timeout after the request went out still
        // counts as a completed disconnect.
        val accepted = AtomicBoolean()
        try {
            port.requestWithSubmission(
                "APP&HEADSET&DISCONNECT",
                { accepted.set(true) }
            ) { frame ->
                frame == "MCU&HEADSET&ACCEPTED&DISCONNECT"
            }
        } catch (error: TimeoutCancellationException) {
            // Rethrows if this coroutine was itself cancelled, so only a reply timeout is
            // tolerated.
            currentCoroutineContext().ensureActive()
            if (!accepted.get()) throw error
        }
        onCardAudioPreference(true)
    }

    suspend fun selectConnectedAudio(mac: String) {
        ProAudioRouting(port).selectConnectedHeadset(mac)
        onCardAudioPreference(false)
    }

    suspend fun selectCardAudio() {
        ProAudioRouting(port).selectCard()
    }

    suspend fun forgetSaved(expected: ProHeadset): ProHeadsetForgetResult {
        require(validAddress(expected.mac))
        val current = stage()
        // Stages 2 through 6 are refused as busy, and parseStage allows only 0..6, so only stages
        // 0 and 1 go ahead.
        if (current.number in 2..6) {
            throw ProHeadsetForgetBusy(current)
        }
        // Nothing is sent when no headset is saved or a different address is saved.
        val before = saved() ?: return ProHeadsetForgetResult.SAVED_CHANGED
        if (!before.mac.equals(expected.mac, ignoreCase = true)) {
            return ProHeadsetForgetResult.SAVED_CHANGED
        }
        // The reply to the forget request is not used for the result; the saved() query that
        // follows decides it.
        try {
            port.request(
                "APP&HEADSET&FORGET"
            ) { frame ->
                frame == "MCU&HEADSET&FORGET&OK" || frame == "MCU&HEADSET&FORGET&NONE"
            }
        } catch (error: ProDemoQueryBusyException) {
            throw error
        } catch (_: TimeoutCancellationException) {
            // This catch must come before the CancellationException one, because a timeout is
            // itself a CancellationException.
            currentCoroutineContext().ensureActive()
        } catch (error: CancellationException) {
            throw error
        } catch (_: IllegalStateException) {
            // A failed request is swallowed here unless the coroutine was cancelled, leaving the
            // follow-up query to show the outcome.
            currentCoroutineContext().ensureActive()
        }
        return try {
            val after = saved()
            when {
                after == null -> ProHeadsetForgetResult.CLEARED
                after.mac.equals(expected.mac, ignoreCase = true) -> ProHeadsetForgetResult.RETAINED
                else -> ProHeadsetForgetResult.SAVED_CHANGED
            }
        } catch (_: ProDemoQueryBusyException) {
            // A busy follow-up query means the forget can be neither confirmed nor ruled out.
            ProHeadsetForgetResult.UNCONFIRMED
        }
    }

    suspend fun list(): List<ProHeadset> {
        val frames = port.request(
            "APP&HEADSET&LIST"
        ) { frame -> frame.startsWith("MCU&HEADSET&LISTEND&") }
        return parseList(frames)
    }

    private suspend fun single(command: String): List<String> {
        val frame = port.request(
            "APP&HEADSET&$command"
        ) { value -> value.startsWith("MCU&HEADSET&$command&") }
        // Only the last collected frame is split into fields.
        return frame.last().split(*charArrayOf())
    }

    private suspend fun accepted(command: String, suffix: String = "") {
        port.request("APP&HEADSET&$command$suffix") { frame ->
            frame == "MCU&HEADSET&ACCEPTED&$command"
        }
    }

    companion object {
        private val addressPattern = Regex("")
        fun validAddress(mac: String) = addressPattern.matches(mac)

        fun parseStage(fields: List<String>): ProHeadsetStage {
            // Needs exactly six fields: direction at index 3 in 0..7, stage at index 4 in 0..6,
            // and an address at index 5, where "-" means none.
            check(fields.size == 6)
            val direction = fields[3].toInt()
            val stage = fields[4].toInt()
            check(direction in 0..7 && stage in 0..6)
            val mac = fields[5].takeIf { it != "-" }
            mac?.let { check(validAddress(it)) }
            return ProHeadsetStage(direction, stage, mac)
        }

        fun parseSaved(fields: List<String>): ProHeadset? {
            // Four fields ending in NONE mean nothing is saved. Otherwise five fields are needed,
            // with the address at index 3 and "-" at index 4 turned into null.
            if (fields.size == 4 && fields[3] == "NONE") return null
            check(fields.size == 5 && validAddress(fields[3]))
            return ProHeadset(fields[3], fields[4].takeIf { it != "-" })
        }

        fun parseList(frames: List<String>): List<ProHeadset> {
            val end = frames.last().split(*charArrayOf())
            // The end frame's field 3 must equal the number of FOUND frames, and there may be at
            // most 12.
            check(end.size == 6)
            val found = frames.filter { it.startsWith("MCU&HEADSET&FOUND&") }
            check(end[3].toInt() == found.size && found.size <= 12)
            return found.mapNotNull { frame ->
                val fields = frame.split(*charArrayOf())
                // Each FOUND frame needs eight fields and only those with "1" at index 6 are kept;
                // duplicates by upper-cased address keep the first, so "aa…" followed by "AA…"
                // yields one entry.
                check(fields.size == 8 && validAddress(fields[4]) && fields[6] in setOf("0", "1"))
                fields.takeIf { it[6] == "1" }?.let { ProHeadset(it[4], it[7].takeIf { value -> value != "-" }) }
            }.distinctBy { it.mac.uppercase(Locale.ROOT) }
        }
    }
}
