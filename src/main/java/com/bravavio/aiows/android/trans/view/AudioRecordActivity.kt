package com.bravavio.aiows.android.trans.view

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.network.QuotaCheckFacts
import com.bravavio.aiows.android.common.network.bean.CardVoResponse
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.common.service.RecordingManager
import com.bravavio.aiows.android.common.service.RecordingPermissionHelper
import com.bravavio.aiows.android.common.service.fetchQuotaCheck
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityAudioRecordBinding
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.trans.bean.AudioCardTask
import com.bravavio.aiows.android.upload.AudioUploadManager
import com.bravavio.aiows.android.upload.OwnedAudioUpload
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The phone recording page: asks for the microphone, starts (or returns to) the phone recording
 * through [RecordingManager] and shows its time, level and state; pause/resume and stop act on it.
 * Stopped, the service makes the card and queues its upload, and the card's detail opens. The
 * minimize glyph leaves the page while the recording goes on. The quota banner shows the
 * account's transcription quota when it is exhausted or runs low; the card is kept in the local
 * card table when it is created and again when the recording stops.
 */
class AudioRecordActivity : BaseActivity() {

    companion object {
        private const val LEVEL_TICK_MS = 100L

        fun start(context: Context) {
            context.startActivity(Intent(context, AudioRecordActivity::class.java))
        }
    }

    private lateinit var binding: ActivityAudioRecordBinding
    private val recordingManager = RecordingManager.getInstance()
    private val handler = Handler(Looper.getMainLooper())
    internal val cardEntityDao by lazy { AppDatabase.getDatabase(applicationContext).cardEntityDao() }
    internal var mCardVo: CardVo? = null
    private var mCardId: String? = null
    private var userId: String? = null
    private var recordingOwner: AccountEpochToken? = null
    private var sessionId: String? = null

    // The page is the recording itself: it leaves out the floating bar that leads back to it.
    override val showRecordingMiniBar: Boolean get() = false

    private val recordPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) startRecording() else showError(getString(R.string.no_recording_permission))
    }

    private val levelTick = object : Runnable {
        override fun run() {
            binding.offlineAudioWaveView.setLevel(
                recordingManager.getRecordingInputLevel(),
                recordingManager.isRecording() && !recordingManager.isPaused(),
            )
            handler.postDelayed(this, LEVEL_TICK_MS)
        }
    }

    private val callback = object : RecordingManager.RecordingCallback {
        override fun onRecordingStarted() = render()

        override fun onRecordingStopped(cardVo: CardVo?) {
            cardVo?.let { mCardVo = it }
            val owner = recordingOwner ?: return
            val session = sessionId
            lifecycleScope.launch {
                insertFinishedCardLocally()
                // The stopped session's card: the one the service queued its audio to upload to.
                val registration = async(Dispatchers.IO) {
                    mCardId = mCardVo?.card_id ?: AudioUploadManager.getInstance(applicationContext).getAllTasks()
                        .firstOrNull { it.recordingSessionId == session }?.cardId
                    mCardId != null
                }
                jumpAfterLocalSourceRegistration(registration, AccountEpochGates.get(applicationContext), owner)
            }
        }

        override fun onRecordingPaused() = render()

        override fun onRecordingResumed() = render()

        override fun onTranscriptionResult(result: AudioCardTask.Card) = Unit

        // The service may start before the page is bound to it, so each time report also shows the state.
        override fun onRecordingTime(formattedTime: String, time: Long) {
            binding.offlineRecordingTime.text = formattedTime
            render()
        }

        override fun onError(error: String) = showError(error)

        override fun onCardCreated(cardVo: CardVo) {
            mCardVo = cardVo
            lifecycleScope.launch { insertInitialCardLocally(CardVoResponse(true, cardVo)) }
        }

        override fun onCardRestored(cardVo: CardVo) {
            mCardVo = cardVo
        }

        // A source that stays on the phone for a later card (no AI consent, say) ends the page as a stop does.
        override fun onCardCreateFailed(message: String, willRetry: Boolean) {
            if (!willRetry) return showError(message)
            ToastHelper.showMessage(this@AudioRecordActivity, message)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        userId = HybridAuthManager.getInstance(this).currentUserId
        recordingOwner = OwnedAudioUpload.capture(this)
        binding = ActivityAudioRecordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.currentTime.text = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date())
        binding.recordingMinimizeGlyph.setOnClickListener { finish() }
        binding.recordLeftBtn.setOnClickListener {
            if (recordingManager.isPaused()) recordingManager.resumeRecording() else recordingManager.pauseRecording()
        }
        binding.recordCenterBtn.setOnClickListener {
            if (recordingManager.isRecording()) {
                sessionId = PhoneRecordingService.activeSessionId
                recordingManager.stopRecording()
            }
        }
        RecordingActionTapTargets.linkLabelToIcon(binding.recordLeftBtn, binding.recordLeftText)
        RecordingActionTapTargets.linkLabelToIcon(binding.recordCenterBtn, binding.recordCenterText)
        recordingOwner?.let { owner ->
            lifecycleScope.launch {
                val quota = try { fetchQuotaCheck(owner).data } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
                RecordingQuotaBanner.render(
                    binding.quotaBanner,
                    QuotaCheckFacts.isTranscriptionExhausted(quota),
                    QuotaCheckFacts.transcriptionRemainingMinutes(quota),
                    quota?.resetAt,
                )
            }
        }
        recordingManager.init(this)
        recordingManager.setCallback(callback)
        if (RecordingPermissionHelper.checkRecordingPermission(this)) {
            startRecording()
        } else {
            recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        handler.post(levelTick)
        ActivityInjector.onActivityPostCreated(this)
    }

    /** Returns to the account's running recording, or starts one. */
    private fun startRecording() {
        val userId = userId ?: return
        val owner = recordingOwner ?: return
        if (!recordingManager.bindExistingRecording(userId, owner)) {
            recordingManager.startRecording(userId, accountEpoch = owner)
        }
    }

    internal fun jumpToDetailAndFinish() {
        RecordingDetailV3Activity.newInstance(this, userId, mCardVo, mCardId)?.let { startActivity(it) }
        finish()
    }

    private fun render() {
        val paused = recordingManager.isPaused()
        binding.bottomLayout.visibility = View.VISIBLE
        binding.recordingStateLabel.visibility = View.VISIBLE
        binding.recordingStateLabel.setText(if (paused) R.string.pro_flow_audio_pause else R.string.notification_recording)
        binding.recordLeftBtn.setImageResource(if (paused) R.drawable.ic_record_resume_white else R.drawable.ic_record_pause_white)
        binding.recordLeftText.setText(if (paused) R.string.onboarding_continue else R.string.notification_record_pause)
    }

    private fun showError(message: String) {
        binding.recordingStateLabel.text = message
        binding.recordingStateLabel.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        super.onDestroy()
        handler.removeCallbacks(levelTick)
        recordingManager.setCallback(null)
        ActivityInjector.onActivityPostDestroyed(this)
    }
}
