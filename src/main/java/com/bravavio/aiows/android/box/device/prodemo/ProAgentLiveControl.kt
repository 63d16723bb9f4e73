/*
 * Drives the device's agent live features over a text port. Each request sends an APP&AGENT
 * command and waits for a matching MCU&AGENT reply frame, and status() parses the live-state
 * frame. Mode switching, keyed-live profile routing and the Manus live lifecycle (configure,
 * start, stop, end unconfirmed) are built from these requests. awaitManusPhase polls status with
 * port.pause() until the target phase is reached or a timeout expires. Most failures become
 * ProDeviceReplyException carrying a manusDiagnostic string.
 */
package com.bravavio.aiows.android.box.device.prodemo

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Example: phase IDLE, error 0 and quarantined give "STATE=IDLE ERROR=0 QUARANTINE=1".
 */
fun manusDiagnostic(status: ProAgentLiveStatus): String = with(status) {
    "STATE=$phase ERROR=$error QUARANTINE=${if (quarantined) 1 else 0}" }

/**
 * When a02Support is true, only provider AGENTLIVE qualifies. When a02Support or keyedSupported is
 * false, any provider qualifies. For example, (null, "GEMINI", null) returns false.
 */
fun isOriginalLiveProvider(a02Support: Boolean?, provider: String?, keyedSupported: Boolean? = null): Boolean =
    when {
        a02Support == true -> provider == "AGENTLIVE"
        a02Support == false || keyedSupported == false -> true
        else -> false
    }

