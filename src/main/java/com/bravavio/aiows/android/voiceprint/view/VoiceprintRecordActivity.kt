/*
 * Runs voiceprint enrollment on one screen as a five-stage machine, and every transition ends in
 * render(), which sets all visibility and enablement from the stage alone. Before recording can
 * start, the user passes a consent gate, then a RECORD_AUDIO permission check, then a check that
 * the account token captured in onCreate is still valid. While recording, a 100 ms main-thread
 * tick updates the timer and waveform and may stop the recording by policy. Submit runs the enroll
 * call on the IO dispatcher with that token and maps the outcome back to a stage. onStop abandons
 * a live recording, and onDestroy releases the dialog, the tick and the recorder.
 */
package com.bravavio.aiows.android.voiceprint.view

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.service.RecordingPermissionHelper
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.TimeUtils
import com.bravavio.aiows.android.databinding.ActivityVoiceprintRecordBinding
import com.bravavio.aiows.android.upload.OwnedAudioUpload
import com.bravavio.aiows.android.voiceprint.VoiceprintConsentGate
import com.bravavio.aiows.android.voiceprint.VoiceprintEnrollFlow
import com.bravavio.aiows.android.voiceprint.VoiceprintPlayback
import com.bravavio.aiows.android.voiceprint.VoiceprintReadingRecorder
import com.bravavio.aiows.android.voiceprint.VoiceprintRecordPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Records a voiceprint reading sample, lets the user preview or re-record it behind a consent
 * step, and submits it for enrollment. No auto-submit: the recording waits for an explicit confirm.
 */
class VoiceprintRecordActivity : BaseActivity() {

    companion object {
        /**
         * Tick period. The timer text changes only when the whole second changes, so it is
         * rewritten about once every ten ticks.
         */
        private const val TICK_MS = 100L
        /**
         * Alpha given to the re-record button in every stage except RECORDED.
         */
        private const val DISABLED_ALPHA = 0.45f

        fun start(context: Context) {
            context.startActivity(Intent(context, VoiceprintRecordActivity::class.java))
        }
    }

    /**
     * The flow is IDLE to RECORDING to RECORDED to SUBMITTING to SUCCESS. Short or re-recordable
     * results fall back to IDLE, and other submit failures fall back to RECORDED.
     */
    internal enum class Stage { IDLE, RECORDING, RECORDED, SUBMITTING, SUCCESS }

    private lateinit var binding: ActivityVoiceprintRecordBinding
    /**
     * Held so onDestroy can dismiss it. Each consent check replaces it.
     */
    private var consentDialog: FigDialog? = null
    private lateinit var playback: VoiceprintPlayback
    /**
     * Bound to the main looper, so the tick may touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The single value that render() and the record, re-record, submit and preview handlers read.
     */
    internal var stage: Stage = Stage.IDLE
    /**
     * Stays set after stopRecording so preview and submit can reach outputFile. It is cleared on
     * discard, on onStop while recording, and on onDestroy.
     */
    internal var recorder: VoiceprintReadingRecorder? = null
    // Account generation captured in onCreate; the enroll call presents this same token.
    internal var recordingOwner: AccountEpochToken? = null

    /**
     * Length returned by stop(). submit checks it again before uploading.
     */
    private var recordedDurationMs: Long = 0L
    /**
     * Starts at -1 so the first tick always writes the timer, because 0 s differs from -1.
     */
    private var lastShownSec: Long = -1L
    /**
     * One reused slot that passes the current level to updateWaveform without allocating a new
     * array on each tick.
     */
    private val levelBuffer = FloatArray(1)

    /**
     * Does nothing if the recorder is gone or the stage has left RECORDING, so a stale post cannot
     * reschedule itself. Example: elapsed is 2350 ms, so sec is 2; if lastShownSec was 1, the
     * timer is rewritten once.
     */
    private val tick = object : Runnable {
        override fun run() {
            val rec = recorder ?: return
            if (stage != Stage.RECORDING) return
            val elapsed = rec.elapsedMs
            val sec = elapsed / 1000
            if (sec != lastShownSec) {
                lastShownSec = sec
                binding.tvTimer.text = TimeUtils.formatTime(elapsed)
            }
            levelBuffer[0] = rec.currentLevel()
            binding.audioWaveView.updateWaveform(levelBuffer)
            // Auto-stop ends the loop because stopRecording does not repost. Otherwise the
            // runnable posts itself again.
            if (VoiceprintRecordPolicy.shouldAutoStop(elapsed)) {
                stopRecording()
            } else {
                handler.postDelayed(this, TICK_MS)
            }
        }
    }

