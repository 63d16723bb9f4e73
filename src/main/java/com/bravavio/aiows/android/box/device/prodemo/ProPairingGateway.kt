/*
 * Builds an allow-list of command strings from up to two regional server profiles and applies
 * those profiles to a device port. The constructor makes an "agentlive" copy of the agent profile
 * and checks the modes. apply then walks the candidates in order. For each candidate it checks
 * support and live status before applying it. Errors are held until every candidate has been
 * tried.
 */
package com.bravavio.aiows.android.box.device.prodemo

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive

internal class ProPairingGateway(
    regionalAgent: ProServerProfilesControl.Profile?,
    private val regionalManus: ProServerProfilesControl.Profile? = null,
) {
    private val regionalLive = regionalAgent?.copy(mode = "agentlive")
    /**
     * The manus profile comes first, so apply tries it before the live one.
     */
    private val candidates = listOfNotNull(regionalManus, regionalLive)
    /**
     * Each candidate adds three commands; for example, host h with udpPort 9 adds
     * "APP&SERVER&UDP&h&9".
     */
    private val commands =
        setOf(
            "APP&AGENT&LIVE&GET",
            "APP&AGENT&STATUS",
            "APP&STE",
            "APP&UPLOAD&LIVE",
            "APP&UPLOAD&GET",
            "APP&SERVER&URL&0&-",
            "APP&SERVER&COMMIT",
            "APP&SERVER&CANCEL",
        ) +
            candidates.flatMap {
                listOf(
                    "APP&SERVER&GET&${it.mode}",
                    "APP&SERVER&EDIT&${it.mode}",
                    "APP&SERVER&UDP&${it.host}&${it.udpPort}",
                )
            }

    init {
        regionalAgent?.let {
            // The live copy must differ from ProKeyedLiveRoute.deProfile.
            require(
                it.mode == "agent" &&
                    regionalLive != ProKeyedLiveRoute.deProfile
            )
        }
        regionalManus?.let { require(it.mode == "manuslive") }
        require(candidates.isNotEmpty())
    }

    fun permits(command: String): Boolean = command in commands

    internal suspend fun apply(port: ProDemoPort): Boolean {
        val control = ProServerProfilesControl(port)
        var failure: Exception? = null
        var ready = false
        for (remote in candidates) {
            try {
                val supported =
                    if (remote.mode == "manuslive") {
                        control.supportsManusLive()
                    } else {
                        control.supportsKeyedLive()
                    }
                // An unsupported candidate is skipped without being counted as a failure.
                if (!supported) continue
                val status = ProAgentLiveControl(port).status()
                // A failed check throws IllegalStateException, which the generic catch records.
                check(
                    !status.busy &&
                        !status.quarantined &&
                        status.phase in setOf(ProAgentLivePhase.IDLE, ProAgentLivePhase.FAILED)
                )
                control.apply(listOf(remote))
                ready = true
            } catch (exception: TimeoutCancellationException) {
                // A timeout is kept as a failure only while the caller itself is still active.
                coroutineContext.ensureActive()
                // Only the first failure is kept.
                failure = failure ?: exception
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                failure = failure ?: exception
            }
        }
        // A recorded failure is thrown even if another candidate was applied.
        failure?.let { throw it }
        return ready
    }
}
