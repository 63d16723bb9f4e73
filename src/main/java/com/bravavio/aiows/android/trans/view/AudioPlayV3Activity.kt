/*
 * Plays one recording in a mode picked from the launching intent: pending phone session,
 * long-recording review, cloud card, BOX card (optionally read-only or quick-cleanup), or phone
 * card with a local file. onCreate reads the extras in a fixed priority order and builds an
 * AccountEpochToken from the generation and owner extras. It finishes when the gate rejects that
 * token; otherwise it sets the mode fields (boxCard, cloudPlayback, reviewPlayback,
 * pendingPhoneEpoch and others), which later decide what the more menu, export and delete offer.
 * bindAudioSource feeds a checked path to the shared player view and to resolvedAudioPath, which
 * export and phone delete reuse. onResume repeats the account checks, so a page opened for one
 * account closes once that account is no longer current.
 */
package com.bravavio.aiows.android.trans.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.filesync.LocalRecordingCloudAction
import com.bravavio.aiows.android.box.filesync.LocalRecordingDeletion
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigActionSheet
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.eventbus.RecordingMiniBarEvent
import com.bravavio.aiows.android.common.feedback.FailureFeedback
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.common.service.PendingPhoneCards
import com.bravavio.aiows.android.common.service.PendingPhoneRetryResult
import com.bravavio.aiows.android.common.utils.CardDeletionHelper
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.common.utils.DeviceRecordingTitlePolicy
import com.bravavio.aiows.android.databinding.ActivityFigAudioPlayBinding
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.view.Mr20CloudWaitNavigator
import com.bravavio.aiows.android.home.view.Mr20CloudWaitPresentation
import com.bravavio.aiows.android.trans.PlayerMeetingSource
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import com.bravavio.aiows.android.upload.AudioUploadManager
import com.bravavio.aiows.android.upload.LocalBoxUploadRetryPolicy
import java.io.File
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * MR20 风格音频播放页。
 *
 * 支持云端录音播放和本地文件播放。
 */
class AudioPlayV3Activity : BaseActivity() {

    /**
     * Inflated in onCreate before anything else touches it; every method here reads views through
     * it, so none may run before setContentView.
     */
    internal lateinit var mBinding: ActivityFigAudioPlayBinding

    /**
     * Starts as the EXTRA_CARD parcel. observeBoxStatus replaces it with the latest database row
     * on every network change, so retry and delete act on that row and not on the launch copy.
     */
    internal var boxCard: CardFileInfoEntity? = null
    /**
     * Non-null only when the intent asked for quick cleanup; quickCleanupCurrent treats null as
     * "not a cleanup session".
     */
    internal var quickCleanupEpoch: AccountEpochToken? = null
    /**
     * Blank extras are mapped to null, so null here always means "no phone card".
     */
    private var phoneCardId: String? = null
    /**
     * Written only by bindAudioSource: either a non-empty readable file path or null. Export and
     * phone-card delete read it, so it reflects the last bound source.
     */
    private var resolvedAudioPath: String? = null
    /**
     * Set only in pending-phone mode; exportAudio and onResume check it against the gate.
     */
    private var pendingPhoneEpoch: AccountEpochToken? = null
    /**
     * Set only when EXTRA_LOCAL_REVIEW_PATH passed its token check; setupPhoneMode and onResume
     * use it to recheck that the review is still current.
     */
    private var localReviewEpoch: AccountEpochToken? = null
    /**
     * Non-null only in long-review mode; it then owns export and local-instance deletion, and it
     * disables the generic delete action.
     */
    private var reviewPlayback: LongRecordingReviewPlayback? = null
    /**
     * Non-null in read-only mode. It hides the upload action and delete, and it makes
     * renderBoxStatus show the fixed "saved on phone" hint.
     */
    private var fileReadOnlyOwner: AccountEpochToken? = null
    /**
     * Non-null marks cloud mode: export is delegated to it and onResume closes the page once it is
     * no longer current.
     */
    private var cloudPlayback: CloudRecordingAudioPlayback? = null
    /**
     * Held so that a new retry dismisses the previous consent dialog, and so that onDestroy can
     * dismiss it.
     */
    private var retryConsentDialog: FigDialog? = null
    /**
     * Single-flight flag for the delete confirmation; it is set before the async check and cleared
     * only on early exit or dialog dismissal.
     */
    private var deleteFlowActive = false

    /**
     * Mode order matters: pending phone and long review return early, then the card-based flags
     * are applied and cloud, box or phone setup runs. Quick cleanup opens the delete dialog last.
     */
    override fun onCreate( savedInstanceState : Bundle?)  {
        
        
        // Both bars get transparent light styles (0 colors); the insets listener below pads the
        // header and the upload button instead.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(0, 0),
            navigationBarStyle = SystemBarStyle.light(0, 0)
        )
        super.onCreate(savedInstanceState)
        mBinding = ActivityFigAudioPlayBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        mBinding.figAudioPlayerView.playbackWindow = window

