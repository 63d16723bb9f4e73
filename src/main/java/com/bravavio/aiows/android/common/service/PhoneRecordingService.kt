/*
 * Records meetings from the phone microphone as a foreground service and turns each stopped
 * recording into a pending card in the phone-card journal. A start intent reaches onStartCommand,
 * which enters the foreground, resolves the account epoch owner and calls begin. begin claims the
 * single held session under the shared lock. It then either runs a local PCM capture thread that
 * feeds a writer, or launches the realtime engine, which records and transcribes by itself. Pause,
 * resume, stop, discard and empty-recording choices arrive through companion functions posted to
 * the main thread and act on the live instance. Stopping ends capture, checks that the owner still
 * holds the session and that the audio is not suspected empty, then registers the file before
 * stopSelfAfterStoppedSession releases the session.
 */
package com.bravavio.aiows.android.common.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.alibaba.AlibabaNui
import com.bravavio.aiows.android.common.alibaba.AlibabaViewModel
import com.bravavio.aiows.android.common.alibaba.IAlibabaNui
import com.bravavio.aiows.android.common.alibaba.IAlibabaNuiResult
import com.bravavio.aiows.android.common.audio.RecordingAudioWriter
import com.bravavio.aiows.android.common.audio.RecordingInputMeter
import com.bravavio.aiows.android.common.audio.RecordingVoiceInspection
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.eventbus.RecordingMiniBarEvent
import com.bravavio.aiows.android.common.google.MicrophonePcmInput
import com.bravavio.aiows.android.common.network.bean.CardResponse
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.utils.TimeUtils
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.TransDatabaseCache
import com.bravavio.aiows.android.trans.bean.AudioCardTask
import com.bravavio.aiows.android.trans.language.TranscribeLanguages
import io.reactivex.rxjava3.functions.Consumer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException

/**
 * Foreground service that records a meeting with the phone's microphone (16 kHz mono, encoded to
 * MP3 by [RecordingAudioWriter]), with pause/resume/stop. At stop the file is registered in
 * [PendingPhoneCards]' journal, which creates the card and hands the audio to upload.
 * When the recording is transcribed online (not offline on stop, AI consent given), [AlibabaNui]
 * captures instead and transcribes it in realtime while it records; stopped, it goes through
 * [finalizeStopAndCreateCard].
 */
class PhoneRecordingService : Service() {

    /** What the bound client hears; the same events as [RecordingManager.RecordingCallback]. */
    interface RecordingCallback {
        fun onRecordingStarted()
        fun onRecordingStopped(cardVo: CardVo?)
        fun onRecordingPaused()
        fun onRecordingResumed()
        fun onTranscriptionResult(result: AudioCardTask.Card)
        fun onRecordingTime(formattedTime: String, time: Long)
        fun onError(error: String)
        fun onTranscriptionInterrupted(reason: String) {}
        fun onCardCreated(cardVo: CardVo) {}
        fun onCardRestored(cardVo: CardVo) {}
        /**
         * By default a local save is reported as a stop with no card, so a client that implements
         * only the required members still sees the session end.
         */
        fun onRecordingSavedLocally(reason: String) {
            onRecordingStopped(null)
        }
        /**
         * This service passes willRetry as true only when the local source was registered and not
         * rejected.
         */
        fun onCardCreateFailed(message: String, willRetry: Boolean = true) {}
        fun onInitialCardCreateFailed(message: String) {}
        fun onMicrophoneBusy(reason: String) {}
        fun onSilenceDetected() {}
        fun onEmptyRecordingSuspected() {}
        fun onTranscribeLanguageChanged(listStale: Boolean) {}
    }

    /**
     * Returned by onBind, so a bound client in the same process can call the service directly and
     * set its callback.
     */
    inner class RecordingBinder : Binder() {
        fun getService(): PhoneRecordingService = this@PhoneRecordingService
    }

