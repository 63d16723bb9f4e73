/*
 * Drives a live-session card on a device page: it inflates one view binding, adds it to a layout,
 * and while the activity is resumed fetches capability flags from the cloud and listens to agent
 * live status from the device transport. Each status update redraws the main start/stop button,
 * the route row and the second action row. Clicks pass through confirm dialogs and the consent
 * gate into coroutines on the activity's lifecycleScope. At most one `command` job runs at a time,
 * and it talks to the device under the `ble` mutex; `(client, epoch)` pairs from
 * `transport.observationEpoch()` let late callbacks stop once the page has moved on. Non-keyed
 * starts take a cloud lease in `send`, and `releaseLease` gives it back, keeping the revocation's
 * result in `endRequest`.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.JsonObject
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.databinding.ViewProAgentLiveBinding
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

/**
 * Agent Live section of the Pro demo page: legacy and keyed live sessions, route switching
 * and the Manus controls.
 */
internal class ProAgentLivePanel(
    internal val activity: AppCompatActivity,
    target: CellularUploadTarget,
    internal val account: AccountEpochToken,
    internal val client: ProLiveClient,
    internal val refreshAuth: suspend () -> Unit,
    private val keyedOnly: Boolean,
    private val revokeLease: (String) -> Deferred<Boolean>,
) {
    /**
     * Pairs the consent's revocation generation with the worker's start stamp read when START is
     * clicked. runManus sends the generation to the device, and admitsStart lets the start proceed
     * only while a fresh stamp still equals this one.
     */
    internal data class ManusApproval(
        val grantGeneration: UUID,
        val stamp: ProKeyedLiveRevocationWorker.Companion.StartStamp,
    )

    /**
     * The three jobs of the second action button. renderManus picks one from the observed phase,
     * `liveProvider` and whether `manusProfile` equals `client.manusGateway`.
     */
    internal enum class ManusAction { CONFIGURE, START, STOP }

    /**
     * Callbacks kept by configureManusPage. renderManus turns a null from keyConfigured into the
     * check-key notice and false into the configure-key notice.
     */
    internal data class ManusPage(
        val keyConfigured: () -> Boolean?,
        val openKey: () -> Unit,
        val openResults: () -> Unit,
    )

    /**
     * Owned by this panel; close() closes it after suspending the controls.
     */
    internal val transport = ProDemoTransport(activity, target)
    internal val deviceId = target.deviceId
    private val deviceMac = target.deviceMac.orEmpty()
    /**
     * Read again on every resume in attach; a failed read leaves every capability flag false or
     * null.
     */
    internal val capabilityPath = "/v3/devices/${target.deviceId}/voice-capabilities"
    /**
     * Posted by leaseRequest with a lease id and a verb.
     */
    private val leasePath = "/v3/devices/${target.deviceId}/agent-live-lease"
    internal val binding = ViewProAgentLiveBinding.inflate(activity.layoutInflater)
    private val section = binding.root
    internal val status = binding.liveStatus
    private val action = binding.liveAction
    /**
     * Serializes every device exchange started here (start, stop, configure, route switch), so two
     * commands never interleave on the same BLE client.
     */
    internal val ble = Mutex()
    /**
     * True when the last capability request returned an object. It decides whether the start
     * button is shown and whether an idle device reads as unavailable.
     */
    private var capability = false
    /**
     * Id of a lease the server accepted. pendingLease holds an id that was sent but not yet
     * confirmed, and releaseLease clears whichever slot matches.
     */
    internal var lease: String? = null
    private var pendingLease: String? = null
    /**
     * Active flag from the previous status update; only an active-to-inactive change releases the
     * lease.
     */
    internal var lastActive = false
    /**
     * Reset on each resume and set by the first status update after it.
     */
    private var hasSeenStatus = false
    /**
     * String resource that, when set, replaces the status text in render and send; cleared
     * whenever a start is sent.
     */
    private var headsetNotice: Int? = null
    /**
     * Set when the lease revocation awaited after a stop reports false. render then shows the
     * cloud-stop-unconfirmed text while the device is not busy.
     */
    private var endUnconfirmed = false
    /**
     * Latest revocation returned by releaseLease. A stop with no lease left to release waits on
     * this one instead.
     */
    internal var endRequest: Deferred<Boolean>? = null
    internal var headsetRequired = false
    /**
     * The single in-flight command; most entry points return early while it is active.
     */
    private var command: Job? = null
    /**
     * Both dialogs are kept so that new ones are not stacked on top of them and so that
     * suspendControls can dismiss them.
     */
    private var dialog: FigDialog? = null
    private var consent: FigDialog? = null
    /**
     * True until a route switch succeeds; reset on every resume and before each switch.
     */
    internal var routeStale = true
    /**
     * Tri-state: null until capabilities arrive, and also when the request fails. confirmStart
     * does nothing while it is null.
     */
    internal var keyedSupported: Boolean? = null
    private var legacyAvailable = false
    /**
     * Client and epoch from the latest status callback; null while not resumed. renderRoute and
     * confirmRouteSwitch need it set.
     */
    private var attached: Pair<BleClient, Long>? = null
    /**
     * Updated here only after a successful switchRoute; routeAddress, when set, is appended after
     * a dot in the route label.
     */
    internal var route: ProKeyedLiveRoute? = null
    internal var routeAddress: String? = null
    private var keyedAvailable = false
    internal var keyedConsent: ProLiveClient.KeyedLiveConsent? = null
    /**
     * Tri-state; while null, confirmStart refuses keyed starts and renderManus shows only a
     * placeholder.
     */
    internal var manusSupported: Boolean? = null
    internal var heraAgent: ProServerProfilesControl.Profile? = null
    internal var manusProfile: ProServerProfilesControl.Profile? = null
    /**
     * While true the CONFIGURE action stays disabled; a successful configure clears it.
     */
    internal var manusProfileStale = false
    /**
     * Two gesture labels shown as they stand. A second value of "AGENTLIVE" is what allows the
     * on-device start in confirmStart when this support is true.
     */
    internal var manusGestures: Pair<String, String>? = null
    /**
     * Set to "MANUS" after a successful START and to null after a STOP; STOP is offered only while
     * active with this value.
     */
    internal var liveProvider: String? = null
    /**
     * Raw device diagnostic shown in the technical details of the page layout; cleared at the
     * start of each runManus.
     */
    private var manusTechnicalFailure: String? = null
    internal var manusPage: ManusPage? = null

    /** Switches the panel to the Manus page layout on the next [attach]. */
    fun configureManusPage(
        keyConfigured: () -> Boolean?,
        openKey: () -> Unit,
        openResults: () -> Unit,
    ) {
        manusPage = ManusPage(keyConfigured, openKey, openResults)
    }

    /**
     * Must be called once before the panel is used. It adds the card, wires its buttons and starts
     * a resume-scoped loop that refreshes capabilities and follows device status.
     */
    fun attach(root: LinearLayout, manusActions: LinearLayout? = null) {
        root.addView(section)
        // Only for the page layout set by configureManusPage: it moves the action button out,
        // hides the legacy controls and wires the details toggle.
        manusPage?.let { page ->
            manusActions?.also { actions ->
                (binding.manusAction.parent as ViewGroup).removeView(binding.manusAction)
                actions.addView(binding.manusAction)
            }
            binding.legacyLiveControls.visibility = View.GONE
            // Moves these two views to the end of their parent's child order.
            binding.liveRevoke.bringToFront()
            binding.liveRevocationStatus.bringToFront()
            binding.manusGuide.visibility = View.VISIBLE
            binding.manusResults.visibility = View.VISIBLE
            binding.manusResults.setOnClickListener { page.openResults() }
            binding.manusDetails.visibility = View.VISIBLE
            binding.manusDetails.setOnClickListener {
                // The current visibility decides the toggle. For example, GONE becomes VISIBLE for
                // both views, and the state description switches to the expanded string so
                // accessibility services announce the change.
                val expanded = binding.manusTechnicalState.visibility == View.VISIBLE
                binding.manusTechnicalState.visibility = if (expanded) View.GONE else View.VISIBLE
                binding.manusGestures.visibility = if (expanded) View.GONE else View.VISIBLE
                ViewCompat.setStateDescription(
                    binding.manusDetails,
                    activity.getString(
                        if (expanded) {
                            R.string.pro_manus_details_collapsed
                        } else {
                            R.string.pro_manus_details_expanded
                        },
                    ),
                )
            }
            // Placeholder until the first status update reaches renderManus.
            renderUnconfirmedManus(R.string.pro_manus_first_connect)
        }
        ProKeyedLiveRevocationWorker.resume(activity)
        binding.liveRevoke.setOnClickListener { revokeKeyedConsent() }
        binding.liveRouteSwitch.setOnClickListener { confirmRouteSwitch() }
        // Hidden until render decides whether a start or stop button belongs on screen.
        action.visibility = View.GONE
        binding.liveTitle.setText(
            if (keyedOnly) R.string.pro_keyed_agent_live_gateway else R.string.pro_keyed_agent_live_title,
        )
        if (keyedOnly) status.setText(R.string.pro_keyed_agent_live_gateway_unavailable)
        renderKeyedRevocation()
        section.visibility = View.VISIBLE
        // repeatOnLifecycle runs the block each time the activity reaches RESUMED and cancels it
        // when the activity drops below that. State is therefore reset and capabilities are
        // fetched again after every pause.
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                lastActive = false
                hasSeenStatus = false
                routeStale = true
                // checked turns any failure into null, so a failed request is treated the same as
                // a device with no capabilities.
                val capabilities = checked { client.json(capabilityPath) }
                capability = capabilities != null
                legacyAvailable = capability
                // Uses the null-safe call, so this stays null when the request failed.
                // keyedAvailable uses the nullable receiver and becomes false instead.
                keyedSupported = capabilities?.allows("demo_main_keyed_live")
                keyedAvailable = capabilities.allows("keyed_demo_main_available")
                keyedConsent = capabilities?.let { ProLiveClient.KeyedLiveConsent.from(it) }
                renderKeyedRevocation()
                val observation = transport.observeAgentLiveStatus { observed, current ->
                    attached = current
                    hasSeenStatus = true
                    val active = observed.busy || observed.phase in activePhases
                    // For example, a LIVE update followed by an IDLE one releases the lease; two
                    // IDLE updates in a row do not.
                    if (lastActive && !active) releaseLease()
                    lastActive = active
                    // Captured for this update only. It stays true while the activity is resumed
                    // and the transport still reports this same attachment, so a reconnect
                    // invalidates actions started from an older update.
                    val read = {
                        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                            transport.observationEpoch() == current
                    }
                    // The capability flag doubles as the enabled state. A click stops when a
                    // session is active and otherwise opens the start confirmation.
                    render(observed, capability) {
                        if (active) {
                            send(false, read) { block -> transport.exchange(read, block) }
                        } else {
                            confirmStart(read) { check, block -> transport.exchange(check, block) }
                        }
                    }
                    renderManus(current, observed)
                    renderRoute(active)
                }
                // Keeps the block suspended until the lifecycle leaves RESUMED. The finally block
                // then stops observing, tears down the controls and forgets the attachment.
                try {
                    awaitCancellation()
                } finally {
                    observation.future.cancel(true)
                    suspendControls()
                    attached = null
                }
            }
        }
    }

    /**
     * Cancels the running command, starts revoking any lease, dismisses both dialogs and disables
     * the buttons. It is called when leaving RESUMED and from close.
     */
    fun suspendControls() {
        command?.cancel()
        releaseLease()
        dialog?.dismiss()
        dialog = null
        consent?.dismiss()
        consent = null
        action.isEnabled = false
        binding.manusAction.isEnabled = false
        binding.liveDiagnostic.visibility = View.GONE
    }

    fun close() {
        suspendControls()
        transport.close()
    }

    /**
     * Queues a revocation through the worker. When it is queued and keyed or Manus support is
     * confirmed, the in-flight command is cancelled and the status shows pending. A queue failure
     * surfaces as a diagnostic line.
     */
    private fun revokeKeyedConsent() {
        val queued = ProKeyedLiveRevocationWorker.request(activity, deviceId, account)
        if (queued && (keyedSupported == true || manusSupported == true)) {
            command?.cancel()
            status.setText(R.string.pro_keyed_agent_live_revocation_pending)
        }
        renderKeyedRevocation()
        if (!queued) {
            binding.liveDiagnostic.setText(R.string.pro_keyed_agent_live_revoke_unconfirmed)
            binding.liveDiagnostic.visibility = View.VISIBLE
        }
    }

    /**
     * Hidden only when keyed support is explicitly false (unless Manus support is true) or when
     * the consent is explicitly disabled while no command runs. For example, null support and null
     * consent give true and true, so the button is visible.
     */
    private fun canRequestKeyedRevocation(): Boolean =
        (keyedSupported != false || manusSupported == true) &&
            (keyedConsent?.enabled != false || command?.isActive == true)

    /**
     * The button stays visible but disabled while a revocation is pending, and the pending line
     * shows beside it.
     */
    internal fun renderKeyedRevocation() {
        val pending = ProKeyedLiveRevocationWorker.pending(activity, deviceId, account)
        binding.liveRevoke.visibility = if (canRequestKeyedRevocation()) View.VISIBLE else View.GONE
        binding.liveRevoke.isEnabled = !pending
        binding.liveRevocationStatus.visibility = if (pending) View.VISIBLE else View.GONE
    }

    /**
     * True only for a JSON boolean true; a missing key, a JSON null, a string or a number all give
     * false.
     */
    private fun JsonObject?.allows(key: String): Boolean =
        (this?.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean) == true

    /**
     * True only when the reply carries "accepted" as true; a missing field gives false. Request
     * failures propagate to the caller's checked block.
     */
    internal suspend fun leaseRequest(id: String, verb: String): Boolean =
        client.json(
            leasePath,
            body = JsonObject().apply {
                addProperty("lease_id", id)
                addProperty("action", verb)
            },
            operation = ProCloudOperation.START_PROCESSING,
        ).get("accepted")?.asBoolean == true

    /**
     * By default it targets the confirmed lease, or else the pending one.
     */
    internal fun releaseLease(expected: String? = lease ?: pendingLease): Deferred<Boolean>? {
        // Returns null when the id matches neither slot, for example a stale id after another
        // lease replaced it.
        if (expected == null || (lease != expected && pendingLease != expected)) return null
        // Clears only the slot holding this id and leaves the other untouched.
        lease = lease.takeUnless { it == expected }
        pendingLease = pendingLease.takeUnless { it == expected }
        section.keepScreenOn = false
        // The revocation is kept in endRequest so that a later stop can await it.
        return revokeLease(expected).also { endRequest = it }
    }

    /**
     * Shows the section with only a state text: no action button, no gestures and an empty
     * technical text.
     */
    private fun renderUnconfirmedManus(status: Int) {
        binding.manusControls.visibility = View.VISIBLE
        binding.manusAction.visibility = View.GONE
        binding.manusState.setText(status)
        binding.manusGestures.visibility = View.GONE
        binding.manusTechnicalState.setText("")
    }

    /**
     * Called on every status update to draw the second action row. It chooses STOP, START or
     * CONFIGURE, then sets the label, enabled state and click handler; the page layout adds
     * starter texts and a key shortcut.
     */
    internal fun renderManus(current: Pair<BleClient, Long>, observed: ProAgentLiveStatus) {
        // Hidden until Manus support is confirmed, unless the Manus page owns these controls.
        binding.manusControls.visibility =
            if (manusSupported != true && manusPage == null) View.GONE else View.VISIBLE
        // While support is unknown or false, the page layout shows a placeholder and the plain
        // layout shows nothing more.
        if (manusSupported != true) {
            if (manusPage != null) {
                renderUnconfirmedManus(
                    if (manusSupported == false) {
                        R.string.pro_manus_first_unsupported
                    } else {
                        R.string.pro_agent_live_waiting
                    },
                )
            }
            return
        }
        section.visibility = View.VISIBLE
        // With MANUS as provider, the text shows diagnostics and counters; otherwise it shows the
        // configured host:port, or a dash when no profile is known.
        binding.manusState.text = if (liveProvider == "MANUS") {
            activity.getString(
                R.string.pro_manus_live_state,
                manusDiagnostic(observed),
                observed.transmissionCounters,
            )
        } else {
            activity.getString(
                R.string.pro_manus_live_route,
                manusProfile?.let { "${it.host}:${it.udpPort}" } ?: "—",
            )
        }
        manusGestures?.let { gestures ->
            binding.manusGestures.text = activity.getString(
                R.string.pro_manus_live_gestures,
                gestures.first,
                gestures.second,
            )
        } ?: run {
            binding.manusGestures.text = activity.getString(
                R.string.pro_manus_live_gestures,
                "—",
                "—",
            )
        }
        val active = observed.busy || observed.phase in activePhases
        val manusGateway = client.manusGateway
        // For example: active with provider "MANUS" gives STOP; a profile equal to the gateway
        // gives START; no gateway or a different profile gives CONFIGURE.
        val action = when {
            active && liveProvider == "MANUS" -> ManusAction.STOP
            // A gateway that is already configured can be started directly.
            manusGateway != null && manusProfile == manusGateway -> ManusAction.START
            else -> ManusAction.CONFIGURE
        }
        val status = when (action) {
            ManusAction.CONFIGURE -> R.string.pro_manus_live_configure_hera
            ManusAction.START -> R.string.pro_manus_live_start
            ManusAction.STOP -> R.string.pro_agent_live_stop
        }
        // An active session with no known provider cannot be attributed, so the page layout shows
        // the unconfirmed placeholder and draws no button.
        if (manusPage != null && active && liveProvider == null) {
            renderUnconfirmedManus(R.string.pro_agent_live_unconfirmed)
            return
        }
        manusPage?.let { page ->
            binding.manusTechnicalState.text = listOf(
                activity.getString(
                    R.string.pro_manus_live_route,
                    manusProfile?.let { "${it.host}:${it.udpPort}" } ?: "—",
                ),
                activity.getString(
                    R.string.pro_manus_live_state,
                    manusDiagnostic(observed),
                    observed.transmissionCounters,
                ),
                manusTechnicalFailure,
            ).filterNotNull().joinToString("\n")
            // Gestures follow the expanded state of the technical details.
            binding.manusGestures.visibility =
                if (binding.manusTechnicalState.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            // Key checks matter only when a start is about to be offered.
            val keyNotice = if (action == ManusAction.START) {
                when (page.keyConfigured()) {
                    false -> R.string.pro_manus_first_configure_key
                    null -> R.string.pro_manus_first_check_key
                    true -> null
                }
            } else {
                null
            }
            // The first match wins. For example, a quarantined device reads as failed even while
            // live, and a missing gateway outranks a key notice.
            val starterState = when {
                observed.quarantined || observed.phase == ProAgentLivePhase.FAILED ->
                    R.string.pro_agent_live_failed
                liveProvider == "MANUS" && observed.phase == ProAgentLivePhase.LIVE ->
                    R.string.pro_keyed_agent_live_connected
                action == ManusAction.STOP -> R.string.pro_agent_live_waiting
                manusGateway == null -> R.string.pro_keyed_agent_live_gateway_unavailable
                keyNotice != null -> keyNotice
                action == ManusAction.CONFIGURE -> R.string.pro_manus_live_configure_hera
                manusApproval() == null -> R.string.pro_agent_live_waiting
                else -> R.string.pro_manus_first_ready
            }
            binding.manusState.setText(starterState)
            // Replaces the action with a key shortcut that calls openKey, and returns before the
            // regular listener is set.
            if (keyNotice != null && manusGateway != null && !observed.quarantined) {
                binding.manusAction.setText(keyNotice)
                binding.manusAction.visibility = View.VISIBLE
                binding.manusAction.isEnabled = true
                binding.manusAction.setOnClickListener { page.openKey() }
                return
            }
        }
        binding.manusAction.setText(status)
        // Without a gateway the button is hidden, unless STOP must remain reachable.
        binding.manusAction.visibility =
            if (manusGateway == null && action != ManusAction.STOP) View.GONE else View.VISIBLE
        // For example, CONFIGURE needs IDLE, not busy and a non-stale profile; START also needs a
        // current approval; a quarantined device allows only STOP; STOPPING disables every action.
        binding.manusAction.isEnabled = observed.phase != ProAgentLivePhase.STOPPING &&
            (!observed.quarantined || action == ManusAction.STOP) &&
            (action != ManusAction.CONFIGURE || observed.phase == ProAgentLivePhase.IDLE &&
                observed.busy.not() && !manusProfileStale) &&
            (action != ManusAction.START || manusApproval() != null)
        // STOP runs at once. CONFIGURE and START first pass a disclosure dialog and the consent
        // gate.
        binding.manusAction.setOnClickListener {
            if (action == ManusAction.STOP) {
                runManus(current, action)
                return@setOnClickListener
            }
            // A second tap while either dialog is open does nothing.
            if (dialog?.isShowing == true || consent?.isShowing == true) return@setOnClickListener
            val approval = if (action == ManusAction.START) {
                // The approval is captured at click time, and runManus later compares its stamp
                // with a fresh one.
                manusApproval() ?: return@setOnClickListener
            } else {
                null
            }
            val message = if (action == ManusAction.CONFIGURE) {
                activity.getString(R.string.pro_manus_live_configure_disclosure)
            } else {
                activity.getString(R.string.pro_manus_live_disclosure) +
                    "\n\n" + activity.getString(R.string.pro_keyed_agent_live_standalone_grant) +
                    "\n\n" + activity.getString(R.string.pro_manus_live_history)
            }
            // Its primary action passes the run to the consent gate and keeps the returned dialog
            // in consent so suspendControls can dismiss it.
            dialog = FigDialog.Builder(activity)
                .setTitle(R.string.pro_manus_live_title)
                .setMessage(message)
                .setPrimaryAction(status) {
                    consent = AiConsentGate.ensureAccepted(activity, {
                        runManus(current, action, approval)
                    })
                }
                .show()
        }
    }

    /**
     * Null when the consent has no revocation generation or the worker returns no start stamp;
     * either case keeps START disabled.
     */
    private fun manusApproval(): ManusApproval? {
        val grant = keyedConsent?.revocationGeneration ?: return null
        val stamp = ProKeyedLiveRevocationWorker.startStamp(activity, deviceId, account) ?: return null
        return ManusApproval(grant, stamp)
    }

    /** Whether the page is resumed and still on the attachment [current]. */
    internal fun runManusCurrentPage(current: Pair<BleClient, Long>): Boolean =
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            transport.observationEpoch() == current

    /** For a START, the approval's start stamp must still equal the current one. */
    internal fun admitsStart(start: Boolean, approval: ManusApproval?, current: Pair<BleClient, Long>): Boolean =
        runManusCurrentPage(current) && AiConsentGate.isAccepted() &&
            (!start || approval?.stamp == ProKeyedLiveRevocationWorker.startStamp(activity, deviceId, account))

    /** Ends a Manus session whose start was submitted but never confirmed. */
    internal suspend fun runManusEndedCheck(current: Pair<BleClient, Long>): Boolean =
        ble.withLock { transport.withAgentLiveControl(current) { it.endUnconfirmedManus() } }

    /**
     * Runs one action as the single command under the ble lock. It updates manusProfile or
     * liveProvider only after the device call returns, then re-enables the buttons if the page is
     * still on the same attachment.
     */
    private fun runManus(
        current: Pair<BleClient, Long>,
        operation: ManusAction,
        approval: ManusApproval? = null,
    ) {
        val starting = operation == ManusAction.START
        val manusGateway = client.manusGateway

        fun currentPage(): Boolean =
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                transport.observationEpoch() == current

        fun admitsStart(): Boolean =
            currentPage() && AiConsentGate.isAccepted() &&
                (!starting ||
                    approval?.stamp == ProKeyedLiveRevocationWorker.startStamp(activity, deviceId, account))

        // Gives up when: a non-STOP action has no gateway; START has no approval; another command
        // runs; the page is not current; or a non-STOP action fails admitsStart.
        if (operation != ManusAction.STOP &&
            (manusGateway == null || (starting && approval == null)) || command?.isActive == true ||
            !currentPage() ||
            (operation != ManusAction.STOP && !admitsStart())
        ) return
        // Buttons are disabled before the launch so a second tap cannot start another command.
        action.isEnabled = false
        binding.manusAction.isEnabled = false
        binding.liveRouteSwitch.isEnabled = false
        binding.manusDiagnostic.visibility = View.GONE
        manusTechnicalFailure = null
        binding.manusState.setText(
            if (operation == ManusAction.STOP) R.string.pro_agent_live_stopping else R.string.pro_agent_live_waiting,
        )
        val cancelled = AtomicBoolean()
        // A mutable box written inside the coroutine and read after checked returns.
        val stopSucceeded = Ref.BooleanRef()
        command = activity.lifecycleScope.launch {
            var diagnostic: String? = null
            // done is null on any failure, timeouts included; device diagnostics are caught in
            // diagnostic.
            val done = checked({ diagnostic = it }) {
                when (operation) {
                    ManusAction.CONFIGURE -> {
                        // Uses the gateway read before launch, which the guard above required to
                        // be non-null.
                        val gateway = checkNotNull(manusGateway)
                        ble.withLock { transport.configureManusGateway(current.first, gateway) }
                        manusProfile = gateway
                        manusProfileStale = false
                    }
                    ManusAction.START -> {
                        // Checked again right before the device call; a failed check throws, which
                        // checked turns into the failure path.
                        check(!cancelled.get() && admitsStart())
                        ble.withLock {
                            transport.startManusLive(current.first, checkNotNull(approval).grantGeneration)
                        }
                        liveProvider = "MANUS"
                    }
                    ManusAction.STOP -> {
                        ble.withLock { transport.stopManusLive(current.first) }
                        stopSucceeded.element = true
                        liveProvider = null
                    }
                }
                true
            }
            // UI is touched only when still resumed on the same attachment; otherwise the next
            // status update redraws the row.
            if (currentPage()) {
                if (done == null) {
                    showManusFailure(diagnostic)
                } else if (stopSucceeded.element) {
                    binding.manusDiagnostic.visibility = View.GONE
                }
                binding.manusAction.isEnabled = true
                binding.liveRouteSwitch.isEnabled = true
            }
        }
        // While START runs, the button becomes a cancel button. Cancelling ends the job, because
        // checked rethrows cancellation, so the tail that re-enables the buttons does not run.
        if (starting) {
            binding.manusAction.setText(R.string.cancel)
            binding.manusAction.isEnabled = true
            val job = command
            binding.manusAction.setOnClickListener {
                binding.manusAction.isEnabled = false
                job?.cancel()
            }
        }
    }

    /**
     * Maps known diagnostic codes to messages; null means no device reply explained the failure.
     * In the page layout, other codes go to the technical details and a short failed text is
     * shown.
     */
    internal fun showManusFailure(diagnostic: String?) {
        binding.manusDiagnostic.text = when (diagnostic) {
            null -> activity.getString(R.string.pro_agent_live_unconfirmed)
            "MANUS_KEY_REQUIRED" -> activity.getString(R.string.pro_manus_live_key_required)
            "AGENT_MODE_REQUIRED" -> activity.getString(R.string.pro_manus_first_agent)
            else -> if (manusPage != null) {
                manusTechnicalFailure = diagnostic
                activity.getString(R.string.pro_agent_live_failed)
            } else {
                activity.getString(R.string.pro_device_diagnostic, diagnostic)
            }
        }
        binding.manusDiagnostic.visibility = View.VISIBLE
    }

    /**
     * Opens the start dialog when the current capabilities and route allow a start. It captures
     * the grant and start stamp now, and sends through send only after the consent gate while the
     * page and stamp are unchanged.
     */
    private fun confirmStart(
        read: () -> Boolean,
        exchange: suspend (() -> Boolean, suspend (ProAgentLiveControl) -> Unit) -> Unit,
    ) {
        // Never stacks dialogs, and does nothing once the update that offered the button is stale.
        if (dialog?.isShowing == true || consent?.isShowing == true || !read()) return
        val keyed = keyedSupported ?: return
        // A keyed-only panel needs keyed support, and keyed starts wait until Manus support is
        // known.
        if ((keyedOnly && !keyed) ||
            (keyed && manusSupported == null)
        ) return
        val deviceDefault = keyed && route == ProKeyedLiveRoute.DEVICE_DEFAULT
        // For example, keyed on the HERA route needs keyedAvailable, the device-default route is
        // always allowed, and non-keyed needs legacy availability.
        val available = when {
            keyed -> deviceDefault || (keyedAvailable && route == ProKeyedLiveRoute.HERA)
            else -> legacyAvailable
        }
        if (!available) return
        // A grant is needed only for keyed starts off the device-default route; without one
        // nothing opens.
        val consent = if (keyed && !deviceDefault) keyedConsent ?: return else null
        val startStamp = consent?.let {
            ProKeyedLiveRevocationWorker.startStamp(activity, deviceId, account) ?: return
        }
        // The page must still be current and, with a grant, the start stamp unchanged.
        val checkedRead = {
            read() && (consent == null ||
                startStamp == ProKeyedLiveRevocationWorker.startStamp(activity, deviceId, account))
        }

        // viaButton tells send whether the secondary on-device start was chosen.
        fun verifyConsent(viaButton: Boolean) {
            this.consent = AiConsentGate.ensureAccepted(activity, {
                send(true, checkedRead, viaButton, consent, deviceDefault) { block ->
                    exchange(checkedRead, block)
                }
            })
        }

        dialog = FigDialog.Builder(activity)
            .setTitle(
                if (keyed) {
                    R.string.pro_keyed_agent_live_title
                } else {
                    R.string.pro_agent_live_title
                },
            )
            .setMessage(
                when {
                    deviceDefault -> activity.getString(R.string.pro_agent_live_route_de_disclosure)
                    keyed -> activity.getString(R.string.pro_keyed_agent_live_disclosure) +
                        "\n\n" + activity.getString(R.string.pro_keyed_agent_live_standalone_grant)
                    else -> activity.getString(R.string.pro_agent_live_disclosure)
                },
            )
            .setPrimaryAction(R.string.pro_agent_live_start) {
                verifyConsent(false)
            }
            // With Manus, the on-device start is offered only in the Agent Live gesture mode.
            .apply {
                // Offered whenever Manus support is not true, or when the second gesture label is
                // "AGENTLIVE".
                if (manusSupported != true ||
                    manusGestures?.second == "AGENTLIVE"
                ) {
                    setSecondaryAction(
                        R.string.pro_agent_live_start_on_device,
                    ) { verifyConsent(true) }
                }
            }
            .show()
    }

    /**
     * Starts or stops a session as the single command. A non-keyed start first takes a cloud
     * lease; the device exchange runs under the ble lock; the final status text is then chosen
     * from the outcome.
     */
    private fun send(
        enabled: Boolean,
        read: () -> Boolean,
        viaButton: Boolean = false,
        grant: ProLiveClient.KeyedLiveConsent? = null,
        deviceDefault: Boolean = false,
        exchange: suspend (suspend (ProAgentLiveControl) -> Unit) -> Unit,
    ) {
        // Keyed sessions are those with a grant or on the device-default route, and they take no
        // lease.
        val keyed = grant != null || deviceDefault
        if (command?.isActive == true || !read() || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }
        // A stop starts revoking the current lease, or else reuses the last revocation; a start
        // has none.
        val revocation = if (enabled) null else releaseLease() ?: endRequest
        // A new start clears the results of any earlier session.
        if (enabled) {
            endUnconfirmed = false
            headsetRequired = false
            headsetNotice = null
        }
        action.isEnabled = false
        binding.liveDiagnostic.visibility = View.GONE
        status.setText(
            if (enabled) R.string.pro_agent_live_waiting else R.string.pro_agent_live_stopping,
        )
        command = activity.lifecycleScope.launch {
            val started = Ref.BooleanRef()
            val finalStatus = checked({ diagnostic ->
                if (read()) {
                    binding.liveDiagnostic.text = activity.getString(
                        R.string.pro_device_diagnostic,
                        diagnostic,
                    )
                    binding.liveDiagnostic.visibility = View.VISIBLE
                }
            }) {
                // Only non-keyed starts lease from the cloud; a refused lease throws through check
                // and ends in checked.
                if (enabled && !keyed) {
                    val id = UUID.randomUUID().toString()
                    pendingLease = id
                    check(leaseRequest(id, "start"))
                    // The pending id may have been released meanwhile, for example by
                    // suspendControls, so it is promoted only if still pending.
                    if (pendingLease == id) {
                        pendingLease = null
                        lease = id
                        section.keepScreenOn = true
                    }
                }
                val setLive: suspend (ProAgentLiveControl) -> Unit =
                    { control -> control.setAgentLive(enabled, viaButton, grant, deviceDefault) }
                ble.withLock {
                    exchange(setLive)
                }
                // Marks on-device starts, whose final text is the idle string rather than a status
                // read.
                started.element = enabled && viaButton
                // The status is read again after the exchange, and the result decides the final
                // text.
                transport.agentLiveStatus()
            }
            if (enabled && finalStatus?.phase != ProAgentLivePhase.LIVE) {
                // Without a live session the cloud lease is no longer needed.
                releaseLease()
            }
            // A stop waits for the revocation; a false result marks the cloud end unconfirmed.
            if (!enabled) revocation?.let { endUnconfirmed = !it.await() }
            if (endUnconfirmed) {
                binding.liveStatus.setText(R.string.pro_agent_live_cloud_stop_unconfirmed)
            } else headsetNotice?.let {
                binding.liveStatus.setText(it)
            } ?: if (started.element) {
                binding.liveStatus.setText(R.string.pro_agent_live_idle)
            } else if (finalStatus == null || enabled && !keyed &&
                finalStatus.phase == ProAgentLivePhase.LIVE && lease == null ||
                enabled && finalStatus.phase != ProAgentLivePhase.LIVE &&
                finalStatus.phase != ProAgentLivePhase.FAILED
            ) {
                binding.liveStatus.setText(R.string.pro_agent_live_unconfirmed)
            } else {
                // Drawn with the button disabled; the next status update enables it again.
                render(finalStatus, false) {}
            }
        }
        // Refreshed because a running command keeps the revoke button visible even when the
        // consent is disabled.
        renderKeyedRevocation()
    }

    /**
     * The row appears only with confirmed keyed support, a known route and an attachment.
     * Switching is disabled while a command runs or a session is active.
     */
    private fun renderRoute(canStop: Boolean) {
        val visible = keyedSupported == true && route != null && attached != null
        binding.liveRouteRow.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) return
        binding.liveRoute.text = activity.getString(
            R.string.pro_agent_live_route_label,
            activity.getString(
                when (route) {
                    ProKeyedLiveRoute.HERA -> R.string.pro_agent_live_route_hera
                    ProKeyedLiveRoute.DEVICE_DEFAULT -> R.string.pro_agent_live_route_de
                    ProKeyedLiveRoute.UNKNOWN, null -> R.string.pro_agent_live_route_unknown
                },
            ) + routeAddress?.let { " · $it" }.orEmpty(),
        )
        binding.liveRouteSwitch.isEnabled = command?.isActive != true && !canStop
    }

    /**
     * Captures the attachment when the dialog opens, so a choice made after a reconnect is dropped
     * in switchRoute.
     */
    private fun confirmRouteSwitch() {
        val active = attached ?: return
        if (command?.isActive == true || dialog?.isShowing == true) return
        if (keyedSupported != true) return
        dialog = FigDialog.Builder(activity)
            .setTitle(R.string.pro_agent_live_route_title)
            .setMessage(R.string.pro_agent_live_route_message)
            .setPrimaryAction(R.string.pro_agent_live_route_use_hera) {
                switchAfterConsent(active, ProKeyedLiveRoute.HERA)
            }
            .setSecondaryAction(R.string.pro_agent_live_route_use_de) {
                switchAfterConsent(active, ProKeyedLiveRoute.DEVICE_DEFAULT)
            }
            .show()
    }

    private fun switchAfterConsent(current: Pair<BleClient, Long>, target: ProKeyedLiveRoute) {
        consent = AiConsentGate.ensureAccepted(activity, {
            switchRoute(current, target)
        })
    }

    /**
     * Marks the route stale, asks the device to select the target under the lock, and adopts it
     * only when the device reports true.
     */
    private fun switchRoute(current: Pair<BleClient, Long>, target: ProKeyedLiveRoute) {
        if (command?.isActive == true || transport.observationEpoch() != current) return
        routeStale = true
        binding.liveRouteSwitch.isEnabled = false
        binding.liveDiagnostic.visibility = View.GONE
        command = activity.lifecycleScope.launch {
            val result = checked({ diagnostic ->
                binding.liveDiagnostic.text = activity.getString(
                    R.string.pro_device_diagnostic,
                    diagnostic,
                )
                binding.liveDiagnostic.visibility = View.VISIBLE
            }) {
                ble.withLock { transport.selectKeyedLiveRoute(current.first, target) }.also { selected ->
                    if (selected) {
                        route = target
                        routeStale = false
                    }
                }
            }
            // A false result or an error both land here. The generic failure text is shown only if
            // no device diagnostic is already visible.
            if (result != true) {
                routeStale = true
                if (binding.liveDiagnostic.visibility != View.VISIBLE) {
                    binding.liveDiagnostic.setText(R.string.pro_agent_live_route_failed)
                    binding.liveDiagnostic.visibility = View.VISIBLE
                }
            }
            renderRoute(false)
        }
    }

    /**
     * True only with a headset required, a LIVE phase and a session not using the headset.
     */
    private fun isWrongHeadsetRoute(status: ProAgentLiveStatus): Boolean =
        headsetRequired && status.phase == ProAgentLivePhase.LIVE && !status.usesHeadset

    /**
     * Runs action and turns failures into null. Timeouts must be caught before the general
     * cancellation clause because they are a subclass of it. Other cancellations are rethrown so
     * coroutine cancellation still propagates; device replies report their diagnostic first;
     * Throwables that are not Exceptions still propagate.
     */
    internal suspend fun <T> checked(
        onDeviceFailure: (String) -> Unit = {},
        action: suspend () -> T,
    ): T? = try {
        action()
    } catch (error: TimeoutCancellationException) {
        null
    } catch (error: CancellationException) {
        throw error
    } catch (error: ProDeviceReplyException) {
        onDeviceFailure(error.diagnostic)
        null
    } catch (error: Exception) {
        null
    }

    /**
     * Redraws the main status, title, guide and button from one status. enabled gates the button,
     * and onAction is its click handler.
     */
    private fun render(
        observed: ProAgentLiveStatus,
        enabled: Boolean,
        onAction: () -> Unit,
    ) {
        val message = when (observed.phase) {
            ProAgentLivePhase.IDLE -> if (keyedSupported == true) {
                R.string.pro_manus_first_ready
            } else {
                R.string.pro_agent_live_idle
            }
            ProAgentLivePhase.PREPARING,
            ProAgentLivePhase.CONNECTING,
            -> R.string.pro_agent_live_waiting
            ProAgentLivePhase.LIVE -> when {
                // Unknown keyed support is shown like a keyed session.
                keyedSupported == false -> if (observed.headsetOutput) {
                    R.string.pro_agent_live_headset
                } else {
                    R.string.pro_agent_live_speaker
                }
                else -> R.string.pro_keyed_agent_live_connected
            }
            ProAgentLivePhase.STOPPING -> R.string.pro_agent_live_stopping
            ProAgentLivePhase.FAILED -> R.string.pro_agent_live_failed
        }
        // Overrides in order: an unconfirmed cloud end, quarantine, missing capabilities while
        // idle, then a headset notice.
        status.setText(
            when {
                endUnconfirmed && !observed.busy -> R.string.pro_agent_live_cloud_stop_unconfirmed
                observed.quarantined -> R.string.pro_agent_live_restart
                !capability && observed.phase == ProAgentLivePhase.IDLE -> if (keyedOnly) {
                    R.string.pro_keyed_agent_live_gateway_unavailable
                } else {
                    R.string.pro_agent_live_unavailable
                }
                headsetNotice != null -> headsetNotice!!
                else -> message
            },
        )
        val active = observed.busy || observed.phase in activePhases
        val keyed = keyedSupported == true
        binding.liveTitle.setText(
            when {
                keyedOnly -> R.string.pro_keyed_agent_live_gateway
                keyed -> R.string.pro_keyed_agent_live_title
                else -> R.string.pro_agent_live_title
            },
        )
        binding.liveGuide.setText(
            when {
                keyed -> R.string.pro_keyed_agent_live_guide
                observed.phase != ProAgentLivePhase.LIVE -> R.string.pro_agent_live_guide_idle
                // While keyed support is unknown, a live session uses the connected text as its
                // guide.
                keyedSupported == null -> R.string.pro_keyed_agent_live_connected
                observed.headsetInput -> R.string.pro_agent_live_guide_headset
                else -> R.string.pro_agent_live_guide_card
            },
        )
        // Counters are appended below the guide whenever the device reports any.
        if (observed.transmissionCounters.isNotEmpty()) {
            binding.liveGuide.append("\n${observed.transmissionCounters}")
        }
        action.visibility = if (active || capability) View.VISIBLE else View.GONE
        action.setText(
            if (active) R.string.pro_agent_live_stop else R.string.pro_agent_live_start,
        )
        // For example, a quarantined device still allows stopping an active session, but nothing
        // is allowed while STOPPING.
        action.isEnabled = enabled &&
            (!observed.quarantined || active) &&
            observed.phase != ProAgentLivePhase.STOPPING
        action.setOnClickListener { onAction() }
    }

    internal companion object {
        /**
         * A status counts as active when the device is busy or its phase is in this set.
         */
        val activePhases =
            setOf(
                ProAgentLivePhase.PREPARING,
                ProAgentLivePhase.CONNECTING,
                ProAgentLivePhase.LIVE,
                ProAgentLivePhase.STOPPING,
            )
        /**
         * The two phases outside activePhases; together the two sets cover all six phases.
         */
        val idlePhases =
            setOf(
                ProAgentLivePhase.IDLE,
                ProAgentLivePhase.FAILED,
            )
    }
}
