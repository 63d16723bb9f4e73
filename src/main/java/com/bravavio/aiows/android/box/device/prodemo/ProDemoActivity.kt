/*
 * Shows the Card Pro screen of one device. onCreate rebuilds a CellularUploadTarget from the
 * intent extras, gets the shared model from ProDeviceRuntime under a random host id, wires every
 * button to a model action, and runs startFlows while the page is at least STARTED. The host id is
 * handed to the model in onStart and onStop, and detached in onDestroy. If the runtime refuses,
 * onCreate finishes early and the model is never set, so each lifecycle hook checks it first.
 * render, renderMeeting and renderCloud copy state objects into the views. The runStartupStep
 * functions at the end each wrap one collector or watcher on the activity.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import com.bravavio.aiows.android.databinding.ActivityProDemoBinding
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Card Pro page of one device: recording modes, the live transcript, the cloud meeting and its
 * guest share. The model is shared through [ProDeviceRuntime]; this page holds it under its own
 * host id while it exists.
 */
class ProDemoActivity : AppCompatActivity() {
    private lateinit var binding: ActivityProDemoBinding
    internal lateinit var model: ProDemoViewModel
    internal lateinit var accountGate: AccountEpochGate
    /**
     * Null when no owner fingerprint is present at creation.
     */
    internal var accountToken: AccountEpochToken? = null
    /**
     * Read once from the intent on first use; render needs it on every call.
     */
    internal val firstTrial: Boolean by lazy { intent.getBooleanExtra(EXTRA_TRIAL_MODE, false) }
    /** Raised on each share request; a request that finds a newer revision drops its result. */
    internal var shareUiRevision = 0L
    /**
     * A new id for each activity instance, so a page recreated by the system registers with the
     * model as a separate host.
     */
    private val hostId = "page-${UUID.randomUUID()}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProDemoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing id extra becomes -1 and a missing MAC extra becomes null; the runtime decides
        // whether such a target is acceptable.
        val target = CellularUploadTarget(
            intent.getIntExtra(EXTRA_DEVICE_ID, -1),
            intent.getStringExtra(EXTRA_DEVICE_MAC),
        )
        accountGate = AccountEpochGates.get(this)
        // Taken once at creation; a missing owner fingerprint leaves the token null.
        accountToken = accountGate.snapshot().ownerFingerprint?.let(accountGate::capture)
        // The runtime throws when no owner is signed in or the target is not the connected device.
        model = try {
            ProDeviceRuntime.model(application, target, intent.getStringExtra(EXTRA_MEETING_ID), hostId)
        } catch (_: Exception) {
            // Returning right after finish skips the listeners and the flow launch, so nothing on
            // this page touches the unset model.
            finish()
            return
        }
        // Applied before any flow runs, so the first render already shows the transcript mode.
        if (intent.getBooleanExtra(EXTRA_TRANSCRIPT, false)) model.selectMode(ProExperienceMode.TRANSCRIPT)

