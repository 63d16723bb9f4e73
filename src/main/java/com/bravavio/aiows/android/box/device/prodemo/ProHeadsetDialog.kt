package com.bravavio.aiows.android.box.device.prodemo

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.SystemClock
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import com.bravavio.aiows.android.common.dialog.FigDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Longest wait for the headset to report a connection. */
private const val CONNECT_WAIT_MAX_MS = 32_000L

/** How long a connected saved headset must stay connected before it counts. */
private const val SAVED_CONFIRM_MIN_MS = 4_000L

/** Longest scan window. */
private const val SCAN_WAIT_MAX_MS = 22_000L

/**
 * Dialog that scans for, connects, reconnects and forgets the Pro headset
 * through [ProDemoTransport].
 *
 * - [request] is the only entry that touches the transport.
 * - Pro-owned state ([stage]/[saved]/[results]) is rendered with controls only
 *   while the caller is attached to the current observation.
 */
class ProHeadsetDialog(
    private val activity: AppCompatActivity,
    target: CellularUploadTarget
) {
    internal val transport = ProDemoTransport(activity, target)
    /**
     * Captured once, when the dialog is built. Later epochs are compared against it, so a replaced
     * observation never becomes attached again for this dialog instance.
     */
    internal val attachment = transport.observationEpoch()
    private val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    internal var dialog: FigDialog? = null
    internal var job: Job? = null
    private var observer: Job? = null
    internal var stage: ProHeadsetStage? = null
    internal var available = false
    internal var failureDetail: String? = null
    internal var message: Int? = null
    private var saved: ProHeadset? = null
    internal var results: List<ProHeadset>? = null
    internal var scanSelection: ProHeadset? = null
    private var forgetConfirmation: FigDialog? = null

    val isShowing get() = dialog?.isShowing == true

    fun dismiss() {
        dialog?.dismiss()
    }

    /** Inputs of the last render; a render with unchanged inputs is skipped. */
    private var lastRender: Presentation? = null

    private data class Presentation(
        val progress: Int?,
        val busy: Boolean,
        val stage: ProHeadsetStage?,
        val saved: ProHeadset?,
        val results: List<ProHeadset>?,
        val available: Boolean,
        val attached: Boolean,
        val failureDetail: String?
    )

    fun show() {
        dialog = FigDialog.Builder(activity)
            .setTitle(R.string.pro_headset_title)
            .setCustomContent(content)
            .setSecondaryAction(activity.getString(android.R.string.ok)) {}
            .setOnDismissListener {
                // Dismissing the dialog also closes any open forget confirmation, stops
                // observation and the running action, and closes the transport, so no background
                // I/O outlives the dialog.
                forgetConfirmation?.dismiss()
                observer?.cancel()
                job?.cancel()
                transport.close()
                dialog = null
            }
            .show()
        run(R.string.pro_headset_checking) { refresh() }
        // Track observation changes so the refresh affordance/state follow
        // appearance, loss and replacement inside an already-open dialog.
        val bleManager = BleDeviceManager.getInstance(activity)
        observer = activity.lifecycleScope.launch {
            // The last progress and busy values are replayed so that only the attached state and
            // what depends on it can change; no transport I/O runs here. Before the first render
            // lastRender is null and nothing is drawn.
            bleManager.devicesFlow.collect { lastRender?.let { render(it.progress, it.busy) } }
        }
    }

    /** The sole direct-I/O entry; throws when there is no attachment. */
    internal suspend fun <T> request(operation: suspend ProHeadsetControl.() -> T): T =
        transport.withHeadsetControl(checkNotNull(attachment), operation)

    internal suspend fun refresh() {
        stage = request { headsetStage() }
        saved = request { savedHeadset() }
        available = true
    }

    private fun run(progress: Int, action: suspend () -> Unit) {
        // At most one action runs at a time; taps while a job is active are dropped, not queued.
        if (job?.isActive == true) return
        if (attachment == null || transport.observationEpoch() != attachment) {
            // No trustworthy link: prior readings are void, so blank the
            // saved/results pane rather than leave stale rows on screen.
            showUnconfirmed()
            render(R.string.pro_headset_link, false)
            return
        }
        // Only a scan clears the listed results; other actions keep them until they finish.
        if (progress == R.string.pro_headset_scanning) results = null
        // A fresh operation starts with no diagnostic carried over.
        message = null
        failureDetail = null
        render(progress, true)
        // The job is tied to the activity lifecycle scope, so it is also cancelled when the
        // activity is destroyed.
        job = activity.lifecycleScope.launch { runAction(action, progress) }
    }

    /** Entering an uncertain state invalidates everything learned from the last
     *  good observation, not just the stage readings. */
    internal fun showUnconfirmed() {
        // The message states whether a previously good reading was lost or none was ever made; the
        // flag is read before it is reset.
        message = if (available) R.string.pro_headset_unconfirmed
        else R.string.pro_headset_unavailable
        available = false
        stage = null
        saved = null
        results = null
    }

    internal suspend fun scan() {
        results = null
        request { startScan() }
        val deadline = SystemClock.elapsedRealtime() + SCAN_WAIT_MAX_MS
        var sawScan = false
        var startedConnection = false
        while (SystemClock.elapsedRealtime() < deadline) {
            // With a 22 s window and 1.5 s polls there are at most about 14 iterations. The
            // selection is checked after each delay, so a tap waits up to 1.5 s.
            delay(1500)
            // Once a row is tapped the scan window stops; the choice is acted on
            // before the next poll's I/O.
            val chosen = scanSelection
            // startedConnection makes a busy rejection of the chosen row count as the one attempt.
            // Polling continues, and the choice is used again after the window in the sawScan
            // branch below.
            if (chosen != null && !startedConnection) {
                val connected = try {
                    request { connectFound(chosen) }
                    true
                } catch (e: ProDemoQueryBusyException) {
                    false
                }
                if (connected) {
                    awaitConnectionWithRetry(chosen)
                    return
                }
                // A busy headset is not link loss: stop retrying the selection
                // and keep polling.
                startedConnection = true
            }
            stage = request { headsetStage() }
            val current = stage
            if (current?.number == 2) {
                sawScan = true
                // Only a busy gate is swallowed here; a later cycle retries it.
                if (scanSelection == null) try {
                    val found = request { readScanResults() }
                    if (results != found) {
                        results = found
                        // Repaint the list only while it is still selectable.
                        if (scanSelection == null) render(R.string.pro_headset_scanning, true)
                    }
                } catch (e: ProDemoQueryBusyException) {
                    // Full decode is best-effort; a later cycle retries it.
                }
            }
            // Stage 7 ends the scan window.
            if (current?.number == 7) break
            // Once our scan was seen, leaving stage 2 ends the window early.
            if (sawScan && current?.number != 2) break
        }
        val final = stage
        // Stage 7 is terminal: the list is dropped and the stage's own status and diagnostic are
        // shown.
        if (final?.number == 7) {
            results = null
            return
        }
        // Our scan was seen and then ended. A pending selection wins; otherwise the final list is
        // read once and the state refreshed.
        if (sawScan && final?.number != 2) {
            val chosen = scanSelection
            if (chosen != null) {
                connect(chosen)
                return
            }
            results = request { readScanResults() }
            refresh()
            val selected = scanSelection
            if (selected != null) connect(selected)
            return
        }
        // Reached when the window expired with stage 2 never seen, or with the scan still in stage
        // 2.
        results = null
        message = R.string.pro_headset_unconfirmed
    }

    internal suspend fun connect(headset: ProHeadset) {
        request { connectFound(headset) }
        awaitConnectionWithRetry(headset)
    }

    /** Waits for the connection and, when the resulting stage allows it,
     *  re-issues the connection once. */
    private suspend fun awaitConnectionWithRetry(headset: ProHeadset) {
        awaitConnection(headset)
        val current = stage
        // A null stage or a refusal from mayRetryConnection leaves the outcome of the first wait
        // as it is.
        if (current?.mayRetryConnection(headset.mac) != true) return
        // A short pause before connectPaired is re-issued once.
        delay(350)
        if (request { connectPaired(headset) }) {
            message = null
            render(R.string.pro_headset_connecting, true)
            awaitConnection(headset)
            return
        }
        // connectPaired returned false: one refresh decides whether the link came up anyway.
        refresh()
        message = null
        if (stage?.isConnectedTo(headset.mac) == true) finishConnection(headset)
    }

    /** Polls the headset stage until it is connected to [headset], fails or the
     *  wait times out. */
    private suspend fun awaitConnection(headset: ProHeadset) {
        val deadline = SystemClock.elapsedRealtime() + CONNECT_WAIT_MAX_MS
        var linkedAt: Long? = null
        while (SystemClock.elapsedRealtime() < deadline) {
            // 32 s window at 1 s per poll gives at most about 32 stage reads.
            delay(1000)
            val current = request { headsetStage() }
            stage = current
            if (current.number == 7) {
                // Reasons 1 and 2 get concrete retry guidance instead of a bare code.
                if (current.reason in 1..2) {
                    // A null saved headset makes this comparison false, so the pairing hint is
                    // used. The MAC comparison ignores case.
                    message = if (saved?.mac.equals(headset.mac, true)) {
                        R.string.pro_headset_saved_retry
                    } else {
                        R.string.pro_headset_pairing_retry
                    }
                }
                return
            }
            when {
                current.isConnectedTo(headset.mac) -> {
                    // A connected reading must either be stage 6 or last long
                    // enough before it counts as success.
                    saved = request { savedHeadset() }
                    val now = SystemClock.elapsedRealtime()
                    // The first connected reading stamps linkedAt, and any non-connected reading
                    // clears it. With 1 s polls, connected readings at 1, 2, 3, 4 and 5 s succeed
                    // at 5 s (5 − 1 = 4 s ≥ 4000 ms) unless stage 6 is reported earlier.
                    val since = linkedAt ?: now.also { linkedAt = it }
                    if (current.number == 6 || now - since >= SAVED_CONFIRM_MIN_MS) {
                        finishConnection(headset)
                        return
                    }
                }
                else -> linkedAt = null
            }
            render(R.string.pro_headset_connecting, true)
        }
        // One read of the final state after the timeout.
        refresh()
        if (stage?.isConnectedTo(headset.mac) == true) {
            finishConnection(headset)
            return
        }
        // A stage-7 terminal keeps its own classified code.
        if (stage?.number == 7) return
        message = R.string.pro_headset_unconfirmed
        // For example, stage 3 with reason 0 yields "CONNECT_TIMEOUT · MCU&HEADSET&STAGE&3&0";
        // with no stage at all, just "CONNECT_TIMEOUT".
        failureDetail = stage?.let { "CONNECT_TIMEOUT · MCU&HEADSET&STAGE&${it.number}&${it.reason}" }
            ?: "CONNECT_TIMEOUT"
    }

    private suspend fun finishConnection(headset: ProHeadset) {
        results = null
        // finishPairing is sent only when the connected headset matches the saved record; an
        // unmatched connection just clears the list.
        if (saved?.mac.equals(headset.mac, true)) request { finishPairing(headset) }
    }

    private fun confirmForget(headset: ProHeadset) {
        // Only one confirmation at a time, and never while an action runs.
        if (job?.isActive == true || forgetConfirmation?.isShowing == true) return
        forgetConfirmation = FigDialog.Builder(activity)
            .setTitle(R.string.pro_headset_forget)
            .setMessage(activity.getString(R.string.pro_headset_forget_confirm, headset.name ?: headset.mac))
            .setSecondaryAction(R.string.cancel)
            .setPrimaryAction(R.string.pro_headset_forget, FigDialog.ActionTone.DESTRUCTIVE) {
                run(R.string.pro_headset_forgetting) { forget(headset) }
            }
            .setOnDismissListener { forgetConfirmation = null }
            .show()
    }

    internal suspend fun forget(headset: ProHeadset) {
        val result = try {
            request { clearHeadsetBinding(headset) }
        } catch (e: ProHeadsetForgetBusy) {
            // The headset is busy: adopt its current stage and ask for a fresh
            // confirmation; a destructive write is never retried automatically.
            stage = e.stage
            message = R.string.pro_headset_busy
            return
        }
        results = null
        when (result) {
            ProHeadsetForgetResult.CLEARED -> {
                // Clear wins over every other reading: zero them all so stale
                // stage/saved rows cannot look "still bound".
                saved = null
                stage = null
                message = R.string.pro_headset_forget_done
            }
            ProHeadsetForgetResult.RETAINED -> message = R.string.pro_headset_forget_retained
            // An unconfirmed clear voids all readings, and the next render offers only a refresh.
            ProHeadsetForgetResult.UNCONFIRMED -> showUnconfirmed()
            ProHeadsetForgetResult.SAVED_CHANGED -> {
                refresh()
                message = R.string.pro_headset_forget_changed
            }
        }
    }

    internal fun render(progress: Int?, busy: Boolean) {
        val attached = attachment != null && transport.observationEpoch() == attachment
        // failureDetail takes precedence; otherwise a diagnostic exists only for a stage-7
        // reading.
        val diagnostic = failureDetail
            ?: stage?.takeIf { it.number == 7 }
                ?.let { "MCU&HEADSET&STAGE&${it.number}&${it.reason}" }
        // A render whose inputs did not change keeps the current views.
        val rendered = Presentation(progress, busy, stage, saved, results, available, attached, diagnostic)
        // Repaints from the flow collector pass the same progress and busy flags, so this check
        // lets them through only when something else changed, such as the attached flag after the
        // observation epoch moves.
        if (rendered == lastRender) return
        lastRender = rendered
        content.removeAllViews()
        saved?.let {
            label(activity.getString(R.string.pro_headset_saved, it.name ?: it.mac), emphasized = true)
        }
        val text = when (val current = stage) {
            // Reason 6 on the saved headset gets its own device connection message;
            // anything else falls to the classified status message.
            null -> null
            else -> if (current.number == 7 && current.reason == 6 && current.mac?.let {
                    it.equals(saved?.mac, ignoreCase = true)
                } == true) R.string.pro_headset_device_connection_error
            else proHeadsetStatusMessage(current.number, current.reason)
        }
        (progress ?: text)?.let { label(activity.getString(it), emphasized = saved == null) }
        // The diagnostic is selectable text, shown only when attached and idle.
        if (attached && !busy && diagnostic != null) {
            label(activity.getString(R.string.pro_device_diagnostic, diagnostic), selectable = true)
        }
        if (busy) {
            content.addView(LinearProgressIndicator(activity).apply { isIndeterminate = true })
            // Scan results render live while scanning, and only when attached.
            if (attached && progress == R.string.pro_headset_scanning) {
                // During a scan an empty list shows nothing, because the empty label is limited to
                // the idle view.
                showResults(scanning = true)
            }
            return
        }
        if (!attached) {
            // Detached and idle: no controls at all.
            return
        }
        when {
            !available -> {
                button(R.string.pro_headset_refresh, primary = true) {
                    run(R.string.pro_headset_checking) { refresh() }
                }
                return
            }
        }
        // Stage numbers 2–4 and 5–6 replace the general controls and return early. Other stages,
        // or a null stage, fall through to the saved, scan and refresh controls.
        when (stage?.number) {
            2, 3, 4 -> {
                // The headset is scanning or connecting: only offer a refresh.
                button(R.string.pro_headset_refresh) {
                    run(R.string.pro_headset_checking) { refresh() }
                }
                return
            }
            5, 6 -> {
                // Without a saved headset, or with a different one connected,
                // the pairing is flagged as not confirmed.
                val connectedMac = stage?.mac
                val record = saved
                // A null connected MAC with a saved record is not flagged.
                if (record == null || (connectedMac != null && !connectedMac.equals(record.mac, true))) {
                    label(R.string.pro_headset_pairing_not_confirmed)
                }
                button(R.string.pro_headset_disconnect) {
                    run(R.string.pro_headset_checking) {
                        request { disconnect() }
                        refresh()
                    }
                }
                button(R.string.pro_headset_refresh) {
                    run(R.string.pro_headset_checking) { refresh() }
                }
                return
            }
        }
        // forget_done is a message, not a progress value. Whether it reaches this comparison
        // depends on what render is called with.
        if (results == null && progress != R.string.pro_headset_forget_done) {
            if (saved == null) {
                label(R.string.pro_headset_pairing_guide)
            }
            // A failed manual attempt already showed a specific retry/pairing
            // message — do not immediately follow it with generic copy.
            else if (progress !in setOf(
                    R.string.pro_headset_pairing_retry,
                    R.string.pro_headset_saved_retry
                )
            ) {
                label(R.string.pro_headset_manual_connect_guide)
            }
        }
        saved?.let { record ->
            button(R.string.pro_headset_reconnect, primary = true) {
                run(R.string.pro_headset_connecting) { connect(record) }
            }
            button(R.string.pro_headset_forget) { confirmForget(record) }
        }
        // Scanning leads only while no headset is saved and nothing is listed.
        button(
            R.string.pro_headset_scan,
            primary = saved == null && results.isNullOrEmpty()
        ) {
            run(R.string.pro_headset_scanning) { scan() }
        }
        button(R.string.pro_headset_refresh) {
            run(R.string.pro_headset_checking) { refresh() }
        }
        showResults(scanning = false)
    }

    private fun showResults(scanning: Boolean) {
        val items = results ?: return
        if (items.isEmpty()) {
            if (!scanning) label(R.string.pro_headset_empty)
            return
        }
        label(R.string.pro_headset_found)
        items.forEach { headset ->
            // The address tail tells apart devices with the same name.
            button(
                activity.getString(
                    R.string.pro_headset_found_item,
                    headset.name ?: headset.mac,
                    headset.mac.takeLast(5)
                )
            ) {
                if (!scanning) {
                    run(R.string.pro_headset_connecting) { connect(headset) }
                } else if (scanSelection == null && lastRender?.let {
                        it.progress == R.string.pro_headset_scanning &&
                            transport.observationEpoch() == attachment
                    } == true
                ) {
                    // A tap from a stale list or a replaced link is ignored.
                    scanSelection = headset
                    // Switching to the connecting view stops the list from being drawn, so a
                    // second tap cannot arrive.
                    render(
                        R.string.pro_headset_connecting,
                        busy = true
                    )
                }
            }
        }
    }

    private fun label(id: Int) = label(activity.getString(id))

    private fun label(
        text: String,
        emphasized: Boolean = false,
        selectable: Boolean = false
    ) {
        content.addView(TextView(activity).apply {
            setText(text)
            if (selectable) setTextIsSelectable(true)
            textSize = if (emphasized) 15f else 13f
            if (emphasized) typeface = Typeface.DEFAULT_BOLD
            setTextColor(
                ContextCompat.getColor(
                    activity,
                    if (emphasized) R.color.dd_text_title else R.color.dd_text_meta
                )
            )
            // 6 dp is converted to pixels and truncated; at density 2.75 that gives 16 px.
            val pad = (6 * resources.displayMetrics.density).toInt()
            setPadding(0, pad, 0, pad)
        })
    }

    private fun button(id: Int, primary: Boolean = false, action: () -> Unit) =
        button(activity.getString(id), primary, action)

    private fun button(title: String, primary: Boolean = false, action: () -> Unit) {
        content.addView(
            MaterialButton(
                activity,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle
            ).apply {
                text = title
                isAllCaps = false
                if (primary) {
                    backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(activity, R.color.dd_accent)
                    )
                    setTextColor(ContextCompat.getColor(activity, android.R.color.white))
                    strokeWidth = 0
                }
                setOnClickListener { action() }
            }
        )
    }
}
