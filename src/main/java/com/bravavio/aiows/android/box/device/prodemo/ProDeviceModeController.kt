/*
 * Shows and changes a connected device's operating mode in one settings row. bind wires the row's
 * click to a choice dialog and starts a loop that, while the activity is started, polls the mode
 * every four seconds over a short-lived ProDemoTransport. The loop skips its poll while the
 * mode-change job in editing is running. Both the poll and the change write to the row only if
 * ProDeviceEntry.targetFor still returns the target they started with, so a device switch during a
 * call leaves the row alone. Only the most recently shown dialog is tracked, and dismiss closes
 * it.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceBindingState
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class ProDeviceModeController(
    private val host: FragmentActivity,
    private val row: View
) {
    internal val manager: BleDeviceManager = BleDeviceManager.getInstance(host)
    private val value: TextView = row.findViewById(R.id.proModeValue)
    private val source: TextView = row.findViewById(R.id.proModeSource)
    /**
     * Target of the last refresh. renderVisibility compares it with the current target and resets
     * the row to unknown when they differ.
     */
    private var snapshotTarget: CellularUploadTarget? = null
    /**
     * Running mode-change coroutine. Both the poll loop and showChoices skip their work while it
     * is active.
     */
    private var editing: Job? = null
    /**
     * Last dialog shown, either the chooser or a failure message. showFailure overwrites it, so
     * dismiss closes only the newest one.
     */
    private var dialog: AlertDialog? = null

    fun bind() {
        row.setOnClickListener { showChoices() }
        host.lifecycleScope.launch {
            host.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Poll the device mode, skipping while a mode change is in flight.
                while (isActive) {
                    // A null job, meaning no change has started yet, counts as idle.
                    if (editing?.isActive != true) refresh()
                    delay(4000L)
                }
            }
        }
    }

    fun renderVisibility() {
        row.visibility = if (ProDeviceEntry.targetFor(manager) == null) View.GONE else View.VISIBLE
        if (snapshotTarget != ProDeviceEntry.targetFor(manager)) {
            value.setText(R.string.pro_mode_unknown)
            source.setText(R.string.pro_mode_connect)
        }
    }

    private suspend fun refresh() {
        val target = ProDeviceEntry.targetFor(manager)
        renderVisibility()
        if (target == null) return
        // Stored before the link check so that later renderVisibility calls keep the row's text
        // for this same target.
        snapshotTarget = target
        if (!manager.isControlLinkReady()) {
            value.setText(R.string.pro_mode_unknown)
            source.setText(R.string.pro_mode_connect)
            return
        }
        val transport = ProDemoTransport(host, target)
        try {
            // parseMode yields a (mode, source) pair in the shape render expects.
            val snapshot = transport.withAgentControl { ProAgentControl.parseMode(it.mode()) }
            if (ProDeviceEntry.targetFor(manager) == target) render(snapshot)
        } catch (_: TimeoutCancellationException) {
            if (ProDeviceEntry.targetFor(manager) == target) render(null)
        } catch (error: CancellationException) {
            // Rethrown so that real cancellation, such as leaving STARTED, stops the loop rather
            // than showing a retry hint.
            throw error
        } catch (_: Exception) {
            if (ProDeviceEntry.targetFor(manager) == target) {
                value.setText(R.string.pro_mode_unknown)
                source.setText(R.string.pro_mode_retry)
            }
        } finally {
            // Runs on every path, including cancellation, so each poll opens and closes its own
            // transport.
            transport.close()
        }
    }

    /**
     * For example, ("AGENT", "PHYSICAL") shows agent and physical, while null or unrecognised
     * values fall back to unknown and retry.
     */
    private fun render(snapshot: Pair<String, String>?) {
        value.setText(
            when (snapshot?.first) {
                "NORMAL" -> R.string.pro_mode_normal
                "AGENT" -> R.string.pro_mode_agent
                else -> R.string.pro_mode_unknown
            }
        )
        source.setText(
            when (snapshot?.second) {
                "OVERRIDE" -> R.string.pro_mode_app
                "PHYSICAL" -> R.string.pro_mode_physical
                else -> R.string.pro_mode_retry
            }
        )
    }

    private fun showChoices() {
        if (editing?.isActive == true) return
        val target = ProDeviceEntry.targetFor(manager) ?: return
        // Closes any earlier dialog so only one chooser is tracked.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(host)
            .setTitle(R.string.pro_mode_title)
            .setItems(
                buildList {
                    // Item order matters: indices 0–2 pick a mode from the list at the mode lookup
                    // below, and indices 3 and 4 open ProVoiceActivity instead.
                    add(host.getString(R.string.pro_mode_normal))
                    add(host.getString(R.string.pro_mode_agent))
                    add(host.getString(R.string.pro_mode_follow))
                    add(host.getString(R.string.pro_keyed_agent_live_gateway))
                    // The fifth item appears only when the live endpoint base parses as a URL and
                    // the gateway gives an endpoint for it.
                    val cloudBase = ProLiveClient.endpointBase().toHttpUrlOrNull()
                    if (cloudBase?.let(ProManusGateway::endpoint) != null) {
                        add(host.getString(R.string.pro_manus_first_title))
                    }
                }.toTypedArray()
            ) { _, which ->
                if (which == 3) {
                    host.startActivity(ProVoiceActivity.createIntent(host, target, keyedOnly = true))
                    return@setItems
                }
                if (which == 4) {
                    host.startActivity(
                        ProVoiceActivity.createIntent(
                            host,
                            target,
                            manusOnly = true
                        )
                    )
                    return@setItems
                }
                editing = host.lifecycleScope.launch {
                    val transport = ProDemoTransport(host, target)
                    try {
                        // Rechecked because the target or link may have changed between opening
                        // the dialog and the tap. A failing check lands in the generic catch as
                        // BLE_UNCONFIRMED.
                        check(ProDeviceEntry.targetFor(manager) == target && manager.isControlLinkReady())
                        val current = manager.getCurrentDevice()?.device
                            ?: error("offline")
                        // The connected device's MAC must match the target's once both are
                        // normalized, so a change is never sent to a different device.
                        check(
                            DeviceBindingState.normalizeMac(current.address) ==
                                DeviceBindingState.normalizeMac(target.deviceMac.orEmpty())
                        )
                        // which = 2 maps to "AUTO", which is the follow item in the dialog.
                        val mode = listOf("NORMAL", "AGENT", "AUTO")[which]
                        // The device's reply is rendered rather than the requested mode, so the
                        // row shows what was actually applied.
                        val applied = transport.withAgentControl {
                            it.changeModeWhenIdle(mode)
                        }
                        if (ProDeviceEntry.targetFor(manager) == target) render(applied)
                    } catch (_: TimeoutCancellationException) {
                        if (ProDeviceEntry.targetFor(manager) == target) {
                            render(null)
                            // Shown only while the target is unchanged, so a stale failure does
                            // not pop up for another device.
                            showFailure("BLE_TIMEOUT")
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        if (ProDeviceEntry.targetFor(manager) == target) {
                            value.setText(R.string.pro_mode_unknown)
                            source.setText(R.string.pro_mode_retry)
                            // A device reply exception carries its own code. Any other failure is
                            // reported as BLE_UNCONFIRMED.
                            val diagnostic =
                                (error as? ProDeviceReplyException)?.diagnostic ?:
                                    "BLE_UNCONFIRMED"
                            showFailure(diagnostic)
                        }
                    } finally {
                        transport.close()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showFailure(diagnostic: String) {
        // Replaces the chooser reference so dismiss closes this message instead.
        dialog = AlertDialog.Builder(host)
            .setMessage(
                host.getString(R.string.pro_mode_failed) +
                    "\n\n" + host.getString(R.string.pro_device_diagnostic, diagnostic)
            )
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Clears the reference so a later showChoices does not dismiss an already closed dialog.
     */
    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