    /**
     * Registered as a field initializer because Activity Result launchers must be registered
     * before the activity is started. On denial the stage stays IDLE and a permission error is
     * shown.
     */
    private val recordPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) startRecording() else showError(getString(R.string.voiceprint_error_permission))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The ActivityInjector pre and post calls wrap the super call here and in every lifecycle
        // override below.
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        // Captured once per activity instance, before any recording exists. Every later start and
        // the enroll call use this same token.
        recordingOwner = OwnedAudioUpload.capture(this)
        binding = ActivityVoiceprintRecordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyWindowInsets()
        // Playback flips the preview button label and sends its errors to the hint line.
        playback = VoiceprintPlayback(
            activity = this,
            onPlayingChanged = { playing ->
                binding.btnPreview.setText(
                    if (playing) R.string.voiceprint_stop_playback else R.string.voiceprint_preview
                )
            },
            onError = { showError(getString(R.string.voiceprint_playback_failed)) }
        )
        initListeners()
        // Draws the IDLE layout under the consent prompt.
        render()
        // Entry prompt. Accepting does nothing more, and canceling closes the screen. Recording is
        // still gated again on each record tap.
        consentDialog = VoiceprintConsentGate.ensureAccepted(
            activity = this,
            onAccepted = { },
            onCanceled = { finish() }
        )
        ActivityInjector.onActivityPostCreated(this)
    }

    private fun applyWindowInsets() {
        // Base paddings are read once so each insets pass adds the bars to the original value
        // instead of stacking onto earlier insets.
        val toolbarBaseTop = binding.toolbar.paddingTop
        val bottomBaseBottom = binding.bottomActions.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = toolbarBaseTop + bars.top)
            binding.bottomActions.updatePadding(bottom = bottomBaseBottom + bars.bottom)
            // Returns the insets unconsumed.
            insets
        }
    }

    private fun initListeners() {
        ClickEffectUtils.playClickEffect(binding.backBtn)
        binding.backBtn.setOnClickListener { finish() }
        // The callback starts disabled, and render() enables it only during SUBMITTING.
        onBackPressedDispatcher.addCallback(this, submittingBackBlocker)

        // Taps in RECORDED, SUBMITTING or SUCCESS are ignored; render() hides this button group in
        // those stages anyway.
        binding.btnRecordToggle.setOnClickListener {
            when (stage) {
                Stage.IDLE -> ensureConsentThenRecord()
                Stage.RECORDING -> stopRecording()
                else -> Unit
            }
        }
        binding.btnRerecord.setOnClickListener {
            if (stage == Stage.RECORDED) ensureConsentThenRecord()
        }
        binding.btnSubmit.setOnClickListener {
            if (stage == Stage.RECORDED) submit()
        }
        binding.btnPreview.setOnClickListener {
            // The path is supplied as a lambda, so it is read from the current recorder when
            // playback asks for it.
            if (stage == Stage.RECORDED) playback.toggle { recorder?.outputFile?.absolutePath }
        }
        binding.btnDone.setOnClickListener { finish() }
    }

    // Consent is re-checked before every record and re-record.
    private fun ensureConsentThenRecord() {
        consentDialog = VoiceprintConsentGate.ensureAccepted(
            activity = this,
            onAccepted = { ensurePermissionThenRecord() },
            onCanceled = { finish() }
        )
    }

    /**
     * If permission is already held, recording starts now. Otherwise the launcher's result
     * callback starts it.
     */
    private fun ensurePermissionThenRecord() {
        if (RecordingPermissionHelper.checkRecordingPermission(this)) {
            startRecording()
        } else {
            recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun startRecording() {
        // Stops any preview and cancels a previous recorder before a new take begins.
        playback.stop()
        recorder?.cancel()
        // Without an owner token there is nothing to present on upload, so never start a recording.
        val owner = recordingOwner ?: return
        // Refuse to start capturing once the captured account generation is no longer valid,
        // so the audio can never reach the voiceprint endpoint under a later account.
        if (!AccountEpochGates.get(this).isTokenValid(owner)) {
            // Leaving the screen drops the flow rather than recording under a stale account.
            finish()
            return
        }
        val rec = VoiceprintReadingRecorder(this)
        // If start fails, stage and views stay as they were and only the generic error is shown.
        if (!rec.start(this)) {
            showError(getString(R.string.voiceprint_error_generic))
            return
        }
        recorder = rec
        // Resets the per-take duration and timer bookkeeping so the first tick redraws from 0.
        recordedDurationMs = 0L
        lastShownSec = -1L
        stage = Stage.RECORDING
        binding.tvTimer.text = TimeUtils.formatTime(0L)
        binding.audioWaveView.reset()
        render()
        // The first tick runs 100 ms after start.
        handler.postDelayed(tick, TICK_MS)
    }

    private fun stopRecording() {
        // Removes the tick first so no tick can run during or after stop.
        handler.removeCallbacks(tick)
        // A missing recorder yields 0 ms, which is then judged by isTooShort.
        val elapsed = recorder?.stop() ?: 0L
        recordedDurationMs = elapsed
        if (VoiceprintRecordPolicy.isTooShort(elapsed)) {
            discardAndPromptRerecord(getString(R.string.voiceprint_error_too_short))
            return
        }
        stage = Stage.RECORDED
        binding.tvTimer.text = TimeUtils.formatTime(elapsed)
        render()
    }

    /**
     * Deletes the take, drops the recorder and returns to IDLE. showError must follow render(),
     * because render() hides the hint.
     */
    private fun discardAndPromptRerecord(message: String) {
        playback.stop()
        recorder?.outputFile?.delete()
        recorder = null
        stage = Stage.IDLE
        render()
        showError(message)
    }

    private fun submit() {
        playback.stop()
        // The file is captured before launch, so the coroutine uploads this take even if the
        // recorder field changes.
        val file = recorder?.outputFile ?: return
        if (VoiceprintRecordPolicy.isTooShort(recordedDurationMs)) {
            discardAndPromptRerecord(getString(R.string.voiceprint_error_too_short))
            return
        }
        stage = Stage.SUBMITTING
        render()
        // The launch is tied to the activity's lifecycle. The enroll call runs on IO, and the
        // outcome is handled back on the main thread.
        lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                VoiceprintEnrollFlow.enroll(applicationContext, file, recordingOwner)
            }
            when (outcome) {
                is VoiceprintEnrollFlow.Outcome.Success -> {
                    // The file is deleted only after success. The non-re-recordable failure paths
                    // keep it so the user can retry.
                    file.delete()
                    stage = Stage.SUCCESS
                    render()
                }
                is VoiceprintEnrollFlow.Outcome.Failure -> onSubmitFailed(outcome)
            }
        }
    }

    private fun onSubmitFailed(failure: VoiceprintEnrollFlow.Outcome.Failure) {
        val error = failure.error
        // The recording is kept and the stage returns to RECORDED. The dialog's action only closes
        // it, and the user may submit again.
        if (error == VoiceprintRecordPolicy.SubmitError.SELF_CONTACT_MISSING) {
            stage = Stage.RECORDED
            render()
            FigDialog.Builder(this)
                .setTitle(R.string.voiceprint_error_no_name_title)
                .setMessage(R.string.voiceprint_error_no_name_message)
                .setPrimaryAction(R.string.voiceprint_error_no_name_ok) { }
                .show()
            return
        }
        // Re-recordable errors discard the take. Any re-recordable error other than too short or
        // too quiet is reported as inconsistent.
        if (VoiceprintRecordPolicy.isReRecordable(error)) {
            val message = when (error) {
                VoiceprintRecordPolicy.SubmitError.TOO_SHORT ->
                    getString(R.string.voiceprint_error_too_short)
                VoiceprintRecordPolicy.SubmitError.TOO_QUIET ->
                    getString(R.string.voiceprint_error_too_quiet)
                else -> getString(R.string.voiceprint_error_inconsistent)
            }
            discardAndPromptRerecord(message)
            return
        }
        // Any other failure keeps the take for a retry and shows the generic error after render()
        // has cleared the hint.
        stage = Stage.RECORDED
        render()
        showError(getString(R.string.voiceprint_error_generic))
    }

    private fun showError(message: String) {
        binding.tvErrorHint.text = message
        binding.tvErrorHint.visibility = View.VISIBLE
    }

    // While submitting, every control is dead (record, action row, back) and back cannot exit.
    private val submittingBackBlocker = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() { /* ignore while the submit request is in flight */ }
    }

    /**
     * Every view state is derived from stage alone, so calling it repeatedly is harmless. It
     * always hides the error hint, so callers show errors after calling it.
     */
    internal fun render() {
        binding.tvErrorHint.visibility = View.GONE
        val recordingVisible = stage == Stage.IDLE || stage == Stage.RECORDING
        binding.recordButtonGroup.visibility = if (recordingVisible) View.VISIBLE else View.GONE
        binding.tvRecordHint.visibility = if (recordingVisible) View.VISIBLE else View.GONE
        binding.tvRecordHint.setText(
            if (stage == Stage.RECORDING) R.string.voiceprint_tap_to_stop
            else R.string.voiceprint_tap_to_record
        )
        binding.btnRecordIcon.setImageResource(
            if (stage == Stage.RECORDING) R.drawable.ic_record_stop_white
            else R.drawable.ic_record_mic_white
        )
        binding.btnRecordCore.setBackgroundResource(
            if (stage == Stage.RECORDING) R.drawable.bg_fig_mic_inner_recording
            else R.drawable.bg_fig_mic_inner
        )
        binding.tvTimer.visibility =
            if (stage == Stage.RECORDING || stage == Stage.RECORDED || stage == Stage.SUBMITTING) View.VISIBLE else View.GONE
        binding.tvDurationHint.visibility = if (stage == Stage.RECORDING) View.VISIBLE else View.GONE
        binding.audioWaveView.visibility = if (stage == Stage.RECORDING) View.VISIBLE else View.GONE
        binding.recordedActions.visibility =
            if (stage == Stage.RECORDED || stage == Stage.SUBMITTING) View.VISIBLE else View.GONE
        binding.btnPreview.visibility = if (stage == Stage.RECORDED) View.VISIBLE else View.GONE
        binding.btnRerecord.isEnabled = stage == Stage.RECORDED
        binding.btnRerecord.alpha = if (stage == Stage.RECORDED) 1f else DISABLED_ALPHA
        // The label is blanked so the progress spinner shows in its place.
        binding.btnSubmit.text =
            if (stage == Stage.SUBMITTING) "" else getString(R.string.voiceprint_submit)
        binding.submitProgress.visibility = if (stage == Stage.SUBMITTING) View.VISIBLE else View.GONE
        binding.readingCard.visibility = if (stage != Stage.SUCCESS) View.VISIBLE else View.GONE
        binding.tvSubtitle.visibility = if (stage != Stage.SUCCESS) View.VISIBLE else View.GONE
        binding.successPanel.visibility = if (stage == Stage.SUCCESS) View.VISIBLE else View.GONE
        binding.btnDone.visibility = if (stage == Stage.SUCCESS) View.VISIBLE else View.GONE
        // Together with the back blocker below, this leaves no way to leave the screen while
        // enroll is in flight.
        binding.backBtn.isEnabled = stage != Stage.SUBMITTING
        submittingBackBlocker.isEnabled = stage == Stage.SUBMITTING
    }

    /**
     * Leaving the foreground abandons only a live recording. A RECORDED take and its file survive
     * for preview or submit.
     */
    override fun onStop() {
        ActivityInjector.onActivityPreStopped(this)
        super.onStop()
        if (stage == Stage.RECORDING) {
            handler.removeCallbacks(tick)
            recorder?.cancel()
            recorder = null
            stage = Stage.IDLE
            render()
        }
        ActivityInjector.onActivityPostStopped(this)
    }

    /**
     * Releases the consent dialog, any pending tick and the recorder regardless of stage.
     */
    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        super.onDestroy()
        consentDialog?.dismiss()
        consentDialog = null
        handler.removeCallbacks(tick)
        recorder?.cancel()
        recorder = null
        ActivityInjector.onActivityPostDestroyed(this)
    }

    /**
     * These overrides only wrap the super call with the injector hooks.
     */
    override fun onPause() { ActivityInjector.onActivityPrePaused(this); super.onPause(); ActivityInjector.onActivityPostPaused(this) }
    override fun onRestart() { ActivityInjector.onActivityPreRestarted(this); super.onRestart(); ActivityInjector.onActivityPostRestarted(this) }
    override fun onResume() { ActivityInjector.onActivityPreResumed(this); super.onResume(); ActivityInjector.onActivityPostResumed(this) }
    override fun onStart() { ActivityInjector.onActivityPreStarted(this); super.onStart(); ActivityInjector.onActivityPostStarted(this) }
}
