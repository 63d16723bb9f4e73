/*
 * Shows a home-screen banner while the current pro device target may be recording, and opens the
 * pro demo screen when it is tapped. While the activity is started, three device-manager flows are
 * turned into the current target. Each new target restarts a loop that calls observe every 500 ms.
 * observe keeps a single model for that target, registered under this controller's lease, and
 * fills the banner text from its state. release is called whenever the loop stops. It unregisters
 * the lease, clears the held target and model, and hides the banner.
 */
package com.bravavio.aiows.android.home.view

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import com.bravavio.aiows.android.box.device.prodemo.ProDemoActivity
import com.bravavio.aiows.android.box.device.prodemo.ProDemoViewModel
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceEntry
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceRuntime
import com.bravavio.aiows.android.box.device.prodemo.ProExperienceMode
import com.bravavio.aiows.android.box.device.prodemo.ProExperiencePresentation
import com.bravavio.aiows.android.box.device.prodemo.ProHomeRecordingPresentation
import com.bravavio.aiows.android.box.recording.RecordingManager
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HomeProRecordingController(
    private val host: HomeActivity,
    private val banner: TextView,
) {
    private val manager = BleDeviceManager.getInstance(host)
    private val recording = RecordingManager.getInstance(host)
    /**
     * Unique per controller instance; the same string is used to create, observe, stop observing
     * and detach the model, so those calls pair up.
     */
    private val lease = "home-${UUID.randomUUID()}"
    private var target: CellularUploadTarget? = null
    private var model: ProDemoViewModel? = null
    /**
     * Zero makes the first observe after a reset trigger a cloud refresh right away, unless the
     * device booted less than 10 s ago.
     */
    private var lastCloudProbeAt = 0L

    init {
        banner.visibility = View.GONE
        banner.setOnClickListener {
            val value = target
            // Ignores taps once the held target no longer matches the manager's current one, so
            // the demo screen never opens for a stale device.
            if (value == null || ProDeviceEntry.targetFor(manager) != value) return@setOnClickListener
            val state = model?.state?.value ?: return@setOnClickListener
            host.startActivity(
                ProDemoActivity.createIntent(
                    host,
                    value,
                    model?.meetings?.state?.value?.meeting?.id,
                    state.selectedMode == ProExperienceMode.TRANSCRIPT,
                ),
            )
        }

        host.lifecycleScope.launch {
            host.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The lambda ignores the emitted values and re-reads the target, so a change in
                // any of the three flows re-evaluates it.
                combine(manager.activeDeviceRef, manager.boundDevices, manager.accountDeviceBindingStatus) {
                    _, _, _ -> ProDeviceEntry.targetFor(manager)
                }.distinctUntilChanged().collectLatest { targetRef ->
                    // Poll every 500 ms while this target stays current; always release when it changes or stops.
                    try {
                        // A null target returns straight into the finally block, which clears
                        // state and hides the banner.
                        if (targetRef == null) return@collectLatest
                        while (isActive) {
                            observe()
                            delay(500)
                        }
                    } finally {
                        release()
                    }
                }
            }
        }
    }

    private fun observe() {
        val currentTarget = ProDeviceEntry.targetFor(manager)
        // Drops the held model when the target changed, or when the runtime now holds a different
        // model instance for the same target (compared by identity); a new one is created just
        // below.
        if (currentTarget != target) {
            release()
        } else if (
            currentTarget != null &&
            ProDeviceRuntime.existing(host.application, currentTarget) !== model
        ) {
            release()
        }
        if (currentTarget == null) return
        if (model == null) {
            // If creating the model fails, this tick is skipped and creation is retried 500 ms
            // later.
            val created = runCatching {
                ProDeviceRuntime.model(host.application, currentTarget, permissionHost = null, lease = lease)
            }.getOrNull() ?: return
            // The target is recorded only after a model was created, so target and model are
            // always set together.
            target = currentTarget
            model = created
            created.startObserving(lease)
        }

        val snapshot = model?.state?.value ?: return
        val nowElapsed = SystemClock.elapsedRealtime()
        // With 500 ms polling, the cloud refresh runs about every 20th tick, for example at 0 s,
        // 10 s and 20 s.
        if (nowElapsed - lastCloudProbeAt >= 10_000L) {
            lastCloudProbeAt = nowElapsed
            (host.supportFragmentManager.findFragmentByTag("home") as? HomeFragment)?.refreshProCloudMeetings()
        }
        val active = ProDeviceEntry.targetFor(manager) == currentTarget
        val status = ProHomeRecordingPresentation.status(
            currentBinding = active,
            captureMayBeActive = snapshot.mayBeCapturing,
            snapshotCapturing = snapshot.snapshot?.let(ProExperiencePresentation::capturing),
            hardwareRecording = recording.isRecording.value,
            controlConnected = manager.isControlLinkReady(),
        )
        banner.visibility = if (status == ProHomeRecordingPresentation.Status.HIDDEN) View.GONE else View.VISIBLE
        banner.setText(
            when {
                // CONFIRMING takes precedence over the live text. Otherwise an armed live session
                // in transcript mode shows the live message, and every other visible status shows
                // the recording message.
                status == ProHomeRecordingPresentation.Status.CONFIRMING ->
                    R.string.pro_home_recording_uncertain
                snapshot.selectedMode == ProExperienceMode.TRANSCRIPT &&
                    snapshot.snapshot?.live?.armed == true ->
                    R.string.pro_home_live_active
                else -> R.string.pro_home_recording_active
            },
        )
    }

    private fun release() {
        // When no model is held, both calls are skipped and only the fields are reset and the
        // banner hidden.
        model?.stopObserving(lease)
        model?.detachHost(lease)
        model = null
        target = null
        lastCloudProbeAt = 0L
        banner.visibility = View.GONE
    }
}
