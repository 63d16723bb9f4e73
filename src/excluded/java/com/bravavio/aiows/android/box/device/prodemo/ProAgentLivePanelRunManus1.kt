/*
 * Runs one Manus agent-live action for the panel. On a start it first takes the panel's BLE lock
 * to apply endpoint control, then, without the lock, refreshes auth, requires a configured Manus
 * key, and requires keyed consent whose revocation generation equals the approval's grant
 * generation. It then runs the observed control for the operation under the BLE lock. If the page
 * still belongs to `current`, it marks ready, records provider and profile, renders the result and
 * queues an end request. The finally block marks the profile stale and ends a submitted start that
 * never became ready.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ProAgentLivePanelRunManus1(
    private val start: Boolean,
    private val panel: ProAgentLivePanel,
    private val approval: ProAgentLivePanel.ManusApproval?,
    private val operation: ProAgentLivePanel.ManusAction,
    private val ready: Ref.BooleanRef,
    private val endpoint: ProServerProfilesControl.Profile,
    private val current: Pair<BleClient, Long>,
    private val submitted: AtomicBoolean
) {
    suspend fun invoke() {
        try {
            if (start) {
                // The lock is taken and released by hand so it covers only the control write; the
                // auth and consent calls below run without it.
                panel.ble.lock()
                try {
                    // `admitsStart` is checked again after each suspending step; a false result
                    // throws IllegalStateException, which the generic handler shows as a failure
                    // with no diagnostic.
                    check(admitsStart(start, approval, panel, current))
                    panel.transport.withAgentLiveControl(
                        current = current,
                        body = manusControl(endpoint)
                    )
                } finally {
                    panel.ble.unlock()
                }
                panel.refreshAuth()
                check(admitsStart(start, approval, panel, current))
                if (!panel.client.manusKeyConfigured(panel.deviceId)) {
                    // The generic handler catches this reply exception and passes its diagnostic
                    // to `showManusFailure`.
                    throw ProDeviceReplyException("MANUS_KEY_REQUIRED")
                }
                check(admitsStart(start, approval, panel, current))
                var consent = panel.client.keyedAgentLiveConsent(panel.deviceId)
                check(admitsStart(start, approval, panel, current))
                val generation = consent.revocationGeneration
                // A generation mismatch aborts the start; when `approval` is null, the right-hand
                // side is null.
                check(generation == approval?.grantGeneration)
                // When consent is disabled, the cached consent is cleared and the revocation is
                // rendered before consent is re-enabled against the same generation;
                // `check(consent.enabled)` requires the reply to confirm it.
                if (!consent.enabled) {
                    panel.keyedConsent = null
                    panel.renderKeyedRevocation()
                    consent = panel.client.keyedAgentLiveConsent(
                        deviceId = panel.deviceId,
                        enabled = true,
                        whenRevoked = generation
                    )
                    check(consent.enabled)
                }
                panel.keyedConsent = consent
                check(admitsStart(start, approval, panel, current))
                panel.renderKeyedRevocation()
            }
            // CONFIGURE gets no release; other operations use the lease release and fall back to
            // `endRequest`.
            val release = if (operation != ProAgentLivePanel.ManusAction.CONFIGURE) {
                panel.releaseLease() ?: panel.endRequest
            } else {
                null
            }
            val observed = panel.ble.withLock {
                check(currentPage(panel, current))
                panel.transport.withAgentLiveControl(
                    current = current,
                    observedReady = {
                        manusObservedReady(start, approval, panel, current)
                    },
                    body = {
                        manusObservedControl(
                            operation = operation,
                            endpoint = endpoint,
                            panel = panel,
                            approval = approval,
                            start = start,
                            current = current,
                            submitted = submitted
                        )
                    }
                )
            }
            // Results are applied only while the page still belongs to `current`; otherwise the
            // run ends without touching the UI.
            if (currentPage(panel, current)) {
                ready.element = true
                // STOP still records MANUS as provider, and CONFIGURE still stores the endpoint as
                // the profile.
                if (operation != ProAgentLivePanel.ManusAction.CONFIGURE) {
                    panel.liveProvider = "MANUS"
                }
                if (operation != ProAgentLivePanel.ManusAction.STOP) {
                    panel.manusProfile = endpoint
                }
                panel.renderManus(current, observed)
                release?.let {
                    // The end request is launched separately, so this run does not wait for it.
                    panel.activity.lifecycleScope.launch {
                        manusEndRequest(it, panel, current)
                    }
                }
            }
        } catch (timeout: TimeoutCancellationException) {
            if (currentPage(panel, current)) {
                panel.showManusFailure(null)
            }
        } catch (failure: CancellationException) {
            // Cancellation is passed on unchanged; the cleanup below still runs.
            throw failure
        } catch (failure: Exception) {
            if (currentPage(panel, current)) {
                panel.showManusFailure((failure as? ProDeviceReplyException)?.diagnostic)
            }
        } finally {
            // A run that never reached ready leaves the profile flagged stale, and so does every
            // CONFIGURE run.
            if (!ready.element || operation == ProAgentLivePanel.ManusAction.CONFIGURE) {
                panel.manusProfileStale = true
            }
            // A submitted start that never became ready must be ended even while cancelling.
            if (start && submitted.get() && !ready.element) {
                val ended = withContext(NonCancellable) {
                    manusEnded(panel, current)
                }
                // The unconfirmed note is appended on its own line after any diagnostic already
                // visible.
                if (!ended && currentPage(panel, current)) {
                    val diagnostic = panel.binding.manusDiagnostic
                    if (diagnostic.isVisible) {
                        panel.binding.manusDiagnostic.append("\n")
                    }
                    panel.binding.manusDiagnostic.append(panel.activity.getString(R.string.pro_agent_live_unconfirmed))
                    diagnostic.visibility = View.VISIBLE
                }
            }
        }
    }
}