        binding.back.setOnClickListener { finish() }
        binding.refresh.setOnClickListener { model.act(ProDemoAction.REFRESH) }
        binding.whole.setOnClickListener { model.act(ProDemoAction.WHOLE) }
        binding.startRecord.setOnClickListener { model.act(ProDemoAction.START_CELLULAR) }
        binding.stopRecord.setOnClickListener { model.act(ProDemoAction.STOP_RECORD) }
        binding.startLive.setOnClickListener { model.act(ProDemoAction.START_LIVE) }
        binding.endLive.setOnClickListener { model.act(ProDemoAction.END_LIVE) }
        binding.modeArchive.setOnClickListener { model.selectMode(ProExperienceMode.ARCHIVE) }
        binding.modeTranscript.setOnClickListener { model.selectMode(ProExperienceMode.TRANSCRIPT) }
        binding.modeListen.setOnClickListener { model.selectMode(ProExperienceMode.LISTEN) }
        binding.cellularSettings.setOnClickListener {
            // The sync runs in lifecycleScope and is cancelled when the page is destroyed.
            lifecycleScope.launch { syncTrialConfigurationWith(target) }
        }
        binding.shareMeeting.setOnClickListener {
            // Each tap increments the revision before launching, so each coroutine holds a
            // revision no other tap has: after taps 1 and 2, only the request holding 2 still
            // matches.
            val page = ++shareUiRevision
            lifecycleScope.launch { showGuestShareWhenReady(page) }
        }
        binding.diagnosticsToggle.setOnClickListener {
            binding.diagnostics.visibility =
                if (binding.diagnostics.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        lifecycleScope.launch {
            // repeatOnLifecycle starts startFlows on every move to STARTED and cancels it on every
            // drop below STARTED, so a stopped page collects nothing.
            repeatOnLifecycle(Lifecycle.State.STARTED) { startFlows(this, target) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Same guard as onStop and onDestroy: after the early finish in onCreate, these hooks
        // still run without a model.
        if (::model.isInitialized) model.startObserving(hostId)
    }

    override fun onStop() {
        // Observation stops before the superclass handles onStop.
        if (::model.isInitialized) model.stopObserving(hostId)
        super.onStop()
    }

    override fun onDestroy() {
        if (::model.isInitialized) model.detachHost(hostId)
        super.onDestroy()
    }

    internal fun render(state: ProDemoUiState) {
        binding.status.text = state.message
        // A null error clears the text and hides the view; a non-null error shows it.
        binding.operationMessage.text = state.operationError ?: ""
        binding.operationMessage.visibility = if (state.operationError == null) View.GONE else View.VISIBLE
        binding.logs.text = state.logs.joinToString("\n")
        // Refresh is also held off while a refresh is already running; the other actions wait only
        // on busy.
        binding.refresh.isEnabled = !state.busy && !state.refreshing
        binding.whole.isEnabled = !state.busy
        binding.startRecord.isEnabled = !state.busy
        binding.stopRecord.isEnabled = !state.busy
        binding.startLive.isEnabled = !state.busy
        binding.endLive.isEnabled = !state.busy
        when (state.selectedMode) {
            ProExperienceMode.ARCHIVE -> binding.modeArchive.isChecked = true
            ProExperienceMode.TRANSCRIPT -> binding.modeTranscript.isChecked = true
            ProExperienceMode.LISTEN -> binding.modeListen.isChecked = true
        }
        binding.trialStatus.visibility = if (firstTrial) View.VISIBLE else View.GONE
        // The phase name is written even when the view is hidden, so it is current if the page is
        // a trial page.
        binding.trialStatus.text = model.trial.value.phase.name
    }

    internal suspend fun renderMeeting(state: ProMeetingState) {
        binding.meetingPanel.visibility = if (state.meeting == null) View.GONE else View.VISIBLE
        // A message resource wins; otherwise the meeting id is shown, or empty text when there is
        // no meeting.
        binding.meetingStatus.text = state.messageRes?.let(::getString) ?: state.meeting?.id.orEmpty()
        binding.prepareMeeting.isEnabled = !state.busy
        // Sharing needs both an idle state and an existing meeting.
        binding.shareMeeting.isEnabled = !state.busy && state.meeting != null
        binding.translationSelect.isChecked = state.translationSelected
        binding.translationTarget.text = state.translationTarget
        binding.translationSource.text = state.translationSource.orEmpty()
    }

    internal suspend fun renderCloud(state: ProCloudState) {
        binding.cloudSummary.text = state.status
        binding.transcriptPanelBody.text = state.text
        binding.audioPanelBody.text = state.audioStatus
        binding.monitor.isEnabled = state.canListen
        binding.webStatus.text = model.ingress.status.value.toString()
    }

    internal fun showGuestShare(meetingId: String) {
        // If the meeting was replaced while the share was prepared, the dialog is not shown.
        if (model.meetings.state.value.meeting?.id != meetingId) return
        ProGuestShareDialog(this, model.meetings).show()
    }

    companion object {
        private const val EXTRA_DEVICE_ID = "device_id"
        private const val EXTRA_DEVICE_MAC = "device_mac"
        private const val EXTRA_MEETING_ID = "meeting_id"
        private const val EXTRA_TRANSCRIPT = "transcript"
        private const val EXTRA_VERIFIED = "verified"
        private const val EXTRA_TRIAL_MODE = "trial_mode"

        /**
         * Writes the target's id and MAC under the same keys onCreate reads back into a
         * CellularUploadTarget.
         */
        fun createIntent(
            context: Context,
            target: CellularUploadTarget,
            meetingId: String? = null,
            transcript: Boolean = false,
            verified: Boolean = false,
            trialMode: Boolean = false,
        ): Intent = Intent(context, ProDemoActivity::class.java)
            .putExtra(EXTRA_DEVICE_ID, target.deviceId)
            .putExtra(EXTRA_DEVICE_MAC, target.deviceMac)
            .putExtra(EXTRA_MEETING_ID, meetingId)
            .putExtra(EXTRA_TRANSCRIPT, transcript)
            .putExtra(EXTRA_VERIFIED, verified)
            .putExtra(EXTRA_TRIAL_MODE, trialMode)
    }
}

/** Renders every page state. */
internal suspend fun runStartupStep1(activity: ProDemoActivity) = activity.collectUiState()

/** Re-renders on trial changes (trial pages only). */
internal suspend fun runStartupStep2(activity: ProDemoActivity) = activity.collectTrial()

/** Leaves the page once the account or the device target no longer holds. */
internal suspend fun runStartupStep3(activity: ProDemoActivity, target: CellularUploadTarget) =
    activity.watchDeviceBinding(target)

/** Leaves the page once the account token goes invalid. */
internal suspend fun runStartupStep4(activity: ProDemoActivity) = coroutineScope {
    // The watcher gets this coroutineScope, so the step returns only after every coroutine it
    // launched there has finished.
    activity.watchAccountSession(this)
}
