/*
 * Reads and changes the device's audio input and output routes by exchanging text frames over the
 * port. Each public method reads the current route state, picks a target input and output
 * (headset, card input with speaker, or a fallback), and hands both to select. select writes only
 * the axes that differ, then re-reads the state and throws ROUTE_UNCONFIRMED if the device did not
 * apply them. When a route read replies INVALID or UNSUPPORTED, the public methods skip routing.
 * reconcile also requires AGENT mode, and it will not change a route while the agent is busy.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlinx.coroutines.withTimeoutOrNull

internal class ProAudioRouting(
    private val port: ProDemoPort,
) {
    /**
     * Built only by parse. The fields are the input policy, the source, the output policy, the
     * effective output, the headset-ready flag and a stage from 0 to 7.
     */
    private data class State(
        val input: String,
        val source: String,
        val output: String,
        val nextOutput: String,
        val headsetReady: Boolean,
        val stage: Int,
    ) {
        val usesHeadset get() = headsetReady && stage == 6
        val cardPinned get() = input in cardInputs && output == "SPEAKER"
        /**
         * With input AUTO, source "1" gives DIGITAL, while "0" or "2" gives ANALOG.
         */
        val cardInput get() = input.takeIf { it in cardInputs } ?: if (source == "1") "DIGITAL" else "ANALOG"

        // "AUTO" only needs the policy to match; a fixed output must also be the effective one.
        fun outputMatches(target: String) = output == target && (target == "AUTO" || nextOutput == target)
    }

    suspend fun selectConnectedHeadset(mac: String) {
        val headset = ProHeadsetControl(port).stage()
        // The headset must be at stage 5 or 6 and match the MAC, ignoring case.
        if (headset.number !in 5..6 || !headset.mac.equals(mac, true)) throw ProDeviceReplyException("HEADSET_CONNECTION_CHANGED")
        // An unsupported route read ends the call without any change.
        val beforeLock = readSupported() ?: return
        if (beforeLock.stage !in 5..6) throw ProDeviceReplyException("HEADSET_CONNECTION_CHANGED")
        if (beforeLock.usesHeadset) select(beforeLock, "HEADSET", "HEADSET") else select(beforeLock, "AUTO", "AUTO")
    }

    suspend fun selectCard() {
        val state = readSupported() ?: return
        select(state, state.cardInput, "SPEAKER")
    }

    suspend fun prepareLive(preferCard: Boolean): Boolean {
        // The result says whether the headset route is in use. Without route support, that is true
        // only at headset stage 6.
        val state = readSupported() ?: return ProHeadsetControl(port).stage().number == 6
        if (preferCard || state.cardPinned) {
            select(state, state.cardInput, "SPEAKER")
            return false
        }
        if (state.usesHeadset) {
            select(state, "HEADSET", "HEADSET")
            return true
        }
        // Neither a headset nor a card route applies, so only a HEADSET policy is relaxed to AUTO
        // on each axis.
        select(state, state.input.fallback(), state.output.fallback())
        return false
    }

    /**
     * Returns false only when a change is needed but the status can't be parsed or is busy. The
     * caller can then retry.
     */
    suspend fun reconcile(preferCard: Boolean = false): Boolean {
        val control = ProAgentControl(port)
        val mode = ProAgentControl.parseMode(control.mode())
        if (mode?.first != "AGENT") return true
        val state = readSupported() ?: return true
        val targets = when {
            preferCard -> state.cardInput to "SPEAKER"
            // A card-pinned route is kept unless preferCard asks for the card.
            state.cardPinned -> return true
            state.usesHeadset -> "HEADSET" to "HEADSET"
            // Stages 0, 1 and 7 count as disconnected.
            !state.headsetReady && state.stage in disconnectedStages -> state.input.fallback() to state.output.fallback()
            else -> return true
        }
        val (targetInput, targetOutput) = targets
        // For example, input HEADSET with output HEADSET and effective output HEADSET already
        // matches, so nothing is sent.
        if (state.input == targetInput && state.outputMatches(targetOutput)) return true
        val status = ProAgentControl.parseStatus(control.status())
        if (status == null || status.busy) return false
        select(state, targetInput, targetOutput)
        return true
    }

    private fun String.fallback() = if (this == "HEADSET") "AUTO" else this

    private suspend fun select(current: State, input: String, output: String) {
        val changeInput = current.input != input
        val changeOutput = !current.outputMatches(output)
        // The input is written before the output. Each write waits until its own axis is
        // acknowledged.
        if (changeInput) write("INPUT", input) { it.input == input }
        if (changeOutput) write("OUTPUT", output) { it.outputMatches(output) }
        // Re-read only when something was written, then verify the device applied it.
        val confirmed = if (changeInput || changeOutput) read() else current
        // A HEADSET input also needs usesHeadset after the write.
        if (confirmed.input != input || !confirmed.outputMatches(output) || (input == "HEADSET" && !confirmed.usesHeadset)) throw ProDeviceReplyException("ROUTE_UNCONFIRMED")
    }

    private suspend fun write(axis: String, target: String, confirms: (State) -> Boolean) {
        // After 1500 ms, withTimeoutOrNull gives up quietly. The re-read in select then decides
        // whether the change took effect.
        withTimeoutOrNull(1500) {
            port.request("APP&ROUTE&$axis&$target") { frame ->
                val parsed = frame.routeFrame()
                // A frame counts as a reply if it is a plain OK, an echo of the target, or a state
                // frame that already satisfies confirms.
                parsed == "MCU&ROUTE&$axis&OK" || parsed == "MCU&ROUTE&$axis&$target" || parse(parsed)?.let(confirms) == true
            }
        }
    }

    /**
     * The last returned frame is parsed again, and requireNotNull throws if it is not a valid
     * state.
     */
    private suspend fun read() = requireNotNull(parse(port.request("APP&ROUTE&GET") { parse(it) != null }.last()))

    private suspend fun readSupported(): State? = try {
        read()
    } catch (exception: ProDeviceReplyException) {
        // Any other diagnostic still propagates.
        if (exception.diagnostic in unsupportedReadReplies) null else throw exception
    }

    companion object {
        private val cardInputs = setOf("ANALOG", "DIGITAL")
        private val inputPolicies = cardInputs + setOf("AUTO", "HEADSET")
        private val outputPolicies = setOf("AUTO", "SPEAKER", "HEADSET")
        private val effectiveOutputs = setOf("SPEAKER", "HEADSET", "UNAVAILABLE")
        private val disconnectedStages = setOf(0, 1, 7)
        private val unsupportedReadReplies = setOf("MCU&ROUTE&ERR&INVALID", "MCU&ROUTE&ERR&UNSUPPORTED")

        // Control-channel route frames are normalised to the plain route prefix.
        private fun String.routeFrame() = replaceFirst("MCU&CONTROL&ROUTE&", "MCU&ROUTE&")

        private fun parse(frame: String): State? {
            val parts = frame.routeFrame().split('&')
            // For example, MCU&ROUTE&STATE&AUTO&1&x&AUTO&SPEAKER&0&3 gives input AUTO, source 1,
            // output AUTO, effective SPEAKER, not ready and stage 3. Part 5 is never read.
            if (parts.size != 10 || parts.take(3) != listOf("MCU", "ROUTE", "STATE") || parts[3] !in inputPolicies || parts[4] !in setOf("0", "1", "2") || parts[6] !in outputPolicies || parts[7] !in effectiveOutputs || parts[8] !in setOf("0", "1")) return null
            // A stage that is not a number, or is outside 0..7, rejects the whole frame.
            val stage = parts[9].toIntOrNull()?.takeIf { it in 0..7 } ?: return null
            return State(parts[3], parts[4], parts[6], parts[7], parts[8] == "1", stage)
        }
    }
}