internal class ProAgentLiveControl(
    private val port: ProDemoPort,
    private val preferCardAudio: Boolean = false,
) {
    suspend fun isAgentMode(): Boolean =
        ProAgentControl(port).mode().let(ProAgentControl::parseMode)?.first == "AGENT"

    /**
     * Returns at once if already in AGENT mode and proceeds only from NORMAL. Any other or
     * unparseable mode throws. The live status must then be neither busy nor quarantined, with
     * phase IDLE or FAILED.
     */
    suspend fun enterAgentModeWhenIdle() {
        val control = ProAgentControl(port)
        when (control.mode().let(ProAgentControl::parseMode)?.first) {
            "AGENT" -> return
            "NORMAL" -> Unit
            else -> throw ProDeviceReplyException("AGENT_MODE_UNCONFIRMED")
        }
        status().also { current ->
            if (current.busy || current.quarantined ||
                current.phase !in setOf(
                    ProAgentLivePhase.IDLE,
                    ProAgentLivePhase.FAILED,
                )
            ) {
                throw ProDeviceReplyException(manusDiagnostic(current))
            }
        }
        control.confirmIdle()
        control.changeModeWhenIdle("AGENT")
    }

    suspend fun prepareAudio(): Boolean = ProAudioRouting(port)
        .prepareLive(preferCardAudio)

    suspend fun supportsKeyedLive(): Boolean = ProServerProfilesControl(port)
        .supportsKeyedLive()

    suspend fun keyedLiveProfile(): ProServerProfilesControl.Profile =
        checkNotNull(ProServerProfilesControl(port).keyedLiveProfile())

    suspend fun routeToDeviceDefault() {
        val control = ProServerProfilesControl(port)
        if (control.supportsManusLive()) {
            control.restoreIndependentAgentLive()
        } else {
            control.apply(listOf(ProKeyedLiveRoute.deProfile))
        }
    }

    suspend fun configureKeyedLive(
        endpoint: ProServerProfilesControl.Profile,
    ): Boolean {
        check(endpoint.mode == "agent")
        val control = ProServerProfilesControl(port)
        val submitted = AtomicBoolean()
        // A successful apply returns true straight from inside the try. Any exception is kept as a
        // value so it can be classified below.
        val error = try {
            control.apply(listOf(endpoint.copy(mode = "agentlive"))) {
                submitted.set(true)
            }
            return true
        } catch (error: Exception) {
            error
        }
        // Once the request was submitted, a failed reply may still have taken effect on the device.
        coroutineContext.ensureActive()
        // A failure before the request was submitted cannot have reached the device, so it is
        // rethrown unchanged.
        if (!submitted.get()) throw error
        // && binds tighter than ||. Timeouts, plain IllegalStateException and
        // IllegalArgumentException get past this check. Other cancellations are rethrown, because
        // java.util.concurrent.CancellationException is itself an IllegalStateException. Every
        // other exception type is rethrown too.
        if (error !is TimeoutCancellationException &&
            error is CancellationException ||
            error !is IllegalStateException &&
            error !is IllegalArgumentException
        ) throw error
        // Without a keyed-live address on the device, the failed apply is treated as not applied.
        if (!control.hasKeyedLiveAddress()) throw error
        control.confirmIdle(requireLiveRetired = true)
        // False means the reply failed, but the keyed route is present and idle was confirmed with
        // live retired.
        return false
    }

    suspend fun confirmExistingKeyedRoute() {
        val control = ProServerProfilesControl(port)
        // Throws IllegalStateException unless the device is in AGENT mode and already holds a
        // keyed-live address.
        check(isAgentMode() && control.hasKeyedLiveAddress())
        control.confirmIdle(requireLiveRetired = true)
        status().also { current ->
            if (current.busy || current.quarantined ||
                current.phase !in setOf(
                    ProAgentLivePhase.IDLE,
                    ProAgentLivePhase.FAILED,
                )
            ) throw IllegalStateException("Check failed.")
        }
    }

    suspend fun manusProfile(): ProServerProfilesControl.Profile? =
        ProServerProfilesControl(port).profile("manuslive")

    suspend fun manusGestures(): Pair<String, String> {
        // Each gesture reply must be one of its listed values, or readAgentValue throws
        // IllegalStateException.
        val single = readAgentValue("DEFAULT", setOf("HERA", "GEMINI", "MANUS"))
        val triple = readAgentValue("TRIPLE", setOf("AGENTLIVE", "GEMINI", "MANUS"))
        return single to triple
    }

    suspend fun provider(): String =
        readAgentValue("LIVE&PROVIDER", setOf("AGENTLIVE", "GEMINI", "MANUS"))

    suspend fun observeProvider(
        before: ProAgentLiveStatus,
    ): Pair<ProAgentLiveStatus, String?> {
        val read = provider()
        // The provider can only be cross-checked against a running session, so outside LIVE the
        // first reading is returned unconfirmed.
        if (before.phase != ProAgentLivePhase.LIVE) return before to read
        val after = status()
        // The reading counts as stable only if the session stayed LIVE, its elapsed time did not
        // go backwards and it is not quarantined. Even then the provider is kept only when a
        // second read matches the first.
        val stable = after.phase == ProAgentLivePhase.LIVE &&
            after.elapsedMs >= before.elapsedMs && !after.quarantined
        if (!stable) return after to null
        return after to read.takeIf { provider() == it }
    }

    private suspend fun readAgentValue(field: String, values: Set<String>): String {
        val reply = "MCU&AGENT&$field&"
        // The provider query is sent without the &GET suffix that the other fields use.
        val command = if (field == "LIVE&PROVIDER") "APP&AGENT&$field" else "APP&AGENT&$field&GET"
        // Uses the last reply frame carrying the expected prefix, with that prefix stripped.
        val value = port.request(command) { it.startsWith(reply) }
            .last()
            .removePrefix(reply)
        if (value.startsWith("ERR&")) {
            throw ProDeviceReplyException(
                proDeviceReplyDiagnostic(field, value.removePrefix("ERR&")),
            )
        }
        check(value in values) { "Unexpected $field response" }
        return value
    }

    suspend fun configureManus(
        endpoint: ProServerProfilesControl.Profile,
    ): ProAgentLiveStatus {
        check(endpoint.mode == "manuslive")
        val before = status().also {
            // Configuring requires strictly IDLE. FAILED is rejected here, unlike in
            // enterAgentModeWhenIdle.
            if (it.phase != ProAgentLivePhase.IDLE || it.busy || it.quarantined) {
                throw ProDeviceReplyException(manusDiagnostic(it))
            }
        }
        val control = ProServerProfilesControl(port)
        control.apply(listOf(endpoint))
        // The profile is read back after apply and must equal the endpoint exactly.
        if (control.profile("manuslive") != endpoint) {
            throw ProDeviceReplyException("MANUSLIVE&READBACK_MISMATCH")
        }
        return before
    }

    suspend fun startManus(
        endpoint: ProServerProfilesControl.Profile,
        beforeSubmit: suspend () -> Unit = {},
        onSubmitted: () -> Unit = {},
    ): ProAgentLiveStatus {
        check(endpoint.mode == "manuslive")
        val queued = "MCU&AGENT&LIVE&QUEUED&MANUS"
        if (manusProfile() != endpoint) {
            throw ProDeviceReplyException("MANUSLIVE&READBACK_MISMATCH")
        }
        enterAgentModeWhenIdle()
        // Live is switched off and allowed to settle at IDLE before starting. The profile is then
        // read again in case the device changed it during that cycle.
        setEnabled(false)
        awaitManusPhase(ProAgentLivePhase.IDLE)
        if (manusProfile() != endpoint) {
            throw ProDeviceReplyException("MANUSLIVE&READBACK_MISMATCH")
        }
        prepareAudio()
        // Audio preparation may disturb the state, so IDLE is awaited again before the
        // beforeSubmit hook and the start command.
        awaitManusPhase(ProAgentLivePhase.IDLE)
        beforeSubmit()
        // onSubmitted is passed to the port's submission call. The reply must be exactly the MANUS
        // queued frame.
        port.requestWithSubmission("APP&AGENT&LIVE&MANUS", onSubmitted) {
            it == queued
        }
        // awaitManusPhase waits up to 35 s for LIVE. observeProvider then gives a null provider if
        // the session was not stable, which is reported as a provider mismatch.
        val (current, provider) = observeProvider(
            awaitManusPhase(ProAgentLivePhase.LIVE),
        )
        if (current.phase != ProAgentLivePhase.LIVE) {
            throw ProDeviceReplyException(manusDiagnostic(current))
        }
        if (provider != "MANUS") {
            throw ProDeviceReplyException("LIVE&PROVIDER_MISMATCH")
        }
        return current
    }

    suspend fun stopManus(): ProAgentLiveStatus {
        val stable = status()
        // Only a settled IDLE returns early. FAILED falls through to activeManus, which rejects
        // it, so a FAILED status throws.
        if (stable.phase == ProAgentLivePhase.IDLE &&
            !stable.busy && !stable.quarantined
        ) return stable
        val active = activeManus(stable)
            ?: throw ProDeviceReplyException(manusDiagnostic(stable))
        return retireManus(active)
    }

    suspend fun endUnconfirmedManus(): Boolean {
        val stable = status()
        if (stable.quarantined) return false
        // An unsettled device is retired only when an active Manus session is confirmed. Otherwise
        // the method returns false.
        if (!isSettled(stable)) {
            val active = activeManus(stable) ?: return false
            retireManus(active)
            return true
        }
        // A settled device must stay settled across three more paused readings before true is
        // returned.
        repeat(3) {
            port.pause()
            if (!isSettled(status())) return false
        }
        return true
    }

    private suspend fun activeManus(
        before: ProAgentLiveStatus,
    ): ProAgentLiveStatus? {
        if (!isActive(before)) return null
        val (stable, provider) = observeProvider(before)
        if (provider != "MANUS" || !isActive(stable)) return null
        val current = status()
        // Phases are compared by enum declaration order. A later status whose phase or elapsed
        // time went backwards is treated as a different session.
        if (!isActive(current) ||
            current.phase < stable.phase ||
            current.elapsedMs < stable.elapsedMs
        ) return null
        // The provider is read one final time, so MANUS is confirmed by three reads in all.
        return current.takeIf { provider() == "MANUS" }
    }

    private suspend fun retireManus(
        active: ProAgentLiveStatus,
    ): ProAgentLiveStatus {
        // A session already STOPPING is not sent OFF again; the method only waits for IDLE.
        if (active.phase != ProAgentLivePhase.STOPPING) setEnabled(false)
        return awaitManusPhase(ProAgentLivePhase.IDLE)
    }

    private fun isActive(status: ProAgentLiveStatus): Boolean =
        !status.quarantined && status.phase in activeManusPhases

    private fun isSettled(status: ProAgentLiveStatus): Boolean =
        !status.busy && !status.quarantined &&
            (status.phase == ProAgentLivePhase.IDLE ||
                status.phase == ProAgentLivePhase.FAILED)

    private suspend fun awaitManusPhase(
        phase: ProAgentLivePhase,
    ): ProAgentLiveStatus {
        var latest: ProAgentLiveStatus? = null
        // Waiting for IDLE allows 12 s. Any other phase, in practice LIVE, allows 35 s.
        val timeoutMs = if (phase == ProAgentLivePhase.IDLE) {
            12_000L
        } else {
            35_000L
        }
        return withTimeoutOrNull(timeoutMs) {
            var current = status().also { latest = it }
            while (true) {
                // IDLE counts as reached only when not busy, while other targets ignore busy.
                if (current.phase == phase && !current.quarantined &&
                    (phase != ProAgentLivePhase.IDLE || !current.busy)
                ) return@withTimeoutOrNull current
                // Quarantine ends any wait at once. A wait for LIVE also fails as soon as the
                // phase is FAILED.
                if (current.quarantined ||
                    phase == ProAgentLivePhase.LIVE &&
                    current.phase == ProAgentLivePhase.FAILED
                ) throw ProDeviceReplyException(manusDiagnostic(current))
                port.pause()
                current = status().also { latest = it }
            }
            // The loop above only exits through a return or a throw.
            error("unreachable")
        } ?: throw ProDeviceReplyException(
            latest?.let(::manusDiagnostic) ?: "LIVE&STATE_UNCONFIRMED",
        )
    }

    suspend fun status(): ProAgentLiveStatus = parse(
        port.request("APP&AGENT&LIVE&GET") {
            it.startsWith(STATE)
        }.last(),
    )

    suspend fun setEnabled(enabled: Boolean, onSubmitted: (() -> Unit)? = null) {
        val argument = if (enabled) "ON" else "OFF"
        val queued = "MCU&AGENT&LIVE&QUEUED&$argument"
        val command = "APP&AGENT&LIVE&$argument"
        // Both paths wait for the exact QUEUED acknowledgement. The second path also passes the
        // callback to the port's submission call.
        if (onSubmitted == null) {
            port.request(command) { it == queued }
        } else {
            port.requestWithSubmission(command, onSubmitted) {
                it == queued
            }
        }
    }

    companion object {
        private const val STATE = "MCU&AGENT&LIVE&STATE&"
        private val activeManusPhases = setOf(
            ProAgentLivePhase.PREPARING,
            ProAgentLivePhase.CONNECTING,
            ProAgentLivePhase.LIVE,
            ProAgentLivePhase.STOPPING,
        )

        /**
         * Field order after the prefix: phase, busy, input, output, elapsed, five counters, error,
         * quarantine. Example: "LIVE&0&2&1&1500&10&20&0&0&0&0&0" gives LIVE, not busy, headset
         * input and output, 1500 ms, UL=10 DL=20, error 0, not quarantined.
         */
        fun parse(frame: String): ProAgentLiveStatus {
            check(frame.startsWith(STATE))
            val values = frame.removePrefix(STATE).split('&')
            check(values.size == 12)
            check(values[1] in setOf("0", "1"))
            check(values[2] in setOf("0", "1", "2"))
            check(values[3] in setOf("0", "1"))
            check(values[11] in setOf("0", "1"))
            // A non-numeric elapsed value throws NumberFormatException from toLong rather than
            // from check. An unknown phase name throws from valueOf.
            check(values[4].toLong() >= 0)
            // Covers indices 5 to 9. A non-numeric counter maps to -1 and fails the check.
            values.subList(5, 10).forEach { value ->
                check((value.toLongOrNull() ?: -1) >= 0)
            }
            return ProAgentLiveStatus(
                phase = ProAgentLivePhase.valueOf(values[0]),
                busy = values[1] == "1",
                headsetInput = values[2] == "2",
                headsetOutput = values[3] == "1",
                elapsedMs = values[4].toLong(),
                quarantined = values[11] == "1",
                transmissionCounters = "UL=${values[5]} DL=${values[6]} " +
                    "DROPPED=${values[7]} LOST=${values[8]} BAD=${values[9]}",
                error = values[10].toInt(),
            )
        }
    }
}