    /**
     * Process-wide state shared by the running service and by every caller that starts, controls
     * or queries a recording; the service registers itself in instance from onCreate.
     */
    companion object {
        private const val TAG = "PhoneRecordingService"
        private const val CHANNEL_ID = "phone_recording_channel"
        /**
         * Id of the ongoing notification posted by startForegroundHost.
         */
        private const val NOTIFICATION_ID = 0x5052
        private const val ACTION_START = "com.bravavio.aiows.android.action.PHONE_RECORDING_START"
        private const val EXTRA_USER_ID = "user_id"
        private const val EXTRA_INTERNAL = "is_internal"
        private const val EXTRA_CARD_ID = "card_id"
        /**
         * Both epoch extras are written together by startRecording; the owner extra decides
         * whether they are read, and a missing generation reads as 0.
         */
        private const val EXTRA_EPOCH_GENERATION = "epoch_generation"
        private const val EXTRA_EPOCH_OWNER = "epoch_owner"
        /** 16 kHz mono 16-bit PCM: 32 bytes per millisecond. */
        private const val BYTES_PER_MS = 32L

        /**
         * Guards accountChanges, completedSources and the session claim in begin, so an account
         * change and a recording start cannot both pass their checks at the same time.
         */
        private val lock = Any()
        /**
         * All control calls and account invalidations are posted here, so most service state is
         * touched on the main thread; the capture thread only reads the capture and pause flags
         * and writes the byte and peak counters.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Set in onCreate and cleared in onDestroy only while it still points at the destroyed
         * service; every static query reads it and answers false or null when no service exists.
         */
        @Volatile private var instance: PhoneRecordingService? = null
        /**
         * Count of open account-change handles; begin refuses a start with reason account_change
         * while it is above zero.
         */
        private var accountChanges = 0
        /** Sessions this service finished (card created, upload handed over), per owner. */
        private val completedSources = mutableMapOf<String, AccountEpochToken>()

        /** Session whose capture is running (recording or paused); null when none. */
        @Volatile var activeSessionId: String? = null
            private set

        /** True while a session is held: capturing, stopping or finishing its card. */
        fun hasUnfinishedRecording(): Boolean = instance?.sessionHeld == true

        /** True while the microphone capture runs (recording or paused). */
        fun isRecordingActive(): Boolean = instance?.capturing == true

        /** The held session that pending-card recovery must leave alone. */
        fun blockingRecordingSessionId(): String? =
            instance?.takeIf { it.sessionHeld }?.recordingSessionId

        /**
         * True only while capture runs for exactly this token; unlike ownsRecording, it does not
         * ask the epoch gates whether the token is still valid.
         */
        fun ownsActiveCapture(epoch: AccountEpochToken): Boolean =
            instance?.let { it.capturing && it.owner == epoch } == true

        /** True while this service still finishes [sessionId] for [epoch] itself. */
        fun ownsPendingContinuation(epoch: AccountEpochToken, sessionId: String?): Boolean =
            instance?.let { it.sessionHeld && it.owner == epoch && it.recordingSessionId == sessionId } == true

        /** Asks the service to retry the card of its stopped [sessionId]; false if it holds none. */
        fun retryPendingContinuation(epoch: AccountEpochToken, sessionId: String): Boolean {
            val service = instance ?: return false
            // Applies the same instance check as ownsPendingContinuation; the retry itself still
            // returns false when no failed attempt waits or a registration or capture is running.
            if (!ownsPendingContinuation(epoch, sessionId)) return false
            return service.retryCreateCard()
        }

        /** The owner of the held recording when it belongs to [userId]; null otherwise. */
        fun recordingOwnerForReturn(userId: String): AccountEpochToken? {
            val service = instance ?: return null
            // Matches on the raw user id rather than the epoch, so any held session of this user
            // is returned, including one that is still stopping or registering its card.
            if (!service.sessionHeld || service.userId != userId) return null
            return service.owner
        }

        /**
         * begin calls this inside its own synchronized block; the monitor is reentrant, so the
         * nested lock does not block.
         */
        fun accountChangeInFlight(): Boolean = synchronized(lock) { accountChanges > 0 }

        /**
         * Opens an account-change boundary, refused with
         * [PhoneRecordingAccountChangeBlockedException] while a phone recording is unfinished.
         * Recording starts are refused until the returned handle is closed.
         */
        fun beginAccountChange(): Closeable = synchronized(lock) {
            // Checked under the lock, so no recording can claim its session between this check and
            // the increment.
            if (hasUnfinishedRecording()) throw PhoneRecordingAccountChangeBlockedException()
            accountChanges += 1
            // Makes close idempotent. A second close finds the flag already set and leaves the
            // count alone, so two closes of one handle lower it by only 1.
            val closed = AtomicBoolean(false)
            Closeable {
                if (closed.compareAndSet(false, true)) synchronized(lock) { accountChanges -= 1 }
            }
        }

        /**
         * Captured before the session of [incomingUserId] is cleared; the returned function, run
         * after the clear, ends the recording that account held, without saving it for the next one.
         */
        fun captureAccountInvalidation(incomingUserId: String?): () -> Unit {
            // The service, session and user are taken now, so the returned function compares
            // against what was held at capture time rather than at run time.
            val service = instance
            val session = service?.recordingSessionId
            val heldBy = service?.userId
            return {
                // Posted to the main thread like the other control calls; it acts only if the same
                // instance still holds the same session, so a recording started after the capture
                // is left alone.
                mainHandler.post {
                    val current = instance
                    // A null incomingUserId matches any holder; otherwise the captured holder must
                    // be the incoming user. Example: captured with service A, session S and user
                    // u1 for incoming u1, it invalidates only if A still holds S, and does nothing
                    // if A has begun session T since.
                    if (current != null && current === service && current.recordingSessionId == session &&
                        (incomingUserId == null || heldBy == incomingUserId)
                    ) {
                        current.invalidateRecording()
                    }
                }
            }
        }

        /**
         * Lists only the sessions recorded for exactly this token, so a session finished under
         * another generation of the same owner is not returned.
         */
        fun completedSourceSessionIds(epoch: AccountEpochToken): List<String> = synchronized(lock) {
            completedSources.filterValues { it == epoch }.keys.toList()
        }

        /** Marks the journal entry of a session this service completed as completed. */
        suspend fun reconcileCompletedSource(context: Context, sessionId: String, epoch: AccountEpochToken) {
            // Completes only the first uncompleted entry of the session under this owner's
            // fingerprint, and only if the epoch is still current at commit. The in-memory record
            // is removed either way, so a stale epoch just drops it.
            val journal = PendingPhoneCards.journal(context)
            journal.entries(epoch.ownerFingerprint)
                .firstOrNull { it.sessionId == sessionId && !it.completedSource }
                ?.let { entry -> AccountEpochGates.get(context).commitIfCurrent(epoch) { journal.complete(entry) } }
            synchronized(lock) { completedSources.remove(sessionId) }
            // Listeners are notified even when no journal entry matched.
            PendingPhoneCards.notifyChanges()
        }

        fun startRecording(
            context: Context,
            userId: String,
            isInternal: Boolean = false,
            cardId: String? = null,
            accountEpoch: AccountEpochToken? = null,
        ) {
            // The service is started through startForegroundService, so onStartCommand must reach
            // startForeground even on a refused start; it does so before begin runs.
            val intent = Intent(context, PhoneRecordingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_INTERNAL, isInternal)
                .putExtra(EXTRA_CARD_ID, cardId)
            // Without a token, onStartCommand captures a fresh epoch for the user's fingerprint at
            // the time the intent arrives.
            accountEpoch?.let {
                intent.putExtra(EXTRA_EPOCH_GENERATION, it.generation).putExtra(EXTRA_EPOCH_OWNER, it.ownerFingerprint)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Each control call is posted to the main thread and is dropped silently when no service
         * instance exists at the moment it runs.
         */
        fun stopRecording(context: Context) = onService { it.stop() }

        fun pauseRecording(context: Context) = onService { it.pause() }

        fun resumeRecording(context: Context) = onService { it.resume() }

        fun discardRecording(context: Context) = onService { it.discard() }

        fun keepEmptyRecording(context: Context) = onService { it.keepEmpty() }

        fun restartAfterEmptyRecording(context: Context) = onService { it.restartAfterEmpty() }

        private fun onService(action: (PhoneRecordingService) -> Unit) {
            mainHandler.post { instance?.let(action) }
        }
    }

    private val binder = RecordingBinder()
    /**
     * Main-dispatched and supervised, so one failing launch does not cancel its siblings;
     * onDestroy cancels it, ending card registration and failure reports still in flight for this
     * instance.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Fed by the local capture loop and read by getRecordingInputLevel; the realtime path does not
     * feed it.
     */
    private val meter = RecordingInputMeter()
    /**
     * Opened lazily on first use from the application context.
     */
    internal val appDb: AppDatabase by lazy { AppDatabase.getDatabase(applicationContext) }

    internal var callback: RecordingCallback? = null
    /**
     * Replaced on every begin; each asynchronous step compares against it, so work left over from
     * an earlier session finds a different id and stops.
     */
    internal var recordingSessionId: String? = null
    /**
     * The account epoch that the session belongs to. invalidateRecording clears it, after which
     * ownsRecording() is false and pending steps release the session without a card.
     */
    private var owner: AccountEpochToken? = null
    private var userId: String? = null
    private var isInternal = false
    internal var cardId: String? = null
    /**
     * Always the session id plus .mp3, so each session has its own file name; it is blank before
     * the first begin, which resolveAudioUploadPath treats as no file.
     */
    internal var audioFileName: String = ""
    /** Wall-clock start of the meeting (ms). */
    internal var recordingStartTime = 0L
    /** Recorded audio (ms), pauses excluded. */
    internal var meetingDuration = 0L
    /**
     * Handed to the realtime engine at start, then changed by selection or by the engine's reports
     * of a failed switch or a rejected language.
     */
    internal var transcribeLanguage: String? = null
    /**
     * Filled by the realtime engine on initialization and on meeting switches, and reset by begin.
     */
    internal var currentTaskMeetingUrl: String? = null
    internal var currentTaskId: String? = null
    /** The realtime engine of the session, when it is transcribed online. */
    internal var alibabaNui: IAlibabaNui? = null
    /**
     * Read once, when the service instance is constructed; later sessions of the same instance
     * keep that mode.
     */
    internal var useOfflineTranscribeOnStop =
        RecordingTranscriptionModeResolver.current() == RecordingTranscriptionMode.OFFLINE_ONLY
    /**
     * When set, card creation uses this stop-time inspection instead of inspecting the file again;
     * begin clears it.
     */
    internal var stoppedVoiceInspection: RecordingVoiceInspection? = null

    /**
     * Final transcription segments in arrival order from the engine's cache callback; getMessages
     * hands out a copy.
     */
    private val messages = mutableListOf<AudioCardTask.Card>()
    private var currentCard: CardVo? = null
    /**
     * Volatile because the capture thread reads capturing and paused on every loop pass while the
     * main thread changes them.
     */
    @Volatile private var capturing = false
    @Volatile private var paused = false
    /**
     * Written by the capture thread and reset by begin, then read on the main thread for the
     * duration. At 32 bytes per ms, 320 000 bytes is 10 000 ms.
     */
    @Volatile private var recordedBytes = 0L
    /**
     * Largest absolute 16-bit sample seen, from 0 to 32768; the empty-recording precheck uses it
     * at stop.
     */
    @Volatile private var peakAmplitude = 0
    /**
     * True from the claim in begin until stopSelfAfterStoppedSession or a failed start; while it
     * is true, a second start is ignored and beginAccountChange throws.
     */
    private var sessionHeld = false
    private var initializationFailed = false
    /**
     * Set when a stop was held back as possibly empty. keepEmpty and restartAfterEmpty act only
     * while it is set and clear it first, so a repeated tap does nothing.
     */
    private var emptySuspected = false
    /**
     * hasPendingCreate reports either of these two flags; retryCreateCard needs cardCreateFailed
     * set and finalizing clear.
     */
    private var finalizing = false
    private var cardCreateFailed = false
    /**
     * Marks a pause caused by focus loss, so that only such a pause is resumed when focus returns;
     * manual pause and resume clear it.
     */
    private var autoPausedByFocusLoss = false
    private var sessionStartElapsed = 0L
    private var input: MicrophonePcmInput? = null
    private var writer: RecordingAudioWriter? = null
    /**
     * Guard of the writer's output. An abort discards it so the partial file is not published, and
     * it is dropped after a successful finish.
     */
    private var publication: RecordingAudioWriter.PublicationGuard? = null
    private var captureThread: Thread? = null
    /**
     * Kept so abandonFocus releases the exact request that was made.
     */
    private var focusRequest: AudioFocusRequest? = null

    /**
     * Reposts itself every second while capturing and stops by returning once capturing is false;
     * endCapture also removes any pending post.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!capturing) return
            // On the local path, the value stands still while paused because the capture loop
            // skips writing and counting during a pause.
            val time = getRecordingDuration()
            callback?.onRecordingTime(TimeUtils.formatTime(time), time)
            EventBusUtils.post(RecordingMiniBarEvent.Tick(time))
            mainHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * Focus changes are reposted to the main handler, where the state machine picks an action from
     * the change and the current capture, pause and auto-pause flags.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        mainHandler.post {
            when (RecordingStateMachine.decideFocusAction(change, capturing, paused, autoPausedByFocusLoss)) {
                RecordingStateMachine.FocusAction.AUTO_PAUSE -> {
                    // pause clears the auto flag itself, so the flag is set only after the call;
                    // with the two lines swapped it would end false, and a focus regain would not
                    // resume.
                    pause()
                    autoPausedByFocusLoss = true
                }
                // resume clears the auto flag, so one regain resumes at most once.
                RecordingStateMachine.FocusAction.AUTO_RESUME -> resume()
                // Clears the flag without resuming, so a later regain leaves the pause in place.
                RecordingStateMachine.FocusAction.CLEAR_AUTO_FLAG -> autoPausedByFocusLoss = false
                RecordingStateMachine.FocusAction.NONE -> Unit
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered before any start command, so companion queries see the service from its
        // creation.
        instance = this
    }

    /**
     * Binding alone does not start a recording; only ACTION_START does.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_START) {
            // A start promised by startForegroundService must reach the foreground, even when refused.
            startForegroundHost()
            val userId = intent.getStringExtra(EXTRA_USER_ID).orEmpty()
            // An explicit token is rebuilt from the two extras; without the owner extra, a token
            // is captured now for the user's fingerprint, so the epoch is the one current at start
            // time.
            val owner = intent.getStringExtra(EXTRA_EPOCH_OWNER)?.let {
                AccountEpochToken(intent.getLongExtra(EXTRA_EPOCH_GENERATION, 0L), it)
            } ?: AccountEpochGates.get(this).capture(AccountEpochGates.fingerprintFor(userId))
            begin(userId, intent.getBooleanExtra(EXTRA_INTERNAL, false), intent.getStringExtra(EXTRA_CARD_ID), owner)
        }
        // Not sticky: a killed process does not get the service recreated with a null intent, so a
        // lost recording is not restarted.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(ticker)
        // A capture still running at destroy is aborted, which discards its unfinished file
        // through the publication guard.
        if (capturing) abortCapture()
        // Cleared only when it is this instance, so a newer service registered meanwhile stays
        // visible.
        if (instance === this) instance = null
        activeSessionId = null
        scope.cancel()
        super.onDestroy()
    }

    fun setCallback(callback: RecordingCallback?) {
        this.callback = callback
    }

    /**
     * Needs both a held session and a matching token that the epoch gates still accept.
     */
    fun canReturnToRecording(owner: AccountEpochToken): Boolean = sessionHeld && ownsRecording(owner)

    fun hasInitializationFailed(): Boolean = initializationFailed

    fun getCurrentCard(): CardVo? = currentCard

    fun isRecording(): Boolean = capturing

    fun isPaused(): Boolean = paused

    /**
     * The second argument is false while paused or stopped, so the meter is told the audio is not
     * live.
     */
    fun getRecordingInputLevel(): Float = meter.levelAt(SystemClock.elapsedRealtime(), capturing && !paused)

    /**
     * Uses the realtime engine's captured duration when that engine is in use and reports one;
     * otherwise bytes written divided by 32. Example: 640 000 bytes gives 20 000 ms.
     */
    fun getRecordingDuration(): Long = (alibabaNui as? AlibabaNui)?.capturedAudioDurationMs() ?: (recordedBytes / BYTES_PER_MS)

    fun getMessages(): List<AudioCardTask.Card> = messages.toList()

    fun getTranscribeLanguage(): String? = transcribeLanguage

    /**
     * Accepted only while a session is held; the choice is stored for the card and forwarded to a
     * running realtime engine.
     */
    fun selectTranscribeLanguage(code: String): Boolean {
        if (!sessionHeld) return false
        transcribeLanguage = code
        (alibabaNui as? AlibabaNui)?.selectTranscribeLanguage(code)
        return true
    }

    /**
     * True while a registration runs, or after a failed one is waiting for a retry.
     */
    fun hasPendingCreate(): Boolean = finalizing || cardCreateFailed

    /** Retries the card of the stopped session after a failed attempt; false when none waits. */
    fun retryCreateCard(): Boolean {
        // Refused while a registration or capture runs, so two registrations for one session never
        // overlap.
        if (!cardCreateFailed || finalizing || capturing) return false
        cardCreateFailed = false
        createCardForOfflineTranscribe(audioFileName, currentTaskMeetingUrl, currentTaskId)
        return true
    }

    /**
     * The token must equal this session's owner, and the epoch gates must still accept it.
     */
    internal fun ownsRecording(owner: AccountEpochToken): Boolean =
        this.owner == owner && AccountEpochGates.get(this).isTokenValid(owner)

    /**
     * False when no owner is set, for example after invalidateRecording.
     */
    internal fun ownsRecording(): Boolean = owner?.let { ownsRecording(it) } == true

    private fun begin(userId: String, isInternal: Boolean, cardId: String?, owner: AccountEpochToken?) {
        // Decided under the lock, so it cannot interleave with beginAccountChange. The first
        // matching reason wins, in the order busy, account change, owner; a start during another
        // held session yields busy.
        val refused = synchronized(lock) {
            when {
                sessionHeld -> "busy"
                accountChangeInFlight() -> "account_change"
                owner == null || !AccountEpochGates.get(this).isTokenValid(owner) -> "owner"
                else -> {
                    sessionHeld = true
                    null
                }
            }
        }
        // A busy refusal leaves the running session and its service untouched.
        if (refused == "busy") return
        // Account-change and owner refusals report an error and end the service; sessionHeld was
        // never set for them.
        if (refused != null || owner == null) {
            initializationFailed = true
            callback?.onError(getString(R.string.account_identity_concurrent_title))
            stopSelfAfterStoppedSession()
            return
        }
        // Checked after the claim, so the claim is released here before the service stops.
        if (!RecordingPermissionHelper.checkRecordingPermission(this)) {
            sessionHeld = false
            initializationFailed = true
            callback?.onError(getString(R.string.no_recording_permission))
            stopSelfAfterStoppedSession()
            return
        }
        this.owner = owner
        this.userId = userId
        this.isInternal = isInternal
        this.cardId = cardId
        // A fresh random id per start names both the session and its file; every later step
        // compares against it to detect a superseded session.
        val session = UUID.randomUUID().toString()
        recordingSessionId = session
        audioFileName = "$session.mp3"
        // Wall-clock start time, later passed to the journal; durations come from recorded audio
        // instead.
        recordingStartTime = System.currentTimeMillis()
        meetingDuration = 0L
        recordedBytes = 0L
        peakAmplitude = 0
        messages.clear()
        stoppedVoiceInspection = null
        alibabaNui = null
        currentTaskMeetingUrl = null
        currentTaskId = null
        cardCreateFailed = false
        initializationFailed = false
        // When the test seam takes over the start, no capture is started here.
        if (PhoneRecordingCaptureTestSeam.startIfOverridden(this)) return
        startCapture(owner, session)
    }

    private fun startCapture(owner: AccountEpochToken, session: String) {
        // Creates the audio directory if it is missing; both capture paths write the session file
        // there.
        val dir = File(RecordingAudioSource.appAudioDir(this)).apply { mkdirs() }
        // Audio-only sessions capture locally; all others are recorded by the realtime engine.
        if (!finalizeAudioOnly(useOfflineTranscribeOnStop)) {
            startRealtimeCapture(owner, session, File(dir, audioFileName))
            return
        }
        val guard = RecordingAudioWriter.PublicationGuard()
        val mic = MicrophonePcmInput()
        try {
            // The writer targets the guarded session file for this owner; if creating it or
            // starting the microphone throws, the catch below undoes every step.
            writer = RecordingAudioWriter.forFile(File(dir, audioFileName), null, AccountEpochGates.get(this), owner, guard)
            publication = guard
            input = mic
            mic.start()
        } catch (e: Exception) {
            Log.w(TAG, "capture start failed", e)
            runCatching { mic.release() }
            writer?.close()
            guard.discard()
            writer = null
            input = null
            sessionHeld = false
            initializationFailed = true
            RecordingTelemetry.report("mic_busy", e.javaClass.simpleName)
            callback?.onMicrophoneBusy(e.message.orEmpty())
            callback?.onError(getString(R.string.fig_recording_audio_load_failed))
            stopSelfAfterStoppedSession()
            return
        }
        // The thread is created here but started in onCaptureRunning after capturing is set true;
        // if it started earlier, its loop condition would be false and it would exit at once.
        captureThread = Thread({ captureLoop(mic) }, "phone-recording")
        onCaptureRunning(session)
    }

    /**
     * Shared by both paths; on the realtime path captureThread is null, so no thread starts.
     */
    private fun onCaptureRunning(session: String) {
        capturing = true
        paused = false
        // Published to other components only once capture is running.
        activeSessionId = session
        sessionStartElapsed = SystemClock.elapsedRealtime()
        captureThread?.start()
        requestFocus()
        postState(RecordingMiniBarEvent.State.Phase.STARTED)
        mainHandler.post(ticker)
        callback?.onRecordingStarted()
    }

    /** [AlibabaNui] captures and writes the file; the realtime meeting is joined meanwhile. */
    private fun startRealtimeCapture(owner: AccountEpochToken, session: String, file: File) {
        // The engine receives the session id, target file, owner token and current language, and
        // reports back through nuiResult.
        val nui = AlibabaNui(applicationContext, AlibabaViewModel(), session, file, owner, transcribeLanguage, nuiResult)
        alibabaNui = nui
        nui.launch()
        if (!nui.isRecording()) {
            // The engine has released itself and reported the microphone busy.
            alibabaNui = null
            sessionHeld = false
            initializationFailed = true
            callback?.onError(getString(R.string.fig_recording_audio_load_failed))
            stopSelfAfterStoppedSession()
            return
        }
        onCaptureRunning(session)
    }

    /** What the realtime engine reports, on the main thread. */
    private val nuiResult = object : IAlibabaNuiResult {
        override fun onInitialized(initialized: Boolean, fileMp3OutputStream: String, taskMeetingUrl: String, taskId: String) {
            // A failed initialization keeps the meeting url and task id that begin reset.
            if (!initialized) return
            currentTaskMeetingUrl = taskMeetingUrl
            currentTaskId = taskId
        }

        override fun onMeetingStarted(meetingUrl: String) {
            Log.i(TAG, "realtime meeting joined")
        }

        override fun onMeetingStopped() {
            Log.i(TAG, "realtime meeting closed")
        }

        override fun onRecordingState(recordingState: Int) = Unit

        override fun onStartMeetingFailed(message: String) {
            // The recording goes on; its card is transcribed from the uploaded audio.
            RecordingTelemetry.report("realtime_unavailable", message)
            callback?.onTranscriptionInterrupted(message)
        }

        override fun onCaptureStarted() = Unit

        /** The ticker reports the time from [getRecordingDuration]. */
        override fun onRecordingTime(formattedTime: String, time: Long) = Unit

        // Only this cache overload adds to messages; the single-payload overload below forwards
        // the segment without storing it.
        override fun onNuiResult(resultCache: MutableList<AudioCardTask.Card>, lastPayload: AudioCardTask.Card) {
            messages.add(lastPayload)
            callback?.onTranscriptionResult(lastPayload)
        }

        override fun onNuiResult(lastPayload: AudioCardTask.Card) {
            callback?.onTranscriptionResult(lastPayload)
        }

        // Reaching the engine's session limit ends the recording as a normal stop, which still
        // produces a card.
        override fun onSessionLimitReached() = stop()

        override fun onTranscriptionInterrupted(reason: String) {
            callback?.onTranscriptionInterrupted(reason)
        }

        override fun onMicrophoneBusy(reason: String) {
            RecordingTelemetry.report("mic_busy", reason)
            callback?.onMicrophoneBusy(reason)
        }

        override fun onRealtimeLanguageSwitchFailed(attempted: String?, inEffect: String?) {
            // Falls back to the language the resolver derives from the one still in effect; the
            // client is told the language list itself is not stale.
            transcribeLanguage = TranscribeLanguages.afterFailedSwitch(inEffect)
            callback?.onTranscribeLanguageChanged(false)
        }

        // A switched meeting replaces the url and task id; audioLost is not acted on here.
        override fun onRealtimeMeetingSwitched(taskMeetingUrl: String, taskId: String, audioLost: Boolean) {
            currentTaskMeetingUrl = taskMeetingUrl
            currentTaskId = taskId
        }

        override fun onRealtimeLanguageRejected(rejected: String) {
            // A rejected language is replaced, and the client is told its language list is stale.
            transcribeLanguage = TranscribeLanguages.afterRejection(rejected)
            callback?.onTranscribeLanguageChanged(true)
        }
    }

    /**
     * Runs on the capture thread until capturing turns false. Reads go on while paused, but audio
     * read during a pause is neither written nor counted.
     */
    private fun captureLoop(mic: MicrophonePcmInput) {
        // 640 bytes is 320 samples, or 20 ms at 32 bytes per ms.
        val buffer = ByteArray(640)
        while (capturing) {
            val read = mic.read(buffer)
            // Empty or negative reads are skipped and retried; the flags are checked after the
            // blocking read, so audio read just after a stop or pause is dropped.
            if (read <= 0 || paused || !capturing) continue
            try {
                writer?.write(buffer, read)
            } catch (e: Exception) {
                Log.w(TAG, "audio write failed", e)
                mainHandler.post { onCaptureFailed() }
                return
            }
            // Counted only after a successful write, so the duration matches the written audio.
            recordedBytes += read
            // The meter gets a copy cut to the bytes read, so stale bytes left from an earlier,
            // longer read are not measured.
            meter.consumePcm16(buffer.copyOf(read), SystemClock.elapsedRealtime())
            for (i in 0 until read / 2) {
                // Samples are little-endian: the high byte is shifted in and the low byte masked
                // to unsigned. Example: bytes 0x34, 0x12 give 4660; bytes 0x00, 0x80 give -32768,
                // whose absolute value as an Int is 32768.
                val sample = kotlin.math.abs(((buffer[i * 2 + 1].toInt() shl 8) or (buffer[i * 2].toInt() and 0xff)).toShort().toInt())
                if (sample > peakAmplitude) peakAmplitude = sample
            }
        }
    }

    /** Ends the capture thread and the microphone; the writer is left to the caller. */
    private fun endCapture() {
        // The flag goes first so the loop leaves at its next check; the input is stopped before
        // the join of up to 2 s and released only after it.
        capturing = false
        activeSessionId = null
        mainHandler.removeCallbacks(ticker)
        abandonFocus()
        input?.stop()
        captureThread?.join(2_000L)
        captureThread = null
        input?.release()
        input = null
        // Frozen here, after the last write, for card creation and the empty-recording check.
        meetingDuration = getRecordingDuration()
    }

    /**
     * Releases the engine and capture, then closes the writer and discards the guarded output so
     * the partial file is not published.
     */
    private fun abortCapture() {
        alibabaNui?.release()
        endCapture()
        writer?.close()
        writer = null
        publication?.discard()
        publication = null
    }

    private fun onCaptureFailed() {
        // A write failure posted after a stop or abort finds capturing false and does nothing.
        if (!capturing) return
        abortCapture()
        reportRecordingFailed("capture", false)
        callback?.onError(getString(R.string.fig_recording_audio_load_failed))
        stopSelfAfterStoppedSession()
    }

    internal fun pause() {
        // Ignored when not capturing or already paused. On the local path the capture loop sees
        // the flag and stops writing; the realtime engine is paused separately.
        if (!capturing || paused) return
        paused = true
        alibabaNui?.pauseRecording()
        // A manual pause clears the auto flag; the focus listener sets it again right after its
        // own pause call.
        autoPausedByFocusLoss = false
        postState(RecordingMiniBarEvent.State.Phase.PAUSED)
        callback?.onRecordingPaused()
    }

    internal fun resume() {
        if (!capturing || !paused) return
        paused = false
        alibabaNui?.resumeRecording()
        autoPausedByFocusLoss = false
        postState(RecordingMiniBarEvent.State.Phase.STARTED)
        callback?.onRecordingResumed()
    }

    internal fun stop() {
        // Only a running capture can be stopped; a second stop while the first is finishing
        // returns here because capturing is already false.
        if (!capturing) return
        val session = recordingSessionId ?: return
        val owner = owner
        postState(RecordingMiniBarEvent.State.Phase.STOPPING)
        (alibabaNui as? AlibabaNui)?.let { nui ->
            nui.stopRecording()
            endCapture()
            scope.launch { finalizeStopAndCreateCard(nui, owner, session) }
            return
        }
        // Set at once so the loop stops writing and a repeated stop returns early, while the IO
        // step below waits for the thread.
        capturing = false
        scope.launch {
            // endCapture joins the thread for up to 2 s, so it runs on IO rather than on the main
            // thread; finish then completes the file, and any failure becomes false.
            val finished = withContext(Dispatchers.IO) {
                endCapture()
                runCatching { writer?.finish() }.onFailure { Log.w(TAG, "finish failed", it) }.isSuccess
            }
            // Only dropped, not discarded, because a finished writer keeps its file.
            writer = null
            publication = null
            // A session replaced during the IO step is left to its successor.
            if (recordingSessionId != session) return@launch
            // A recording whose owner was signed out meanwhile is released without a card.
            if (owner == null || !ownsRecording(owner)) {
                stopSelfAfterStoppedSession()
                return@launch
            }
            if (!finished) {
                reportRecordingFailed("local_file", false)
                callback?.onError(getString(R.string.fig_recording_audio_load_failed))
                stopSelfAfterStoppedSession()
                return@launch
            }
            // Uses the frozen duration and peak amplitude. When interception is on and the audio
            // looks empty, the session stays held with its file on disk until keepEmpty,
            // restartAfterEmpty or discard.
            val precheck = EmptyRecordingPrecheck.evaluate(meetingDuration, null, peakAmplitude)
            if (EmptyRecordingPrecheck.DEFAULT_INTERCEPT_ENABLED && precheck.shouldIntercept) {
                emptySuspected = true
                callback?.onEmptyRecordingSuspected()
                return@launch
            }
            finishStoppedSession()
        }
    }

    /** After [finalizeStopAndCreateCard]: a card from the realtime engine's file, unless the session moved on. */
    internal fun finalizeStopAndCreateCardOnMain(
        owner: AccountEpochToken?,
        session: String,
        nui: AlibabaNui?,
        fileComplete: Boolean,
        holdReason: String?,
        audioPath: String?,
        inspection: RecordingVoiceInspection?,
    ) {
        // Dropped if another session started while the engine was finishing.
        if (recordingSessionId != session) return
        // A recording whose owner was signed out meanwhile is released without a card.
        if (owner == null || nui == null || !ownsRecording(owner)) {
            stopSelfAfterStoppedSession()
            return
        }
        Log.i(TAG, "stopped: file_complete=$fileComplete hold=$holdReason")
        // The file counts as complete only if a path exists; with no stop-time inspection, a
        // default one built from the frozen duration and without a hold is used.
        FinalizeStopAndCreateCardAction(
            this, owner, session, nui, fileComplete && audioPath != null, null, audioPath,
            inspection ?: RecordingVoiceInspection(meetingDuration, null, false),
        )()
    }

    /**
     * Both branches end in createCardForOfflineTranscribe, because createCardAndEnqueueUpload
     * forwards to it.
     */
    private fun finishStoppedSession() {
        if (finalizeAudioOnly(useOfflineTranscribeOnStop)) {
            createCardForOfflineTranscribe(audioFileName, currentTaskMeetingUrl, currentTaskId)
        } else {
            createCardAndEnqueueUpload(audioFileName, currentTaskMeetingUrl, currentTaskId)
        }
    }

    internal fun keepEmpty() {
        if (!emptySuspected) return
        emptySuspected = false
        finishStoppedSession()
    }

    /**
     * Deletes the suspected-empty file and starts a fresh session for the same owner and user; the
     * claim is released first because begin refuses as busy while it is held. begin checks the
     * owner again, so an invalidated token ends the service.
     */
    internal fun restartAfterEmpty() {
        if (!emptySuspected) return
        emptySuspected = false
        resolveAudioUploadPath(audioFileName)?.let { File(it).delete() }
        val owner = owner
        val userId = userId.orEmpty()
        sessionHeld = false
        begin(userId, isInternal, cardId, owner)
    }

    /**
     * Works in any held state: a running capture is aborted, the session file is deleted if
     * present, and the session ends without a card.
     */
    internal fun discard() {
        if (!sessionHeld) return
        if (capturing) abortCapture()
        resolveAudioUploadPath(audioFileName)?.let { File(it).delete() }
        postState(RecordingMiniBarEvent.State.Phase.STOPPED)
        callback?.onRecordingStopped(null)
        stopSelfAfterStoppedSession()
    }

    /** Ends a recording whose account was signed out: nothing is published for the next one. */
    private fun invalidateRecording() {
        if (capturing) abortCapture()
        // Cleared after the abort, so every pending coroutine fails its ownership check and
        // releases the session without a card.
        owner = null
        postState(RecordingMiniBarEvent.State.Phase.STOPPED)
        callback?.onRecordingStopped(null)
        stopSelfAfterStoppedSession()
    }

    /** Audio-only when offline transcription was asked for or AI consent is missing. */
    internal fun finalizeAudioOnly(offlineRequested: Boolean): Boolean =
        RecordingStopFinalization.audioOnly(offlineRequested, AiConsentGate.isAccepted())

    /**
     * Returns the absolute path only for a non-blank name whose regular file exists, so it is null
     * before a first session and after a deletion.
     */
    internal fun resolveAudioUploadPath(fileName: String): String? =
        File(RecordingAudioSource.appAudioDir(this), fileName).takeIf { fileName.isNotBlank() && it.isFile }?.absolutePath

    internal suspend fun inspectRecordingContent(path: String): RecordingVoiceInspection? =
        RecordingInspectionAction(this, path)()

    internal suspend fun rememberStoppedFreshCapture(owner: AccountEpochToken, session: String, path: String) {
        // The journal is given a check that holds only while the owner stays valid and the session
        // is unchanged.
        PendingPhoneCards.rememberFreshCapture(applicationContext, owner, session, path) {
            ownsRecording(owner) && recordingSessionId == session
        }
    }

    /**
     * Network I/O failures, server errors of 500 and above, and 429 count as transient. Example:
     * 503 and 429 are transient, 404 is not.
     */
    internal fun isTransientError(err: Throwable): Boolean =
        err is IOException || (err is HttpException && (err.code() >= 500 || err.code() == 429))

    /** The stopped file goes to the journal, which creates the card and hands the audio to upload. */
    internal fun createCardForOfflineTranscribe(fileName: String, meetingUrl: String?, taskId: String?) {
        // Owner and session are read once here; the coroutine compares against them after each
        // suspension.
        val owner = owner
        val session = recordingSessionId
        val path = resolveAudioUploadPath(fileName)
        // Any missing piece, including a file no longer on disk, ends the session as a local-file
        // failure.
        if (owner == null || session == null || path == null) {
            reportRecordingFailed("local_file", false)
            callback?.onError(getString(R.string.fig_recording_audio_load_failed))
            stopSelfAfterStoppedSession()
            return
        }
        // finalizing blocks a retry while this registration runs; the notification is removed, but
        // the service stays alive until the result is known.
        finalizing = true
        stopForeground(STOP_FOREGROUND_REMOVE)
        scope.launch {
            // Completed with true once the journal holds the source and false on failure, so the
            // failure report can say whether the audio was kept.
            val registered = CompletableDeferred<Boolean>()
            val created = try {
                val inspection = stoppedVoiceInspection
                    ?: withTimeoutOrNull(10_000L) { inspectRecordingContent(path) }
                val pending = PendingPhoneCards.rememberCompleted(
                    applicationContext, owner, session, path, recordingStartTime,
                    inspection?.durationMs ?: meetingDuration, transcribeLanguage, inspection, cardId,
                )
                registered.complete(true)
                // A hold reason is recorded against the journal entry only if the owner's epoch is
                // still current.
                inspection?.holdReason?.let { reason ->
                    AccountEpochGates.get(applicationContext).commitIfCurrent(owner) {
                        PendingPhoneCards.journal(applicationContext).holdTranscription(pending, reason)
                    }
                }
                // Recovery runs just for this session; the card counts as created when at least
                // one entry is recovered.
                PendingPhoneCards.recoverCurrent(applicationContext, onlySessionId = session) > 0
            } catch (e: CancellationException) {
                // Cancellation, such as from onDestroy's scope cancel, is rethrown so it is not
                // treated as a failed creation.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "card create failed", e)
                registered.complete(false)
                false
            }
            // Cleared before the session checks, so a retry is possible after a failure.
            finalizing = false
            if (recordingSessionId != session) return@launch
            if (!ownsRecording(owner)) {
                stopSelfAfterStoppedSession()
                return@launch
            }
            if (created) {
                // Recorded so completedSourceSessionIds lists the session until
                // reconcileCompletedSource marks its journal entry.
                synchronized(lock) { completedSources[session] = owner }
                reportRecordingTerminal(path)
                callback?.onRecordingStopped(null)
                stopSelfAfterStoppedSession()
            } else {
                // Set so hasPendingCreate and retryCreateCard see a waiting retry; the failure
                // report below still ends the session.
                cardCreateFailed = true
                notifyCardCreateFailureAfterLocalSource(
                    getString(R.string.recording_saved_offline_will_sync), registered,
                    recoveryRequested = false, sourceRejected = false,
                )
            }
        }
    }

    /**
     * Same registration as the offline method, so both stop paths go through the journal.
     */
    internal fun createCardAndEnqueueUpload(fileName: String, meetingUrl: String?, taskId: String?) =
        createCardForOfflineTranscribe(fileName, meetingUrl, taskId)

    /**
     * Reports a failed card once it is known whether the local source was registered: a
     * registered source is kept in the journal for later recovery; the session then ends.
     */
    internal fun notifyCardCreateFailureAfterLocalSource(
        reason: String,
        localEvidence: Deferred<Boolean>,
        recoveryRequested: Boolean,
        sourceRejected: Boolean,
    ) {
        // Without an owner nothing is reported; invalidateRecording has already ended the session.
        val owner = owner ?: return
        val session = recordingSessionId
        scope.launch {
            // A failed or cancelled wait counts as not registered.
            val registered = runCatching { localEvidence.await() }.getOrDefault(false)
            if (recordingSessionId != session) return@launch
            if (!ownsRecording(owner)) {
                stopSelfAfterStoppedSession()
                return@launch
            }
            RecordingTelemetry.report("stop_card_failed", "registered=$registered rejected=$sourceRejected")
            // willRetry is true only for a registered source that was not rejected. Example:
            // registered and not rejected gives true; registered but rejected gives false.
            callback?.onCardCreateFailed(reason, registered && !sourceRejected)
            postState(RecordingMiniBarEvent.State.Phase.STOPPED)
            if (registered) {
                PendingPhoneCards.notifyChanges()
                // The journal is notified for any registered source; recovery for this session
                // runs only when requested.
                if (recoveryRequested) PendingPhoneCards.recoverCurrent(applicationContext, onlySessionId = session)
            }
            stopSelfAfterStoppedSession()
        }
    }

    internal fun reportRecordingFailed(stage: String, recoverable: Boolean) {
        RecordingTelemetry.report("recording_failed", "stage=$stage recoverable=$recoverable")
        // Posted as the FATAL phase, with the generic load-failure text for the mini bar.
        postState(RecordingMiniBarEvent.State.Phase.FATAL, getString(R.string.fig_recording_audio_load_failed))
    }

    internal fun reportRecordingTerminal(path: String?) {
        RecordingTelemetry.report("recording_terminal", "local_source=${path != null}")
        postState(RecordingMiniBarEvent.State.Phase.STOPPED)
    }

    /** Releases the held session and ends the service. */
    internal fun stopSelfAfterStoppedSession() {
        // Can be reached from any state: a running capture is aborted first, the engine is
        // released, and the claim and active id are cleared before the service stops.
        if (capturing) abortCapture()
        alibabaNui?.release()
        // Clearing this is what lets beginAccountChange and a new start proceed.
        sessionHeld = false
        activeSessionId = null
        finalizing = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Sticky, so a mini bar subscribing later still receives the last phase; isRecording and the
     * elapsed time are sampled at posting time.
     */
    private fun postState(phase: RecordingMiniBarEvent.State.Phase, failure: String? = null) {
        EventBusUtils.postSticky(
            RecordingMiniBarEvent.State(
                isRecording = capturing,
                phase = phase,
                sessionStartElapsedRealtime = sessionStartElapsed,
                lastElapsedMs = getRecordingDuration(),
                failureMessage = failure,
            )
        )
    }

    private fun startForegroundHost() {
        // Runs at every start; creating a channel that already exists does not duplicate it.
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.fig_recording_title), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_icon)
            .setContentTitle(getString(R.string.fig_recording_title))
            .setOngoing(true)
            .build()
        // The microphone service type is passed from API level R on; earlier levels get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    private fun requestFocus() {
        // Without an AudioManager, no focus is requested and focus changes never pause the
        // recording.
        val audio = getSystemService(AudioManager::class.java) ?: return
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setOnAudioFocusChangeListener(focusListener)
            .build()
        focusRequest = request
        audio.requestAudioFocus(request)
    }

    private fun abandonFocus() {
        val audio = getSystemService(AudioManager::class.java) ?: return
        focusRequest?.let { audio.abandonAudioFocusRequest(it) }
        focusRequest = null
    }

    /**
     * Waits for a source registration, then on the main thread runs onReady or reports an error,
     * but only while the given owner and session still hold the recording.
     */
    private suspend fun afterLocalSourceRegistration(
        registration: Deferred<Boolean>?,
        owner: AccountEpochToken,
        session: String,
        onReady: suspend () -> Unit,
        stopOnUnavailable: Boolean,
    ) {
        // No pending registration counts as ready; a failed one as unavailable.
        val ready = try {
            registration?.await() ?: true
        } catch (t: CancellationException) {
            // If the awaited task was cancelled while this coroutine is still active, that counts
            // as unavailable; cancellation of this coroutine itself is rethrown.
            if (!currentCoroutineContext().isActive) throw t
            false
        } catch (t: Exception) {
            false
        }
        withContext(Dispatchers.Main) {
            // A superseded session or lost owner does nothing at all, not even the error.
            if (!ownsRecording(owner) || recordingSessionId != session) return@withContext
            if (ready) {
                onReady()
            } else {
                callback?.onError(getString(R.string.fig_recording_audio_load_failed))
                if (stopOnUnavailable) stopSelfAfterStoppedSession()
            }
        }
    }

    /**
     * Runs the action only while an owner is set and still valid.
     */
    private fun notifyIfOwned(then: () -> Unit) {
        if (ownsRecording()) then()
    }

    /**
     * Suspends until the completion is completed; await rethrows if it completes exceptionally or
     * the caller is cancelled.
     */
    private suspend fun awaitCompletion(completion: CompletableDeferred<Unit>) {
        completion.await()
    }

    /**
     * Writes all final segments to the cache under the card id, handing the cache a check of
     * whether the owner still holds the recording; any failure is only logged.
     */
    private suspend fun backfillTranscriptCache(
        cache: TransDatabaseCache,
        cid: String,
        finals: List<AudioCardTask.Card>,
        owner: AccountEpochToken,
    ) {
        try {
            cache.cacheCardList(cid, cid, finals, { ownsRecording(owner) })
        } catch (t: Exception) {
            Log.w("PhoneRecordingService", "backfillTranscriptCache failed", t)
        }
    }

    /**
     * Writes one final segment the same way as the backfill, with the same ownership check; a
     * failure is only logged.
     */
    private suspend fun cacheFinalSegment(
        cache: TransDatabaseCache,
        cid: String,
        card: AudioCardTask.Card,
        owner: AccountEpochToken,
    ) {
        try {
            cache.cacheCard(cid, cid, card, { ownsRecording(owner) })
        } catch (t: Exception) {
            Log.w("PhoneRecordingService", "cacheFinalSegment failed", t)
        }
    }

    // Orders cards by segment begin time; a missing begin time sorts as 0.
    private class CardBeginTimeComparator : Comparator<AudioCardTask.Card> {
        /**
         * Example: begin times 1200 and null compare as 1200 against 0, so the card without a
         * begin time sorts first.
         */
        override fun compare(o1: AudioCardTask.Card, o2: AudioCardTask.Card): Int {
            return (o1.beginTime ?: 0L).compareTo(o2.beginTime ?: 0L)
        }
    }

    /**
     * Logs a successful card deletion with its reason and pending id; the response itself is not
     * inspected.
     */
    private class DeleteCardOkConsumer(
        private val reason: String,
        private val pendingCardId: String,
    ) : Consumer<CardResponse> {
        @Throws(Throwable::class)
        override fun accept(it: CardResponse) {
            Log.d("PhoneRecordingService", "$reason deleteCard ok: $pendingCardId")
        }
    }

    /**
     * Logs a failed card deletion together with the error, which is not rethrown.
     */
    private class DeleteCardFailedConsumer(
        private val reason: String,
        private val pendingCardId: String,
    ) : Consumer<Throwable> {
        @Throws(Throwable::class)
        override fun accept(e: Throwable) {
            Log.w("PhoneRecordingService", "$reason deleteCard failed: $pendingCardId", e)
        }
    }
}
