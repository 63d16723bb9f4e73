/*
 * Shows a banner for the active meeting on the current Pro device target and polls for it while
 * the lifecycle owner is resumed. observe folds three manager flows into one target. collectLatest
 * cancels the running poll loop and starts a new one whenever that target changes. Each loop binds
 * to an account epoch, refreshes auth when needed, then fetches and decodes meetings to update the
 * label, visibility and click handler. isSessionValid is rechecked around each suspension so that
 * results for an old account or target are dropped.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The view's click listener is replaced or cleared on every state change, so any listener the
 * caller sets on view will be overwritten.
 */
internal class ProHomeMeetingBanner(
    private val view: View,
    private val label: TextView,
    private val manager: BleDeviceManager
) {
    /**
     * Only the poll loop writes available, through setAvailable; presentationSuppressed is changed
     * only by callers of setPresentationSuppressed.
     */
    private var available = false
    private var presentationSuppressed = false

    fun setPresentationSuppressed(suppressed: Boolean) {
        presentationSuppressed = suppressed
        renderVisibility()
    }

    private fun setAvailable(value: Boolean) {
        available = value
        renderVisibility()
    }

    /**
     * The view is visible only when both flags allow it. For example, available=true with
     * suppressed=true gives GONE. Suppression leaves available untouched, so lifting it shows the
     * banner again at once, without waiting for the next poll.
     */
    private fun renderVisibility() {
        view.visibility =
            if (available && !presentationSuppressed) View.VISIBLE else View.GONE
    }

    /** Polls the active meeting of the current Pro target while [owner] is resumed. */
    fun observe(owner: LifecycleOwner) {
        owner.lifecycleScope.launch {
            // repeatOnLifecycle cancels this block when the owner drops below RESUMED and restarts
            // it on resume, so no polling happens while the owner is paused.
            owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                combine(
                    manager.activeDeviceRef,
                    manager.boundDevices,
                    manager.accountDeviceBindingStatus
                ) { _, _, _ ->
                    // Re-key on identity/binding/ownership changes.
                    ProDeviceEntry.targetFor(manager)
                }.distinctUntilChanged()
                    .collectLatest { target ->
                        setAvailable(false)
                        // Reset before the new target's first poll so that a listener bound to the
                        // previous target's meeting cannot fire.
                        view.setOnClickListener(null)
                        if (target == null) return@collectLatest
                        val gate = AccountEpochGates.get(view.context)
                        // Bind this poll to the current account epoch; without an owner there is nothing to show.
                        val epoch = gate.snapshot().ownerFingerprint
                            ?.let { gate.capture(it) } ?: return@collectLatest
                        val auth = HybridAuthManager.getInstance(view.context)
                        // valid runs the same epoch-and-target check as the loop. bearer calls
                        // auth.getAuthToken() each time it is invoked, instead of capturing a
                        // token now, so it sees tokens refreshed later in the loop.
                        val client = ProLiveClient(
                            valid = { isSessionValid(gate, epoch, target) },
                            bearer = { auth.getAuthToken() }
                        )
                        try {
                            while (isActive) {
                                // Returning ends this target's loop and runs the finally block;
                                // polling resumes only when the combined flow emits a different
                                // target.
                                if (!isSessionValid(gate, epoch, target)) return@collectLatest
                                // Refresh the session first when it is about to expire or there is no token.
                                try {
                                    if ((auth.getTokenManager().getCurrentSession()
                                            ?.isExpiringSoon() == true) || auth.getAuthToken() == null
                                    ) {
                                        auth.refreshToken()
                                    }
                                } catch (ex: CancellationException) {
                                    // Cancellation is rethrown so that a target change or
                                    // lifecycle stop is not swallowed by the generic catch below.
                                    throw ex
                                } catch (_: Exception) {
                                    // If the refresh fails, the banner is hidden and the meetings
                                    // request is skipped; the refresh is retried after 10 seconds.
                                    setAvailable(false)
                                    view.setOnClickListener(null)
                                    delay(10_000)
                                    continue
                                }
                                // Success or failure schedules the next poll.
                                var fastPoll = false
                                // nextDelay is 3 s while a meeting is active and 10 s otherwise.
                                val nextDelay = try {
                                    val meeting = ProMeetingWire.active(
                                        client.json(
                                            "/v3/devices/${target.deviceId}/meetings",
                                            ProMeetingWire.recordingOutcomeQuery
                                        ).getAsJsonArray("meetings")
                                            ?.map {
                                                // A missing "meetings" array yields an empty list. A
                                                // response that is not a JSON object throws and takes
                                                // the failure path below.
                                                ProMeetingWire.decode(it.asJsonObject, target.deviceId)
                                            }.orEmpty()
                                    )
                                    // A suspending response must not expose stale content or act under a new account epoch.
                                    if (!isSessionValid(gate, epoch, target)) return@collectLatest
                                    setAvailable(meeting != null)
                                    fastPoll = meeting != null
                                    if (meeting != null) {
                                        // Any state other than the three listed, including an
                                        // unknown one, shows the prepared text.
                                        label.text = "Card Pro · " + view.context.getString(
                                            when (meeting.state) {
                                                "recording" -> R.string.pro_flow_recording
                                                "processing" -> R.string.pro_flow_processing
                                                "reconnecting" -> R.string.pro_flow_reconnecting
                                                else -> R.string.pro_flow_prepared
                                            }
                                        )
                                        view.setOnClickListener {
                                            // This is checked again on click because the listener
                                            // outlives the poll that set it until the next poll or
                                            // loop end clears it.
                                            if (isSessionValid(gate, epoch, target)) {
                                                view.context.startActivity(
                                                    ProDemoActivity.createIntent(
                                                        view.context,
                                                        target,
                                                        meeting.id
                                                    )
                                                )
                                            }
                                        }
                                    } else {
                                        view.setOnClickListener(null)
                                    }
                                    if (meeting != null) 3_000L else 10_000L
                                } catch (ex: CancellationException) {
                                    throw ex
                                } catch (_: Exception) {
                                    setAvailable(false)
                                    view.setOnClickListener(null)
                                    // fastPoll is assigned only after the request and decode
                                    // succeed. A failure in client.json or decode therefore leaves
                                    // it false and waits 10 s.
                                    if (fastPoll) 3_000L else 10_000L
                                }
                                // delay is cancellable, so collectLatest or a lifecycle stop can
                                // interrupt the wait and move straight into the finally block.
                                delay(nextDelay)
                            }
                        } finally {
                            // Always close the client and hide the entry when the loop ends.
                            client.close()
                            setAvailable(false)
                            view.setOnClickListener(null)
                        }
                    }
            }
        }
    }

    /** True while the captured account epoch is still current and the Pro target is unchanged. */
    private fun isSessionValid(
        gate: AccountEpochGate,
        epoch: AccountEpochToken,
        target: CellularUploadTarget
    ): Boolean = gate.isTokenValid(epoch) && ProDeviceEntry.targetFor(manager) == target
}