        // Captured once, because the listener runs on every inset dispatch. Adding the bar height
        // to this base keeps the padding from growing: base 8px plus a 24px status bar gives 32px
        // each time.
        val headerInitialTop = mBinding.figAudioPlayHeader.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            mBinding.figAudioPlayHeader.updatePadding(
                top = headerInitialTop + bars.top
            )
            // Bottom margin is 16dp plus the navigation bar. At density 2.75 with a 48px bar: 44 +
            // 48 = 92px.
            val density = resources.displayMetrics.density
            val actionParams = mBinding.localUploadAction.layoutParams as ViewGroup.MarginLayoutParams
            actionParams.bottomMargin = (16 * density).toInt() + bars.bottom
            mBinding.localUploadAction.layoutParams = actionParams
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }

        mBinding.figAudioPlayBackBtn.setOnClickListener { finish() }

        val isPendingPhone = intent.getStringExtra(EXTRA_PENDING_PHONE) != null
        val longReviewCheck = intent.getStringExtra(EXTRA_LONG_REVIEW)
        mBinding.figAudioPlayMoreBtn.contentDescription =
            getString(R.string.cd_more)
        mBinding.figAudioPlayMoreBtn.setOnClickListener { showMoreMenu() }
        // Export stays disabled until bindAudioSource resolves a real file or a playback enables
        // it.
        setAudioExportAvailable(mBinding, false)
        mBinding.figAudioPlayExportBtn.setOnClickListener {
            // A review playback exports on its own; every other mode goes through exportAudio.
            reviewPlayback?.export() ?: exportAudio()
        }

        // 更多菜单按钮：长录审查、手机 pending 与云端录音不显示
        mBinding.figAudioPlayMoreBtn.visibility =
            if (isPendingPhone || longReviewCheck != null ||
                intent.getStringExtra(EXTRA_CLOUD_CARD_ID) != null) View.GONE else View.VISIBLE

        // Pending phone mode is handled entirely by setupPendingPhone and returns, so none of the
        // card, cloud or quick-cleanup branches below run.
        val pendingSession = intent.getStringExtra(EXTRA_PENDING_PHONE)
        if (pendingSession != null) {
            setupPendingPhone(pendingSession)
            return
        }

        val longReviewKey = intent.getStringExtra(EXTRA_LONG_REVIEW)
        if (longReviewKey != null) {
            // A missing generation becomes Long.MIN_VALUE and a missing owner becomes an empty
            // string; the gate alone decides whether that token is valid.
            val owner = AccountEpochToken(
                intent.getLongExtra(EXTRA_REVIEW_GENERATION, Long.MIN_VALUE),
                intent.getStringExtra(EXTRA_REVIEW_OWNER).orEmpty()
            )
            // Takes the first ledger entry with this key that is not discarded, not restored, and
            // not completed without approval; the page finishes if none matches or the token is
            // rejected.
            val entry = LongRecordingReviews.ledger(this)
                .entries(owner.ownerFingerprint)
                .firstOrNull { it.key == longReviewKey && !it.discarded && !it.restored &&
                    !(it.completed && !it.approved) }
            if (entry == null || !AccountEpochGates.get(this).isTokenValid(owner)) {
                finish()
                return
            }
            // The share callback routes review exports through the same FileProvider chooser as
            // the other modes.
            val playback = LongRecordingReviewPlayback(this, mBinding, entry, owner) {
                file -> shareAudioFile(file)
            }
            playback.start()
            reviewPlayback = playback
            // The source re-reads the ledger on each call. It yields a source only when exactly
            // one entry has the same key and lifecycle, is approved and not discarded or restored,
            // and has a non-blank cardId; otherwise it yields null.
            val longSource: suspend () -> PlayerMeetingSource? = source@{
                val current = LongRecordingReviews.ledger(this@AudioPlayV3Activity)
                    .entries(owner.ownerFingerprint).singleOrNull {
                        it.key == entry.key && it.lifecycle == entry.lifecycle &&
                        !it.discarded && !it.restored && it.approved
                    } ?: return@source null
                val card = current.cardId?.takeIf { it.isNotBlank() } ?: return@source null
                PlayerMeetingSource(
                    identity = "review:${current.key}:${current.lifecycle}",
                    cardId = card,
                    ownerFingerprint = owner.ownerFingerprint,
                    deviceFileKey = current.deviceFileKeys.singleOrNull(),
                    objectKey = current.objectKey
                )
            }
            PlayerMeetingHandoffObserver(this, owner, longSource).start()
            // Replaces the GONE set above: the more button appears only when this review can
            // delete its local instance.
            mBinding.figAudioPlayMoreBtn.visibility =
                if (playback.canDeleteLocalInstance()) View.VISIBLE else View.GONE
            return
        }

        // Both values are read before the mode flags; when both are present, box mode wins below.
        boxCard = intent.getParcelableExtra(EXTRA_CARD)
        phoneCardId = intent.getStringExtra(EXTRA_CARD_ID)?.takeIf { it.isNotBlank() }
        // Read-only mode requires a valid token and a card whose owner fingerprint equals the
        // token's. A missing card fails the comparison and the page finishes.
        if (intent.getBooleanExtra(EXTRA_FILE_READ_ONLY, false)) {
            val owner = AccountEpochToken(
                intent.getLongExtra(EXTRA_REVIEW_GENERATION, Long.MIN_VALUE),
                intent.getStringExtra(EXTRA_REVIEW_OWNER).orEmpty()
            )
            if (!AccountEpochGates.get(this).isTokenValid(owner) ||
                boxCard?.ownerFingerprint != owner.ownerFingerprint
            ) {
                finish()
                return
            }
            fileReadOnlyOwner = owner
            // Hooked to position and playing-state callbacks, so an account switch during playback
            // releases the player and closes the page on the next tick.
            val close: () -> Unit = {
                if (!AccountEpochGates.get(this).isTokenValid(owner)) {
                    mBinding.figAudioPlayerView.release()
                    finish()
                }
            }
            mBinding.figAudioPlayerView.onPositionUpdate = { close() }
            mBinding.figAudioPlayerView.onPlayingStateChanged = { close() }
        }
        // Only the token is checked here; the file and review currency are checked on IO in
        // setupPhoneMode.
        if (intent.hasExtra(EXTRA_LOCAL_REVIEW_PATH)) {
            val owner = AccountEpochToken(
                intent.getLongExtra(EXTRA_REVIEW_GENERATION, Long.MIN_VALUE),
                intent.getStringExtra(EXTRA_REVIEW_OWNER).orEmpty()
            )
            if (!AccountEpochGates.get(this).isTokenValid(owner)) {
                finish()
                return
            }
            localReviewEpoch = owner
        }
        // The token must be stored before quickCleanupCurrent runs, because that check reads it.
        if (intent.getBooleanExtra(EXTRA_QUICK_CLEANUP, false)) {
            quickCleanupEpoch = AccountEpochToken(
                intent.getLongExtra(EXTRA_REVIEW_GENERATION, Long.MIN_VALUE),
                intent.getStringExtra(EXTRA_REVIEW_OWNER).orEmpty()
            )
            if (!quickCleanupCurrent()) {
                finish()
                return
            }
        }

        val cloudCardId = intent.getStringExtra(EXTRA_CLOUD_CARD_ID)?.takeIf { it.isNotBlank() }
        // Cloud, local-only and read-only pages pin the content to the top: vertical bias 0 with a
        // 24dp top margin.
        if (cloudCardId != null || boxCard?.isLocalOnly == true || fileReadOnlyOwner != null) {
            // 内容区改为顶部对齐
            val density = resources.displayMetrics.density
            val contentParams = mBinding.figAudioPlayContent.layoutParams
                as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
            contentParams.verticalBias = 0f
            contentParams.topMargin = (24 * density).toInt()
            mBinding.figAudioPlayContent.layoutParams = contentParams
        }

        // 云端录音模式
        if (cloudCardId != null) {
            val cloudOwner = AccountEpochToken(
                intent.getLongExtra(EXTRA_REVIEW_GENERATION, Long.MIN_VALUE),
                intent.getStringExtra(EXTRA_REVIEW_OWNER).orEmpty()
            )
            val playback = CloudRecordingAudioPlayback(this, mBinding, cloudCardId, cloudOwner)
            cloudPlayback = playback
            playback.start()
            // When following transcription, the handoff source is fixed to this cloud card, with
            // no device or object key.
            if (intent.getBooleanExtra(EXTRA_FOLLOW_TRANSCRIPTION, false)) {
                val cloudSource: suspend () -> PlayerMeetingSource? = {
                    PlayerMeetingSource(
                        identity = "cloud:$cloudCardId",
                        cardId = cloudCardId,
                        ownerFingerprint = cloudOwner.ownerFingerprint,
                        deviceFileKey = null,
                        objectKey = null
                    )
                }
                PlayerMeetingHandoffObserver(
                    this, cloudOwner, cloudSource
                ).start()
            }
        } else {
            // The box card takes precedence; without it a phone card id is mandatory, otherwise
            // the page finishes.
            val card = boxCard
            if (card != null) {
                setupBoxMode(card)
            } else {
                val cardId = phoneCardId
                if (cardId == null) {
                    finish()
                    return
                }
                val audioPath = intent.getStringExtra(EXTRA_AUDIO_FILE_NAME)
                val title = intent.getStringExtra(EXTRA_TITLE)
                setupPhoneMode(cardId, audioPath, title)
            }
        }

        // Quick cleanup shows the delete confirmation right after the player is set up.
        if (intent.getBooleanExtra(EXTRA_QUICK_CLEANUP, false)) {
            confirmAndDelete()
        }
    }

    /** A foreground quick-cleanup session must not survive resume into another account. */
    internal fun quickCleanupCurrent(): Boolean {
        // Without a stored token, the check passes only if the intent did not ask for cleanup, so
        // ordinary sessions always pass. With a token, the gate must accept it, and a card owner,
        // if known, must match it.
        val owner = quickCleanupEpoch
            ?: return !intent.getBooleanExtra(EXTRA_QUICK_CLEANUP, false)
        if (!AccountEpochGates.get(this).isTokenValid(owner)) return false
        val entityOwner = boxCard?.ownerFingerprint
        return entityOwner == null || entityOwner == owner.ownerFingerprint
    }

    // ==================== BOX_CARD 模式 ====================

    private fun setupBoxMode(card: CardFileInfoEntity) {
        // The same policy title is shown in the header and in the player.
        mBinding.figAudioPlayTitle.text = DeviceRecordingTitlePolicy.displayTitle(card.fileName)
        mBinding.figAudioPlayerView.setTitle(DeviceRecordingTitlePolicy.displayTitle(card.fileName))
        // Local-only cards format createdAt and fall back to "unknown". Imports still processing
        // with createdAt <= 0 show "unknown". Everything else derives the time from the file name.
        val subtitle = if (card.isLocalOnly) {
            DateFormatter.formatEpochToCustom(this, card.createdAt)
                ?: getString(R.string.mr20_recording_time_unknown)
        } else if (card.importProcessing != null && card.createdAt <= 0L) {
            getString(R.string.mr20_recording_time_unknown)
        } else {
            DateFormatter.formatFileNameTimestampToCustom(this, card.fileName)
        }
        mBinding.figAudioPlayerView.setSubtitle(subtitle)
        // Duration is stored in seconds; the player takes ms, so 95 becomes 95000.
        mBinding.figAudioPlayerView.setTotalDurationMs(card.duration * 1000)

        bindAudioSource(resolveBoxAudioPath(card))

        val network = NetworkManager.getInstance(applicationContext)
        // Renders once with the current network value so the hint is correct before the flow
        // emits, then keeps it updated.
        renderBoxStatus(card, network.apiNetworkAvailable.value)
        observeBoxStatus(card, network)
        // With no captured account, no handoff observer is started.
        val account = RecordingAudioSource.captureAccount(this) ?: return
        val dao = HeraLedgerDatabase.getInstance(getApplicationContext()).cardFileInfoEntityDao()
        // Re-queries the row by id, falling back to the launch card, and yields no source until
        // the row carries a non-blank cloud cardId.
        val boxSource: suspend () -> PlayerMeetingSource? = source@{
            val latest = dao.queryById(card.id) ?: card
            val cloudCardId = latest.cardId?.takeIf { it.isNotBlank() } ?: return@source null
            PlayerMeetingSource(
                identity = "box:${latest.id}",
                cardId = cloudCardId,
                ownerFingerprint = account.ownerFingerprint,
                deviceFileKey = latest.deviceFileKey,
                objectKey = null
            )
        }
        // The extra predicate is true only when the page is not read-only.
        PlayerMeetingHandoffObserver(this, account, boxSource, { fileReadOnlyOwner == null }).start()
    }

    private fun setupPendingPhone(session: String) {
        val gate = AccountEpochGates.get(this)
        val owner = AccountEpochToken(
            intent.getLongExtra(EXTRA_REVIEW_GENERATION, Long.MIN_VALUE),
            intent.getStringExtra(EXTRA_REVIEW_OWNER).orEmpty()
        )
        if (!gate.isTokenValid(owner)) {
            finish()
            return
        }
        pendingPhoneEpoch = owner
        val density = resources.displayMetrics.density
        val contentParams = mBinding.figAudioPlayContent.layoutParams
            as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
        contentParams.verticalBias = 0f
        contentParams.topMargin = (24 * density).toInt()
        mBinding.figAudioPlayContent.layoutParams = contentParams
        // True only while the token is valid and the activity is alive; it is rechecked after
        // every suspension and in every callback below.
        val currentSourceSession = { gate.isTokenValid(owner) && !isFinishing && !isDestroyed }
        // Playback is refused while the sticky recording event reports an active, unpaused
        // recording; a toast explains why.
        mBinding.figAudioPlayerView.mayStartPlayback = {
            val recording = EventBus.getDefault().getStickyEvent(RecordingMiniBarEvent.State::class.java)
            val recordingActive = recording?.isRecording == true &&
                recording.phase != RecordingMiniBarEvent.State.Phase.PAUSED
            if (recordingActive) {
                Toast.makeText(this, R.string.playback_recording_active, Toast.LENGTH_SHORT).show()
            }
            currentSourceSession() && !recordingActive
        }
        mBinding.figAudioPlayerView.onPositionUpdate = {
            if (!currentSourceSession()) {
                mBinding.figAudioPlayerView.release()
                finish()
            }
        }
        // CancellationException is rethrown so lifecycle cancellation still stops the coroutine.
        // Any other failure becomes null and ends in the "source unavailable" exit.
        lifecycleScope.launch {
            val loaded = try {
                PendingPhoneCards.visiblePending(applicationContext)
                    .singleOrNull { it.sessionId == session && it.owner == owner.ownerFingerprint }
                    ?.let { card -> card to PendingPhoneCards.localSourceForSession(applicationContext, session) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) { null }
            // The account or activity may have changed while loading; in that case nothing is
            // shown.
            if (!currentSourceSession()) return@launch
            if (loaded == null) {
                Toast.makeText(this@AudioPlayV3Activity, R.string.pending_phone_source_unavailable,
                    Toast.LENGTH_LONG).show()
                finish()
                return@launch
            }
            val (card, audioSource) = loaded
            // The title is the meeting time in the device's medium date format followed by its
            // time format.
            val date = Date(card.meetingTimeMs)
            val pendingTitle = DateFormat.getMediumDateFormat(this@AudioPlayV3Activity).format(date) +
                " " + DateFormat.getTimeFormat(this@AudioPlayV3Activity).format(date)
            mBinding.figAudioPlayTitle.text = pendingTitle
            mBinding.figAudioPlayerView.setTitle(pendingTitle)
            mBinding.figAudioPlayerView.setRecordingOrigin(getString(R.string.dual_phone))
            mBinding.figAudioPlayerView.setShowsElapsedAndTotal(true)
            renderStatusHint(getString(R.string.device_import_saved_on_phone))
            bindAudioSource(audioSource)
            mBinding.localUploadAction.visibility = View.VISIBLE
            mBinding.localUploadAction.setText(R.string.device_import_upload_transcribe)
            // Upload is enabled only when a local source was found and the card carries no blocked
            // code.
            mBinding.localUploadAction.isEnabled = audioSource != null && card.blockedCode == null
            mBinding.localUploadAction.setOnClickListener {
                // This guard ignores taps from stale sessions and taps made while a retry is
                // running.
                if (!currentSourceSession() || !mBinding.localUploadAction.isEnabled) return@setOnClickListener
                // The dialog is kept so onDestroy can dismiss it; the callback rechecks the
                // session because consent may come much later.
                retryConsentDialog = AiConsentGate.ensureAccepted(this@AudioPlayV3Activity, {
                    if (!currentSourceSession()) return@ensureAccepted
                    // Disabled while retryUpload runs to stop duplicate submissions; it is
                    // re-enabled afterward, and QUEUED closes the page.
                    mBinding.localUploadAction.isEnabled = false
                    lifecycleScope.launch {
                        val result = PendingPhoneCards.retryUpload(
                            this@AudioPlayV3Activity, session)
                        if (!currentSourceSession()) return@launch
                        // Each known result has its own message; any other value falls to the
                        // generic "unavailable" text.
                        Toast.makeText(this@AudioPlayV3Activity, when (result) {
                            PendingPhoneRetryResult.QUEUED -> R.string.pending_phone_retry_queued
                            PendingPhoneRetryResult.SOURCE_MISSING -> R.string.pending_phone_source_unavailable
                            PendingPhoneRetryResult.ACCOUNT_INVALID -> R.string.pending_phone_retry_signed_out
                            else -> R.string.pending_phone_retry_unavailable
                        }, Toast.LENGTH_LONG).show()
                        mBinding.localUploadAction.isEnabled = true
                        if (result == PendingPhoneRetryResult.QUEUED) finish()
                    }
                })
            }
        }
    }

    // ==================== 本地手机录音模式 ====================

    private fun setupPhoneMode(cardId: String, audioFileName: String?, title: String?) {
        // Title precedence: non-blank title, then non-blank file name, then the default string.
        mBinding.figAudioPlayTitle.text =
            DeviceRecordingTitlePolicy.displayTitle(
                title?.takeIf { it.isNotBlank() }
                    ?: audioFileName?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.audio_play_card_default_title)
            )
        val phoneTitle = title?.takeIf { it.isNotBlank() }
            ?: audioFileName?.takeIf { it.isNotBlank() }
            ?: getString(R.string.audio_play_card_default_title)
        mBinding.figAudioPlayerView.setTitle(DeviceRecordingTitlePolicy.displayTitle(phoneTitle))
        mBinding.figAudioPlayStatusHint.visibility = View.GONE
        // A review path is accepted on IO only if it is a file and the review is current. The
        // check is repeated on the main thread before binding, and the page finishes otherwise.
        // The return skips the mp3 lookup.
        localReviewEpoch?.let { owner ->
            lifecycleScope.launch {
                val key = intent.getStringExtra(EXTRA_REVIEW_KEY).orEmpty()
                val lifecycle = intent.getLongExtra(EXTRA_REVIEW_LIFECYCLE, Long.MIN_VALUE)
                val path = withContext(Dispatchers.IO) {
                    intent.getStringExtra(EXTRA_LOCAL_REVIEW_PATH)?.takeIf {
                        File(it).isFile && LongRecordingReviews.isLocalReviewCurrent(
                            applicationContext, key, cardId, owner, lifecycle)
                    }
                }
                if (path == null || !LongRecordingReviews.isLocalReviewCurrent(
                        applicationContext, key, cardId, owner, lifecycle)) {
                    finish()
                    return@launch
                }
                mBinding.figAudioPlayerView.setSubtitle(audioFileName ?: "")
                bindAudioSource(path)
            }
            return
        }
        // Default phone mode looks up "<name>.mp3" in the app directory on IO; a null result binds
        // the "file missing" state.
        lifecycleScope.launch {
            val path = withContext(Dispatchers.IO) {
                audioFileName?.takeIf { it.isNotBlank() }?.let { localMp3OrNull(it) }
            }
            bindAudioSource(path)
        }
    }

    // ==================== 播放器绑定 ====================

    internal fun bindAudioSource(audioPath: String?) {
        // A path counts only if it is non-blank, a regular file, readable and non-empty; anything
        // else leaves null.
        resolvedAudioPath = audioPath?.takeIf {
            it.isNotBlank() && File(it).isFile && File(it).canRead() && File(it).length() > 0L
        }
        // Export is enabled exactly when a usable path was resolved.
        setAudioExportAvailable(mBinding, resolvedAudioPath != null)
        val path = resolvedAudioPath
        if (path == null) {
            mBinding.figAudioPlayerView.setPlaybackUnavailable(getString(R.string.audio_play_file_missing))
            return
        }
        // Previous no-source state is cleared before the new path is set.
        mBinding.figAudioPlayerView.clearNoAudioSource()
        mBinding.figAudioPlayerView.setLocalAudioPath(path)
    }


    internal fun localMp3OrNull(fileName: String): String? {
        // ".mp3" is appended only when missing: "rec1" becomes "rec1.mp3", and "a.mp3" stays as it
        // is.
        val mp3Name = if (fileName.endsWith(".mp3")) fileName else "$fileName.mp3"
        // getAppPath already ends with "/", so the name is concatenated directly.
        val localPath = "${getAppPath()}$mp3Name"
        return localPath.takeIf { File(it).exists() && File(it).length() > 0L }
    }

    /**
     * The stored audioFilePath is preferred when it exists and is non-empty; otherwise the mp3 is
     * looked up by file name.
     */
    private fun resolveBoxAudioPath(card: CardFileInfoEntity): String? =
        card.audioFilePath?.takeIf { it.isNotBlank() && File(it).exists() && File(it).length() > 0L }
            ?: localMp3OrNull(card.fileName)

    /**
     * Builds "<external files>/audioFile/transcription/". When external storage is unavailable the
     * base is empty, which yields "/transcription/".
     */
    private fun getAppPath(): String {
        val dir = getExternalFilesDir("audioFile")
        val basePath = dir?.absolutePath ?: ""
        return basePath + File.separator + "transcription" + "/"
    }

    // ==================== 状态观察 ====================

    private fun observeBoxStatus(initialCard: CardFileInfoEntity, networkManager: NetworkManager) {
        val cardDao = HeraLedgerDatabase.getInstance(applicationContext).cardFileInfoEntityDao()

        // repeatOnLifecycle starts collection on STARTED and cancels it on stop. Each network
        // value re-queries the card, stores it in boxCard and re-renders.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                networkManager.apiNetworkAvailable.collect { available ->
                    val latest = queryLatestBoxCard(cardDao, initialCard) ?: initialCard
                    boxCard = latest
                    renderBoxStatus(latest, available)
                }
            }
        }
    }

    /**
     * Lookup order: id when positive, then a non-blank deviceFileKey, then fileName; the first hit
     * wins. A null result makes callers fall back to the initial card.
     */
    internal suspend fun queryLatestBoxCard(
        cardDao: CardFileInfoEntityDao,
        initialCard: CardFileInfoEntity
    ):CardFileInfoEntity? {
        if (initialCard.id > 0) {
            cardDao.queryById(initialCard.id)?.let { return it }
        }
        initialCard.deviceFileKey?.takeIf { it.isNotBlank() }?.let { deviceFileKey ->
            cardDao.queryByDeviceFileKey(deviceFileKey)?.let { return it }
        }
        return cardDao.queryByFileName(initialCard.fileName)
    }

    /**
     * Renders three things: the upload action, the more button, and the status hint with its click
     * behaviour.
     */
    internal fun renderBoxStatus(card: CardFileInfoEntity, apiNetworkAvailable: Boolean) {
        // The upload/cloud action is bound only for local-only cards on a page that is not
        // read-only.
        if (fileReadOnlyOwner == null && card.isLocalOnly) {
            LocalRecordingCloudAction.bind(mBinding.localUploadAction, card)
        } else {
            mBinding.localUploadAction.visibility = View.GONE
        }
        // The more button is changed here only for read-only or deleted-cloud cards. It is shown
        // only if the cloud card is not deleted and retry is allowed for the active owner.
        if (fileReadOnlyOwner != null || card.hasDeletedCloudCard) {
            mBinding.figAudioPlayMoreBtn.visibility = if (!card.hasDeletedCloudCard &&
                LocalBoxUploadRetryPolicy.canRetry(
                    card, AccountEpochGates.get(this).snapshot().ownerFingerprint)) View.VISIBLE else View.GONE
        }
        // The cloud-status branch runs only for editable cards that have a live cloud side.
        if (fileReadOnlyOwner == null && !card.isLocalOnly && !card.hasDeletedCloudCard) {
            val activeOwner = AccountEpochGates.get(this).snapshot().ownerFingerprint
            val cloudWait = Mr20CloudWaitPresentation.forRow(
                card, activeOwner, apiNetworkAvailable
            )
            val hint = BoxAudioPlayStatusMapper.map(
                card.status, apiNetworkAvailable = apiNetworkAvailable
            )
            // Only upload or create failures count as retryable hints for failure feedback.
            val retryableHint = hint in setOf(
                BoxAudioPlayStatusMapper.StatusHint.UPLOAD_FAILED,
                BoxAudioPlayStatusMapper.StatusHint.UPLOAD_FAILED_NETWORK_UNAVAILABLE,
                BoxAudioPlayStatusMapper.StatusHint.CREATE_FAILED,
                BoxAudioPlayStatusMapper.StatusHint.CREATE_FAILED_NETWORK_UNAVAILABLE
            )
            // The fingerprint changes whenever id, status or last error time changes. It is passed
            // only for retryable hints and is null otherwise.
            val failureFingerprint = "${card.id}:${card.status}:${card.lastErrorAt}"
            FailureFeedback.bind(
                mBinding.figAudioPlayContent,
                failureFingerprint.takeIf { retryableHint }, "local-recording",
                "upload",
                "upload",
                "upload_failed",
                occurredAtMs = card.lastErrorAt, cardId = card.cardId,
                surfaceKey = "local-recording:" + card.id
            )
            val retryable = LocalBoxUploadRetryPolicy.canRetry(card, activeOwner)
            // A cloud-wait message takes precedence over the status-mapper text.
            var hintText = cloudWait?.let { getString(it.message) } ?: statusHintText(hint)
            val actionLabel = cloudWait?.actionLabel ?: R.string.retry
            val showRetry = cloudWait != null || retryable
            // The action is appended: "Upload failed" becomes "Upload failed · Retry". A null hint
            // becomes " · Retry".
            if (showRetry) hintText = "${hintText.orEmpty()} · ${getString(actionLabel)}"
            renderStatusHint(hintText)
            mBinding.figAudioPlayStatusHint.setTextColor(
                ContextCompat.getColor(this, if (cloudWait != null) {
                    R.color.fig_speaker_info_text
                } else {
                    R.color.state_warning
                })
            )
            // Only the trailing action label is coloured and underlined. In "Upload failed ·
            // Retry" (21 chars, label 5), the span covers 16..21.
            if (cloudWait != null) {
                val text = SpannableString(mBinding.figAudioPlayStatusHint.text)
                val start = text.length - getString(actionLabel).length
                text.setSpan(ForegroundColorSpan(ContextCompat.getColor(
                    this, R.color.fig_dialog_primary)), start, text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(UnderlineSpan(), start, text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                mBinding.figAudioPlayStatusHint.setText(text)
            }
            // The click opens device recordings when the cloud-wait action asks for it; otherwise
            // it retries the upload.
            mBinding.figAudioPlayStatusHint.setOnClickListener(
                if (showRetry) View.OnClickListener {
                    if (cloudWait?.action == Mr20CloudWaitPresentation.Action.DEVICE_RECORDINGS) {
                        Mr20CloudWaitNavigator.open(this@AudioPlayV3Activity, card)
                    } else retryLocalBoxUpload()
                } else {
                    null
                }
            )
            mBinding.figAudioPlayStatusHint.isClickable = showRetry
            mBinding.figAudioPlayStatusHint.isFocusable = showRetry
            // A clickable hint gets a 48dp minimum height as a touch target; otherwise the minimum
            // height is 0.
            mBinding.figAudioPlayStatusHint.minimumHeight = if (showRetry) {
                (48 * resources.displayMetrics.density).toInt()
            } else 0
        } else {
            // Read-only, local-only and deleted-cloud cards get a fixed informational hint that
            // does nothing when clicked.
            renderStatusHint(getString(R.string.playback_phone_saved_no_upload))
            mBinding.figAudioPlayStatusHint.setTextColor(getColor(R.color.fig_speaker_info_text))
            mBinding.figAudioPlayStatusHint.setOnClickListener(null)
        }
    }

    /**
     * Maps each hint to its string; HIDDEN maps to null, which renderStatusHint turns into GONE.
     */
    private fun statusHintText(statusHint: BoxAudioPlayStatusMapper.StatusHint): String? {
        return when (statusHint) {
            BoxAudioPlayStatusMapper.StatusHint.UPLOAD_PENDING ->
                getString(R.string.box_card_status_upload_pending)
            BoxAudioPlayStatusMapper.StatusHint.UPLOAD_COMPLETION_PENDING ->
                getString(R.string.box_card_status_upload_completion_pending)
            BoxAudioPlayStatusMapper.StatusHint.UPLOAD_WAITING_NETWORK ->
                getString(R.string.box_card_status_upload_waiting_network)
            BoxAudioPlayStatusMapper.StatusHint.UPLOAD_COMPLETION_WAITING_NETWORK ->
                getString(R.string.box_card_status_upload_completion_waiting_network)
            BoxAudioPlayStatusMapper.StatusHint.UPLOAD_FAILED ->
                getString(R.string.box_card_status_upload_failed)
            BoxAudioPlayStatusMapper.StatusHint.UPLOAD_FAILED_NETWORK_UNAVAILABLE ->
                getString(R.string.box_card_status_upload_failed_network_unavailable)
            BoxAudioPlayStatusMapper.StatusHint.CARD_CREATION_PENDING ->
                getString(R.string.box_card_status_card_creation_pending)
            BoxAudioPlayStatusMapper.StatusHint.CARD_CREATION_WAITING_NETWORK ->
                getString(R.string.box_card_status_card_creation_waiting_network)
            BoxAudioPlayStatusMapper.StatusHint.CREATE_FAILED ->
                getString(R.string.box_card_status_create_failed)
            BoxAudioPlayStatusMapper.StatusHint.CREATE_FAILED_NETWORK_UNAVAILABLE ->
                getString(R.string.box_card_status_create_failed_network_unavailable)
            BoxAudioPlayStatusMapper.StatusHint.HIDDEN -> null
        }
    }

    /**
     * Null or blank text hides the view instead of showing an empty line.
     */
    private fun renderStatusHint(hint: String?) {
        if (hint.isNullOrBlank()) {
            mBinding.figAudioPlayStatusHint.visibility = View.GONE
            return
        }
        mBinding.figAudioPlayStatusHint.text = hint
        mBinding.figAudioPlayStatusHint.visibility = View.VISIBLE
    }

    private fun retryLocalBoxUpload() {
        // Works on a copy of the current row. It needs an owner fingerprint, an account captured
        // for that owner, and the retry policy's approval; otherwise it does nothing.
        val card = boxCard?.copy() ?: return
        val gate = AccountEpochGates.get(this)
        val owner = card.ownerFingerprint ?: return
        val account = gate.capture(owner) ?: return
        if (!LocalBoxUploadRetryPolicy.canRetry(card, owner)) return
        // An earlier consent dialog is dismissed so only one can be pending.
        retryConsentDialog?.dismiss()
        retryConsentDialog = AiConsentGate.ensureAccepted(this, {
            // Consent can arrive after a pause or an account switch, so the activity state,
            // STARTED lifecycle and token are rechecked before retryLocalBoxUploadCheck runs.
            if (!isFinishing && !isDestroyed &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                gate.isTokenValid(account)
            ) {
                lifecycleScope.launch {
                    retryLocalBoxUploadCheck(gate, account, owner, card)
                }
            }
        })
    }

    // ==================== 菜单与操作 ====================

    private fun showMoreMenu() {
        // Actions are collected in order: delete the review's local instance (when allowed), retry
        // (when policy allows), then the generic delete. An empty list shows no sheet.
        val actions = mutableListOf<FigActionSheet.Action>()
        reviewPlayback?.takeIf { it.canDeleteLocalInstance() }?.let { playback ->
            actions.add(FigActionSheet.Action(
                R.string.fig_recording_menu_delete, R.drawable.ic_fig_note_menu_delete,
                FigActionSheet.ActionTone.DESTRUCTIVE
            ) { playback.deleteLocalInstance() })
        }
        if (LocalBoxUploadRetryPolicy.canRetry(
                boxCard, AccountEpochGates.get(this).snapshot().ownerFingerprint)) {
            actions.add(FigActionSheet.Action(R.string.retry, R.drawable.ic_fig_pill_refresh) {
                retryLocalBoxUpload()
            })
        }
        // Generic delete appears only in plain box or phone mode: never for cloud, read-only,
        // pending phone or review pages.
        if (cloudPlayback == null && fileReadOnlyOwner == null &&
            pendingPhoneEpoch == null && reviewPlayback == null) actions.add(FigActionSheet.Action(
            R.string.fig_recording_menu_delete,
            R.drawable.ic_fig_note_menu_delete,
            FigActionSheet.ActionTone.DESTRUCTIVE
        ) { confirmAndDelete() })
        if (actions.isNotEmpty()) FigActionSheet.show(this, R.string.fig_action_sheet_more_title, actions)
    }

    private fun exportAudio() {
        // The let yields null without a pending token, so this branch runs only when a pending
        // token exists and is rejected.
        if (pendingPhoneEpoch?.let(AccountEpochGates.get(this)::isTokenValid) == false) {
            setAudioExportAvailable(mBinding, false)
            return
        }
        fileReadOnlyOwner?.let { owner ->
            if (!AccountEpochGates.get(this).isTokenValid(owner)) {
                setAudioExportAvailable(mBinding, false)
                finish()
                return
            }
        }
        // Cloud playback supplies its own file and then shares it through shareAudioFile.
        cloudPlayback?.let {
            it.export { file -> shareAudioFile(file) }
            return
        }
        // The file is rechecked because it may have been removed since binding; if it is gone,
        // export is disabled and a toast is shown.
        val path = resolvedAudioPath?.takeIf { it.isNotBlank() && File(it).isFile && File(it).length() > 0L }
        if (path == null) {
            setAudioExportAvailable(mBinding, false)
            Toast.makeText(this, R.string.audio_file_missing, Toast.LENGTH_SHORT).show()
            return
        }
        shareAudioFile(File(path))
    }

    internal fun shareAudioFile(audioFile: File) {
        try {
            // The authority is "<package>.fileprovider". getUriForFile throws
            // IllegalArgumentException for files outside the provider's configured roots; the
            // catch reports that case.
            val uri = FileProvider.getUriForFile(
                this, "$packageName.fileprovider", audioFile
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "audio/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Read permission is granted to whichever app the chooser starts, so it can open
                // the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(
                Intent.createChooser(shareIntent, getString(R.string.fig_recording_menu_export_audio))
            )
        } catch (e: Exception) {
            Log.e(TAG, "exportAudio error", e)
            Toast.makeText(this,
                getString(R.string.export_failed_reason, e.message ?: ""),
                Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmAndDelete() {
        // Read-only pages never delete, and a stale cleanup session only closes.
        if (fileReadOnlyOwner != null) return
        if (!quickCleanupCurrent()) { finish(); return }
        if (deleteFlowActive) return
        deleteFlowActive = true
        lifecycleScope.launch {
            // If the sync check fails, the page assumes unsynced and shows the stronger warning
            // text.
            val isUnsynced = runCatching { isUnsyncedLocalOnlyRecording() }.getOrDefault(true)
            // The activity may have finished during the check; the flag is cleared so a later flow
            // is not blocked.
            if (isFinishing || isDestroyed) {
                deleteFlowActive = false
                return@launch
            }
            val dialog = FigDialog.Builder(this@AudioPlayV3Activity)
                .setTitle(R.string.local_draft_delete_confirm_title)
                .setMessage(
                    if (isUnsynced) R.string.local_draft_delete_confirm_desc_unsynced
                    else R.string.local_draft_delete_confirm_desc
                )
                .setPrimaryAction(
                    R.string.home_card_delete,
                    FigDialog.ActionTone.DESTRUCTIVE
                ) {
                    performDelete()
                }
                .setSecondaryAction(android.R.string.cancel)
                .setOnDismissListener { deleteFlowActive = false }
            dialog.show()
        }
    }

    private suspend fun isUnsyncedLocalOnlyRecording(): Boolean {
        // A box card answers from its own upload state. A phone card asks the upload manager on
        // IO. Having neither counts as synced.
        boxCard?.let { return it.isPendingBoxUpload() }
        val cardId = phoneCardId ?: return false
        return withContext(Dispatchers.IO) {
            AudioUploadManager.getInstance(applicationContext).hasInFlightLocalOnlyUpload(cardId)
        }
    }

    private fun performDelete() {
        // The session is rechecked at confirm time. The player is released before any file is
        // removed.
        if (!quickCleanupCurrent()) { finish(); return }
        val card = boxCard
        val cardId = phoneCardId
        try { mBinding.figAudioPlayerView.release() } catch (_: Exception) {}

        if (card != null) {
            lifecycleScope.launch {
                val deleted = withContext(Dispatchers.IO) {
                    // The cleanup session is rechecked on IO right before deleting; any exception
                    // from the deletion counts as failure.
                    quickCleanupCurrent() && runCatching { deleteBoxDraft(card) }.isSuccess
                }
                if (deleted) {
                    Toast.makeText(
                        this@AudioPlayV3Activity,
                        R.string.home_card_delete_success,
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                } else {
                    // On failure, a stale session just closes. Otherwise the player is rebound,
                    // because it was released above.
                    if (!quickCleanupCurrent()) finish() else {
                        Toast.makeText(
                            this@AudioPlayV3Activity,
                            R.string.home_card_delete_failed,
                            Toast.LENGTH_LONG
                        ).show()
                        bindAudioSource(resolveBoxAudioPath(card))
                    }
                }
            }
            return
        }

        if (cardId != null) {
            // The path is captured before deletion. Failure rebinds it; success also removes the
            // local file, ignoring errors, then finishes.
            val pathToDelete = resolvedAudioPath
            CardDeletionHelper.deleteCard(this, cardId, onFailure = { bindAudioSource(pathToDelete) }) {
                pathToDelete?.let { path ->
                    runCatching { File(path).takeIf { it.exists() }?.delete() }
                }
                finish()
            }
        }
    }

    internal suspend fun deleteBoxDraft(card: CardFileInfoEntity) {
        LocalRecordingDeletion.delete(applicationContext, card)
    }

    // ==================== 生命周期 ====================

    override fun onResume() {
        super.onResume()
        // Each check releases the player (where one is running), finishes and returns, so later
        // checks never run on a closing page.
        pendingPhoneEpoch?.let { owner ->
            if (!AccountEpochGates.get(this).isTokenValid(owner)) {
                mBinding.figAudioPlayerView.release()
                finish()
                return
            }
        }
        fileReadOnlyOwner?.let { owner ->
            if (!AccountEpochGates.get(this).isTokenValid(owner)) {
                mBinding.figAudioPlayerView.release()
                finish()
                return
            }
        }
        // A cloud playback that reports itself as no longer current closes the page.
        cloudPlayback?.takeIf { !it.isCurrent() }?.let {
            mBinding.figAudioPlayerView.release()
            finish()
            return
        }
        if (!quickCleanupCurrent()) {
            finish()
            return
        }
        // The local review is rechecked with the same key, card and lifecycle extras used when the
        // path was accepted.
        localReviewEpoch?.let { owner ->
            if (!LongRecordingReviews.isLocalReviewCurrent(
                    this, intent.getStringExtra(EXTRA_REVIEW_KEY).orEmpty(),
                    phoneCardId.orEmpty(), owner,
                    intent.getLongExtra(EXTRA_REVIEW_LIFECYCLE, Long.MIN_VALUE))) {
                finish()
                return
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses in the background; any throwable from the player is ignored.
        try { mBinding.figAudioPlayerView.pause() } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        // The consent dialog is dismissed before super.onDestroy so no dialog window outlives the
        // activity.
        retryConsentDialog?.dismiss()
        retryConsentDialog = null
        super.onDestroy()
        try { mBinding.figAudioPlayerView.release() } catch (_: Throwable) {}
    }

    companion object {

        private const val TAG = "AudioPlayV3"
        /**
         * Extra keys are shared by the factories and onCreate. REVIEW_OWNER and REVIEW_GENERATION
         * carry the epoch token for every mode that needs one.
         */
        private const val EXTRA_CARD = "extra_card"
        private const val EXTRA_CARD_ID = "extra_card_id"
        private const val EXTRA_AUDIO_FILE_NAME = "extra_audio_file_name"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_PENDING_PHONE = "extra_pending_phone_session"
        private const val EXTRA_LOCAL_REVIEW_PATH = "extra_local_review_path"
        private const val EXTRA_LONG_REVIEW = "extra_long_recording_review"
        private const val EXTRA_REVIEW_KEY = "extra_review_key"
        private const val EXTRA_REVIEW_LIFECYCLE = "extra_review_lifecycle"
        private const val EXTRA_REVIEW_OWNER = "extra_review_owner"
        private const val EXTRA_REVIEW_GENERATION = "extra_review_generation"
        private const val EXTRA_FILE_READ_ONLY = "extra_file_read_only"
        private const val EXTRA_CLOUD_CARD_ID = "extra_cloud_card_id"
        private const val EXTRA_FOLLOW_TRANSCRIPTION = "extra_follow_transcription"
        private const val EXTRA_QUICK_CLEANUP = "extra_quick_cleanup"

        /**
         * 打开一个云端录音进入播放页；followTranscription 为 true 时跟随转写交接。
         */
        fun newInstanceForCloudRecording(
            context: Context,
            cardId: String,
            owner: AccountEpochToken,
            followTranscription: Boolean = false
        ): Intent =
            Intent(context, AudioPlayV3Activity::class.java).apply {
                // Cloud mode: card id, follow flag and the owner token.
                putExtra(EXTRA_CLOUD_CARD_ID, cardId)
                putExtra(EXTRA_FOLLOW_TRANSCRIPTION, followTranscription)
                putExtra(EXTRA_REVIEW_OWNER, owner.ownerFingerprint)
                putExtra(EXTRA_REVIEW_GENERATION, owner.generation)
            }

        fun newInstanceForLongRecordingReview(
            context: Context, key: String, epoch: AccountEpochToken
        ): Intent =
            Intent(context, AudioPlayV3Activity::class.java).apply {
                // Review key plus the owner token; onCreate looks the key up in that owner's
                // ledger.
                putExtra(EXTRA_LONG_REVIEW, key)
                putExtra(EXTRA_REVIEW_OWNER, epoch.ownerFingerprint)
                putExtra(EXTRA_REVIEW_GENERATION, epoch.generation)
            }

        fun newInstanceForReadOnlyLocal(
            context: Context,
            card: CardFileInfoEntity,
            owner: AccountEpochToken
        ): Intent =
            newInstance(context, card).apply {
                // onCreate also requires the card's owner fingerprint to equal this token's owner.
                putExtra(EXTRA_FILE_READ_ONLY, true)
                putExtra(EXTRA_REVIEW_OWNER, owner.ownerFingerprint)
                putExtra(EXTRA_REVIEW_GENERATION, owner.generation)
            }

        /**
         * Opens the BOX card for quick cleanup, bound to the current account snapshot.
         */
        fun newInstanceForCleanup(context: Context, card: CardFileInfoEntity): Intent {
            // The snapshot is taken when the intent is built, so an account change before the page
            // opens fails quickCleanupCurrent.
            val owner = AccountEpochGates.get(context).snapshot()
            return newInstance(context, card).apply {
                putExtra(EXTRA_QUICK_CLEANUP, true)
                putExtra(EXTRA_REVIEW_GENERATION, owner.generation)
                putExtra(EXTRA_REVIEW_OWNER, owner.ownerFingerprint)
            }
        }

        /** Opens a pending phone recording session bound to the given account epoch. */
        internal fun newInstanceForPendingPhone(
            context: Context,
            session: String,
            epoch: AccountEpochToken
        ): Intent =
            Intent(context, AudioPlayV3Activity::class.java).apply {
                // The session id is matched later against the pending cards owned by this token's
                // fingerprint.
                putExtra(EXTRA_PENDING_PHONE, session)
                putExtra(EXTRA_REVIEW_OWNER, epoch.ownerFingerprint)
                putExtra(EXTRA_REVIEW_GENERATION, epoch.generation)
            }

        fun newInstance(context: Context, card: CardFileInfoEntity): Intent =
            Intent(context, AudioPlayV3Activity::class.java).apply {
                // Plain box mode: no token, so none of the account-bound checks apply.
                putExtra(EXTRA_CARD, card)
            }

        fun newInstanceForCard(
            context: Context,
            cardId: String,
            audioFileName: String?,
            title: String?,
            localAudioPath: String? = null,
            reviewEpoch: AccountEpochToken? = null,
            reviewKey: String? = null,
            reviewLifecycle: Long = 0L
        ): Intent {
            // A local path is allowed only with an epoch and a non-blank review key; otherwise
            // require throws IllegalArgumentException.
            require(localAudioPath == null || (reviewEpoch != null && !reviewKey.isNullOrBlank()))
            return Intent(context, AudioPlayV3Activity::class.java).apply {
                // The review extras are written together, so EXTRA_LOCAL_REVIEW_PATH always comes
                // with its token, key and lifecycle.
                if (localAudioPath != null && reviewEpoch != null) {
                    putExtra(EXTRA_LOCAL_REVIEW_PATH, localAudioPath)
                    putExtra(EXTRA_REVIEW_OWNER, reviewEpoch.ownerFingerprint)
                    putExtra(EXTRA_REVIEW_GENERATION, reviewEpoch.generation)
                    putExtra(EXTRA_REVIEW_KEY, reviewKey)
                    putExtra(EXTRA_REVIEW_LIFECYCLE, reviewLifecycle)
                }
                // Card id, file name and title are always written; setupPhoneMode treats blank
                // values as absent.
                putExtra(EXTRA_CARD_ID, cardId)
                putExtra(EXTRA_AUDIO_FILE_NAME, audioFileName)
                putExtra(EXTRA_TITLE, title)
            }
        }
    }
}
