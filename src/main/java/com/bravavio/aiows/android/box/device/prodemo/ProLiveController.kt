/*
 * Tracks one device's cloud live session, mirrors its transcript and status into a StateFlow, and
 * plays the session's live audio on the phone. start launches three coroutines on a main-thread
 * scope: a polling loop that finds the session by wire id and then mixes full snapshots with
 * incremental event pages, a watcher that tears everything down once valid() fails, and a
 * telemetry loop that reports playback counters. Async work captures run, and audio work also
 * captures audioRun, and is dropped when either has moved on. Construction registers audio-route
 * listeners that only close releases.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import com.bravavio.aiows.android.common.network.ApiClient
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.WebSocket

/**
 * The lambdas are read on every poll rather than once: intendedWire supplies a wire hint,
 * deviceObservationQuiet pauses polling, and transcriptSession names a session that takes priority
 * over wire discovery.
 */
class ProLiveController(
    private val app: Application,
    private val target: CellularUploadTarget,
    private val intendedWire: () -> String?,
    private val deviceObservationQuiet: () -> Boolean,
    private val transcriptBuffer: ProTranscriptBuffer,
    internal val pcmBuffer: ProPcmBuffer,
    private val fixture: ProLiveFixtureConfig? = null,
    private val transcriptSession: () -> String? = { null }
) {
    private val gate = AccountEpochGates.get( app )
    // The owner is captured once at construction; when the gate has no fingerprint it stays null
    // and valid() is false for the controller's whole life.
    private val owner = gate.snapshot().ownerFingerprint?.let { gate.capture( it ) }
    private val manager = BleDeviceManager.getInstance( app )
    // Coroutines launched here run on the main thread, the same thread the route callback's
    // Handler uses.
    internal val scope = CoroutineScope( SupervisorJob() + Dispatchers.Main.immediate )
    internal val mutable = MutableStateFlow( ProCloudState() )
    val state: StateFlow<ProCloudState> = mutable.asStateFlow()
    private val listenIntent = ProListenIntent()
    private val audioManager = app.getSystemService( AudioManager::class.java )
    // Only removals count, so plugging in a new output device does not interrupt listening.
    private val routeCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesRemoved( removedDevices: Array<out AudioDeviceInfo> ) {
            if( removedDevices.isNotEmpty() ) {
                routeChanged()
            }
        }
    }
    // ACTION_AUDIO_BECOMING_NOISY is the platform broadcast sent when audio is about to switch to
    // the built-in speaker, and it is handled like a removed device.
    private val routeReceiver = object : BroadcastReceiver() {
        override fun onReceive( context: Context?, intent: Intent? ) {
            if( intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY ) {
                routeChanged()
            }
        }
    }
    // The player gets valid() to check before it works, and on its own failure it ends listening
    // with failed = true.
    internal val player = ProPcmPlayer( app, ::valid ) { reason -> stopListening( reason, true ) }
    private var polling: Job? = null
    private var telemetry: Job? = null
    private var watcher: Job? = null
    private var tailJob: Job? = null
    private var tailTimeout: Job? = null
    private var client: ProLiveClient? = null
    private var session: String? = null
    private var currentWire: String? = null
    private var excludedWire: String? = null
    private var generation: String? = null
    private var textLease: ProTranscriptBuffer.Lease? = null
    internal var pcmLease: ProPcmBuffer.Lease? = null
    private var drain: ProLiveDrain? = null
    private var drainAttempts = 0
    private var drainSubmitted = false
    // Event cursor from the last snapshot or event page; checks keep it from ever going backwards.
    private var cursor = 0L
    // Raised by every start and stop; loops and checks compare their captured value so work from
    // an earlier run stops.
    internal var run = 0L
    // Raised by connectAudio, suspendAudio and stopListening, so any listener, tail job or tail
    // timeout tied to an older audio connection sees a mismatch and does nothing.
    internal var audioRun = 0L
    internal var reconnects = 0
    internal var disconnects = 0L
    internal var recoveryCount = 0L
    internal var lastAudioAt = 0L
    internal var gapObserved = false
    internal var awaitingRecovery = false
    internal var waitingForSource = false
    internal var subscription: String? = null
    internal var lastAudioSequence = 0L
    internal var formatReady = false
    private var playbackSequence = 0L
    private var lastTelemetryAt = 0L
    internal var receivedPcmBytes = 0L
    internal var playedBeforeEpoch = 0L // 断流前已播放的累计毫秒数
    // Like playedBeforeEpoch, it holds underruns from earlier audio connections, so reported
    // totals keep growing across reconnects.
    internal var underrunsBeforeEpoch = 0L
    internal var listenWanted = false
    internal var sourceEnded = false
    private var socket: WebSocket? = null
    internal var audioEndSeen = false
    internal var audioLossObserved = false
    private var audioRouteVersion = 0L // 每次音频路由变化递增
    internal var mediaEpochs = 0

    init {
        // Both registrations stay in place until close.
        audioManager.registerAudioDeviceCallback( routeCallback, Handler( Looper.getMainLooper() ) )
        ContextCompat.registerReceiver(
            app,
            routeReceiver,
            IntentFilter( AudioManager.ACTION_AUDIO_BECOMING_NOISY ),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    // True only without a fixture, with a captured owner whose token is still valid, and while the
    // device entry still resolves to this same target.
    internal fun valid(): Boolean =
        fixture == null && owner?.let { gate.isTokenValid( it ) } == true &&
            ProDeviceEntry.targetFor( manager ) == target

    // Keys the transcript buffer by owner, device and session. It needs session set, and owner set
    // when there is no fixture, or the non-null assertions throw.
    internal fun contentScope(): ProLiveScope = ProLiveScope(
        fixture?.let { "fixture:${ it.ownerId }" }
            ?: "${ owner!!.ownerFingerprint }:${ owner.generation }",
        target.deviceId,
        session!!
    )

    private val path
        get() = "/v3/devices/${ target.deviceId }/live-sessions"

    internal fun uuid( value: String? ) = ProLiveWire.uuid( value )

    // Calling start again while polling is active does nothing. Each start takes a new run id that
    // all three loops check.
    fun start() {
        if( polling?.isActive == true ) return
        val id = ++run
        // If the client cannot be built, only an error status is published and no loop starts.
        client = try {
            ProLiveClient(
                ::valid,
                { fixture?.token ?: HybridAuthManager.getInstance( app ).authToken },
                fixture?.baseUrl ?: ApiClient.BASE_URL
            )
        } catch( error: Exception ) {
            mutable.value = ProCloudState(
                status = "实时服务器配置不可用"
            )
            return
        }
        polling = scope.launch {
            var attempt = 0
            try {
                while( isActive && run == id && valid() ) {
                    // A quiet device only pauses for 200 ms; this skips the 1.5 s delay and does
                    // not advance the snapshot counter.
                    if( deviceObservationQuiet() ) {
                        delay( 200 )
                        continue
                    }
                    try {
                        val http = client!!
                        if( fixture == null ) {
                            val auth = HybridAuthManager.getInstance( app )
                            // When the token is missing or about to expire, it is refreshed first.
                            // A refresh that still leaves no token throws here, and the catch
                            // below treats that as a non-transient failure.
                            if( auth.tokenManager.getCurrentSession()?.isExpiringSoon == true || auth.authToken == null ) {
                                auth.refreshToken()
                                if( !valid() || auth.authToken == null ) error( "实时会话授权已失效" )
                            }
                        }
                        // A session named by transcriptSession is fetched directly and must match
                        // this device, its own id and a 32-character lowercase hex wire. Only then
                        // is it adopted, with resetSession run before session is assigned.
                        val owned = transcriptSession()
                        if( owned != null && owned != session ) {
                            val created = http.json( "$path/${ uuid( owned ) }" )
                            check( ProLiveWire.integer( created, "device_id" ) == target.deviceId.toLong() )
                            check( uuid( ProLiveWire.string( created, "session_id" ) ) == owned )
                            val createdWire = requireNotNull( ProLiveWire.string( created, "wire_id" ) )
                            check( Regex( "[0-9a-f]{32}" ).matches( createdWire ) )
                            resetSession( createdWire )
                            session = owned
                            snapshot( id )
                        }
                        // The wire hint accepts either hex case and is lowercased. It is only used
                        // when no owned session exists, when it is not the wire excluded by
                        // newRecording, and when it differs from the current wire.
                        val ownedFootprint = intendedWire()
                            ?.takeIf { Regex( "[0-9a-fA-F]{32}" ).matches( it ) }
                            ?.lowercase()
                        if( owned == null && ownedFootprint != null &&
                            ownedFootprint != excludedWire && ownedFootprint != currentWire
                        ) {
                            resetSession( ownedFootprint )
                        }
                        when {
                            // Branch order matters. attempt only increases when the third branch
                            // is reached, so after the session is found, counter values 0, 4 and 8
                            // take snapshots and 1–3 and 5–7 read events: one snapshot for every
                            // four 1.5 s polls.
                            currentWire == null -> mutable.update {
                                it.copy( status = "等待设备实时会话；4G录音无需实时订阅" )
                            }
                            session == null -> {
                                // The session list is searched for the entry whose wire and device
                                // both match; without one, polling keeps waiting.
                                val sessions = http.json( path ).getAsJsonArray( "sessions" )!!
                                val current = sessions.firstOrNull { element ->
                                    val item = element.asJsonObject
                                    ProLiveWire.string( item, "wire_id" ) == currentWire &&
                                        item[ "device_id" ]?.asInt == target.deviceId
                                }
                                if( current == null ) {
                                    mutable.update {
                                        it.copy( status = "等待Hera接收此设备的实时音频", notice = null )
                                    }
                                } else {
                                    session = uuid( ProLiveWire.string( current.asJsonObject, "session_id" ) )
                                    snapshot( id )
                                }
                            }
                            // 每四轮取一次完整快照，其余轮次读取增量事件
                            attempt++ % 4 == 0 -> snapshot( id )
                            else -> events( id )
                        }
                    } catch( error: CancellationException ) {
                        // Coroutine cancellation uses this exception type, so it is rethrown
                        // rather than being reported as a connection failure.
                        throw error
                    } catch( error: Exception ) {
                        // Leaving here runs the finally block, which cleans up only if run has not
                        // changed.
                        if( run != id || !valid() ) return@launch
                        val code = ( error as? ProLiveHttpError )?.status
                        val message = when( code ) {
                            401, 403 -> "实时会话授权已失效，请返回重新登录或连接"
                            404 -> "当前服务尚无对应实时接口或设备会话"
                            503 -> "Hera实时服务尚未启用或暂不可用"
                            else -> "实时连接暂不可用，正在重试"
                        }
                        // Only IOExceptions outside 401/403/404 keep the session. Failed check or
                        // require calls are not IOExceptions, so they drop the session, the
                        // transcript and listening. currentWire is kept, so the next poll finds
                        // the session again through the list.
                        val transient = code !in setOf( 401, 403, 404 ) &&
                            error is IOException
                        if( !transient ) {
                            listenIntent.cancel()
                            stopListening( message, failed = false )
                            transcriptBuffer.close()
                            textLease = null
                            session = null
                            generation = null
                            mutable.update {
                                it.copy(
                                    text = "实时会话不可用",
                                    meetingId = null,
                                    hasTranscript = false,
                                    fileName = null,
                                    incomplete = false
                                )
                            }
                        }
                        // Listening stays shown only for transient errors that happened while it
                        // was already on.
                        mutable.update {
                            it.copy(
                                status = message,
                                listening = transient && it.listening,
                                notice = ProNoticePresentation.connection( error )
                            )
                        }
                    }
                    // Every round waits 1.5 s, whether it succeeded or failed.
                    delay( 1500 )
                }
            } finally {
                // stop() raises run before it cancels, so this cleanup runs only when the loop
                // ended on its own: valid() went false or an error arrived after the account or
                // device changed.
                if( run == id ) {
                    stopListening( "实时会话已结束", failed = false )
                    transcriptBuffer.close()
                    mutable.value = ProCloudState(
                        status = "账号或设备状态已变化，请重新进入"
                    )
                }
            }
        }
        // Checks valid() every 100 ms. stop() cancels this same job, but cancellation only takes
        // effect at the next suspension, so the status assignment and break still run.
        watcher = scope.launch {
            while( isActive && run == id ) {
                if( !valid() ) {
                    stop()
                    mutable.value = ProCloudState(
                        status = "账号或设备已变化，请重新进入"
                    )
                    break
                }
                delay( 100 )
            }
        }
        // Runs every 2.1 s. It refreshes the audio status while listening and posts playback
        // counters once the player has measured playback.
        telemetry = scope.launch {
            while( isActive && run == id && valid() ) {
                val activeSession = session
                val activeSubscription = subscription
                val playedMs = playedBeforeEpoch + player.playedMs.get()
                if( listenWanted && !audioEndSeen ) {
                    // More than one second with no audio while listening marks a gap. The flag
                    // stays set until listening is toggled on again.
                    if( lastAudioAt > 0L && SystemClock.elapsedRealtime() - lastAudioAt > 1_000L ) {
                        gapObserved = true
                    }
                    // The status priority is: waiting for the source, no subscription yet, gap,
                    // skipped audio, playing, idle.
                    mutable.update { current ->
                        val notice = if( gapObserved ) {
                            ProUiNotice.AUDIO_INTERRUPTED
                        } else {
                            current.audioNotice
                        }
                        current.copy(
                            playedMs = playedMs,
                            audioNotice = notice,
                            audioStatus = when {
                                waitingForSource -> "设备断流，等待恢复"
                                activeSubscription == null -> "正在连接设备声音"
                                gapObserved -> "音频暂时中断，等待恢复"
                                audioLossObserved -> "正在播放，部分音频因延迟已跳过"
                                playedMs > 0L -> "正在播放设备现场"
                                else -> "已连接，等待音频播放"
                            }
                        )
                    }
                }
                // Reports go out only with a session, a subscription and measured playback, and
                // only before the audio end has been seen; finishAudio sends the final report.
                if( activeSession != null && activeSubscription != null && listenWanted &&
                    player.measured.get() && !audioEndSeen
                ) {
                    val payload = JsonObject().apply {
                        // The sequence is shared with finishAudio's final reports, so seq keeps
                        // rising within one listening toggle.
                        playbackSequence++
                        addProperty( "subscription_id", activeSubscription )
                        addProperty( "seq", playbackSequence )
                        // played_ms and underruns are clamped to Int range. disconnects and
                        // recoveries are sent unclamped.
                        addProperty( "played_ms", playedMs.coerceAtMost( Int.MAX_VALUE.toLong() ) )
                        addProperty(
                            "underruns",
                            ( underrunsBeforeEpoch + player.underruns.get() ).coerceAtMost( Int.MAX_VALUE.toLong() )
                        )
                        addProperty( "disconnects", disconnects )
                        addProperty( "recoveries", recoveryCount )
                    }
                    try {
                        // Recorded before sending, so finishAudio can keep its final report at
                        // least 2.1 s after this one.
                        lastTelemetryAt = SystemClock.elapsedRealtime()
                        client?.json( "$path/$activeSession/playback", body = payload )
                    } catch( error: CancellationException ) {
                        throw error
                    } catch( error: Exception ) {
                        // 遥测失败不影响本机播放，下一轮继续上报
                    }
                }
                delay( 2_100 )
            }
        }
    }

    // Fetches the full session, checks it still belongs to this device, session and wire, and
    // rebuilds the transcript on a generation change. It then derives phase, status and notice and
    // publishes them, submits any pending drain, reconnects audio when needed and retries a
    // pending listen request.
    private suspend fun snapshot( id: Long ) {
        val active = session ?: return
        val value = client!!.json( "$path/$active" )
        // Captured before anything changes. A first snapshot has no generation yet, so it always
        // counts as a new generation.
        val startedGeneration = generation
        // The request above suspended, so run and validity are checked again. A failure throws
        // into the polling catch, which exits if the run changed.
        check( run == id && valid() )
        check(
            value.get( "device_id" ).asInt == target.deviceId &&
                uuid( ProLiveWire.string( value, "session_id" ) ) == active &&
                ProLiveWire.string( value, "wire_id" ) == currentWire
        )
        val generationValue = uuid( ProLiveWire.string( value, "generation" ) )
        // 试听中遇到新 generation 时，停止旧连接后重新接入
        val resume = startedGeneration != generationValue && listenWanted
        if( generation != generationValue ) {
            stopListening( "实时会话已更新，正在恢复", failed = false )
            generation = generationValue
        }
        // A new lease is opened on a new generation, or after events() dropped the old one because
        // of a reset.
        if( startedGeneration != generationValue || textLease == null ) {
            textLease = transcriptBuffer.open( contentScope() )
        }
        ProLiveWire.snapshotSegments( value ).forEach { transcriptBuffer.apply( textLease!!, it ) }
        // A missing cursor starts again from 0, and a negative one fails the snapshot.
        cursor = value.get( "cursor" )?.asLong ?: 0L
        check( cursor >= 0 )
        val state = ProLiveWire.string( value, "state" )
        val purpose = ProLiveWire.string( value, "purpose" )
        val providerState = ProLiveWire.string( value, "provider_state" )
        // 缺少 stale 字段时按过期处理
        val stale = value.get( "stale" )?.asBoolean != false
        val stopRequested = value.get( "stop_requested" )?.asBoolean == true
        val drainState = ProLiveWire.string( value, "drain_state" )
        val waitingDrain = drainState == "waiting"
        if( drainState == "partial" ) {
            audioLossObserved = true
        }
        // While a drain is still waiting, the stop request is passed as false.
        val phase = ProLiveWire.phase( state, stale, !waitingDrain && stopRequested )
        val connected = phase == ProLiveSessionPhase.LIVE
        val terminal = phase == ProLiveSessionPhase.ENDED ||
            phase == ProLiveSessionPhase.STOPPING
        // A session that is ending or stopping cancels any pending listen request.
        if( terminal ) listenIntent.cancel()
        // stopListening above cleared listenWanted on the generation change, so it is set again
        // here for the reconnect below.
        if( resume && !terminal ) listenWanted = true
        // When the session is not live but listening is wanted: revoked or abandoned sessions stop
        // listening, terminal ones wait for the audio tail, and anything else suspends audio until
        // the source returns.
        if( !connected && listenWanted ) {
            if( state in setOf( "revoked", "abandoned" ) ) {
                stopListening(
                    if( state == "revoked" ) "实时会话授权已撤销" else "实时会话已超时结束",
                    failed = false
                )
            } else if( terminal ) {
                sourceEnded = true
                if( !audioEndSeen && tailTimeout == null ) {
                    val expected = audioRun
                    // Started at most once. The 15 s timer does nothing if audio reconnected or
                    // stopped in the meantime, which changes audioRun, or if the audio end
                    // arrived.
                    tailTimeout = scope.launch {
                        delay( 15_000L )
                        if( audioRun == expected && listenWanted && !audioEndSeen ) {
                            stopListening( "音频尾部确认超时，设备停止状态不受影响", failed = true )
                        }
                    }
                }
            } else if( !waitingForSource ) {
                suspendAudio()
            }
        }
        // The first matching case wins. For example, a live listen-purpose session shows the
        // listen message even when transcription quota is exhausted.
        val message = when {
            waitingDrain -> "设备已停止，正在接收剩余声音"
            drainState == "partial" -> "实时收尾不完整，完整录音保存结果另行核对"
            phase == ProLiveSessionPhase.ENDED -> "实时会话已结束"
            phase == ProLiveSessionPhase.STOPPING -> "云端正在收尾"
            !connected -> "设备断流，等待恢复"
            purpose == "listen" -> "设备声音已连接，可在手机实时收听"
            ProLiveWire.string( value, "quota_state" ) == "waiting" -> "转写额度正在排队，设备录音继续"
            ProLiveWire.string( value, "quota_state" ) == "exhausted" -> "转写额度不足，设备录音继续"
            providerState == "streaming" -> {
                if( value.getAsJsonObject( "counters" )?.get( "provider_pcm_bytes" )?.asLong?.let { it > 0 } == true ) {
                    "听悟已接收音频，可以开始讲话"
                } else {
                    "听悟已连接，等待设备音频"
                }
            }
            providerState in setOf( "error", "gap-error" ) -> "文字转写暂时中断，声音可继续试听"
            else -> "Hera已连接，等待转写服务"
        }
        // The notice priority is: revoked or abandoned, then quota or transcription errors, then
        // none when live or terminal; anything else is a connection failure.
        mutable.update {
            it.copy(
                listening = connected,
                meetingId = ProLiveWire.string( value, "meeting_id" ),
                status = message,
                fileName = ProLiveWire.string( value, "file_name" ),
                incomplete = drainState == "partial",
                purpose = purpose,
                ended = terminal,
                notice = if( state in setOf( "revoked", "abandoned" ) ) {
                    ProUiNotice.RECEPTION_ENDED
                } else if( ProLiveWire.string( value, "quota_state" ) == "exhausted" ||
                    providerState in setOf( "error", "gap-error" )
                ) {
                    ProUiNotice.TRANSCRIPTION_UNAVAILABLE
                } else if( connected || terminal ) {
                    null
                } else {
                    ProUiNotice.CONNECTION_FAILED
                }
            )
        }
        // submitDrain must run after the update above, because it reads fileName from the state
        // just published.
        renderText()
        submitDrain( id )
        // When the session is live again after a generation change or a source outage, audio
        // reconnects and the flags mark it as a recovery.
        if( connected && listenWanted && ( resume || waitingForSource ) ) {
            awaitingRecovery = true
            waitingForSource = false
            connectAudio()
        }
        // Runs last, so a pending listen request is checked against the state just published.
        startRequestedListening()
    }

    // Reads transcript events after the cursor for the current generation. An empty generation
    // string is sent before any snapshot has set one.
    private suspend fun events( id: Long ) {
        val active = session ?: return
        val page = client!!.json(
            "$path/$active/events",
            mapOf(
                "cursor" to cursor.toString(),
                "generation" to ( generation ?: "" )
            )
        )
        check( run == id && valid() && uuid( ProLiveWire.string( page, "session_id" ) ) == active )
        // A server-requested reset or a generation mismatch throws away the local transcript and
        // rebuilds it from a full snapshot.
        if( page.get( "reset_required" )?.asBoolean == true ||
            ProLiveWire.string( page, "generation" ) != generation
        ) {
            transcriptBuffer.close()
            textLease = null
            snapshot( id )
            return
        }
        // The next cursor must not be behind the current one; a failed check surfaces as a polling
        // error.
        val next = page.get( "cursor" ).asLong
        check( next >= cursor )
        page.getAsJsonArray( "events" )?.take( 128 )?.forEach { element ->
            val item = element.asJsonObject
            if( ProLiveWire.string( item, "kind" ) == "transcript" ) {
                ProLiveWire.segment( item )?.let { transcriptBuffer.apply( textLease!!, it ) }
            }
        }
        cursor = next
        renderText()
    }

    // Joins segments line by line and marks unfinished ones with a trailing ellipsis. For example,
    // final "hi" and partial "there" give "hi\nthere …". A truncated history adds a leading note,
    // and an empty result shows a waiting placeholder.
    private fun renderText() {
        val lease = textLease ?: return
        val text = transcriptBuffer.snapshot( lease ) ?: return
        val joined = text.segments.joinToString( "\n" ) {
            if( it.final ) it.text else "${ it.text } …"
        }
        val notice = if( text.historyTruncated ) "仅显示最近的实时文字\n" else ""
        mutable.update {
            it.copy(
                text = notice + joined.ifBlank { "正在等待听悟文字…" },
                hasTranscript = text.segments.isNotEmpty()
            )
        }
    }

    fun observedWire(): String? = currentWire

    // Only stores the drain request. It is accepted when its wire matches both the observed wire
    // and the expected wire in lowercase. Submission happens in the next snapshot.
    fun requestServerDrain( snapshot: ProDemoSnapshot, expectedWire: String ): Boolean {
        val next = ProLiveDrain.from( snapshot ) ?: return false
        if( next.wire != currentWire || next.wire != expectedWire.lowercase() ) return false
        listenIntent.cancel()
        drain = next
        drainAttempts = 0
        drainSubmitted = false
        return true
    }

    // Runs after every snapshot but submits at most once. It needs a drain, a session and a file
    // name, and gives up after three attempts or when the wire changes.
    private suspend fun submitDrain( id: Long ) {
        val current = drain ?: return
        val activeSession = session ?: return
        val activeFileName = mutable.value.fileName ?: return
        // Attempts are counted before the requests, so failed tries count too; after three failing
        // snapshots, no further submission happens.
        if( drainSubmitted || drainAttempts >= 3 || current.wire != currentWire ) return
        val http = client ?: return
        drainAttempts++
        val config = http.json(
            "/v3/devices/${ target.deviceId }/demo-ingress/config"
        )
        // A missing MAC is passed as an empty string.
        ProDemoIngressWire.config( config, target.deviceId, target.deviceMac ?: "" )
        // The request suspended, so run, validity, wire and session are checked again before
        // anything is stopped.
        check(
            run == id && valid() && current.wire == currentWire &&
                activeSession == session
        )
        // An unsupported server is marked as submitted, so no retry happens.
        if( !ProLiveDrain.supported( config ) ) {
            drainSubmitted = true
            mutable.update {
                it.copy(
                    status = "设备已停止，云端尚未支持完整收尾；等待文件保存"
                )
            }
            return
        }
        val stop = http.json(
            "$path/$activeSession/stop",
            body = current.body( activeFileName )
        )
        check(
            run == id && valid() && current.wire == currentWire &&
                activeSession == session
        )
        // This IOException is treated as transient, so the session stays and the next snapshot
        // retries while attempts remain.
        if( !ProLiveDrain.accepted( stop ) ) {
            throw IOException( "云端未确认收尾请求" )
        }
        drainSubmitted = true
        mutable.update {
            it.copy( status = "设备已停止，正在接收剩余声音" )
        }
    }

    // The route version can be captured earlier through listeningRouteVersion. If the route
    // changed in between, the request is dropped and the user is asked to press play.
    fun listenWhenReady( wire: String?, route: Long = this.audioRouteVersion ) {
        val normalized = wire?.lowercase()?.takeIf { Regex( "[0-9a-f]{32}" ).matches( it ) } ?: return
        if( route != this.audioRouteVersion ) {
            listenIntent.cancel()
            mutable.update {
                it.copy( audioStatus = "音频设备已变化，请点击播放" )
            }
        } else {
            listenIntent.request( normalized, route )
            startRequestedListening()
        }
    }

    fun cancelPendingListening() {
        listenIntent.cancel()
    }

    fun listeningRouteVersion(): Long = audioRouteVersion

    // Raising the version invalidates any route captured earlier, so listenWhenReady rejects
    // requests made before the change.
    private fun routeChanged() {
        audioRouteVersion++
        listenIntent.cancel()
        if( listenWanted ) stopListening( "音频设备已变化，试听已暂停", failed = true )
    }

    // consume receives the current wire, route version, canListen and listenWanted. Listening
    // toggles only when it returns true and valid() holds.
    private fun startRequestedListening() {
        if( valid() && listenIntent.consume(
                currentWire,
                audioRouteVersion,
                mutable.value.canListen,
                listenWanted
            )
        ) {
            toggleListening()
        }
    }

    // Stops when already listening. Otherwise it starts fresh, resetting all counters so telemetry
    // for the new listening period starts from zero.
    fun toggleListening() {
        listenIntent.cancel()
        if( listenWanted ) {
            stopListening( "试听已停止，设备继续录音", failed = false )
            return
        }
        if( mutable.value.canListen && valid() ) {
            listenWanted = true
            audioLossObserved = false
            mutable.update { it.copy( playedMs = 0L, audioNotice = null ) }
            reconnects = 0
            disconnects = 0L
            recoveryCount = 0L
            lastAudioAt = 0L
            gapObserved = false
            awaitingRecovery = false
            waitingForSource = false
            playbackSequence = 0L
            playedBeforeEpoch = 0L
            underrunsBeforeEpoch = 0L
            player.measured.set( false )
            player.playedMs.set( 0L )
            player.underruns.set( 0L )
            connectAudio()
        }
    }

    // The session must be set. The local scope holds the run id, and playback holds the new audio
    // id; the listener gets both so it can ignore events after either changes.
    internal fun connectAudio() {
        val active = session ?: return
        val scope = run
        val playback = ++audioRun
        formatReady = false
        audioEndSeen = false
        lastAudioSequence = 0L
        receivedPcmBytes = 0L
        mediaEpochs = 0

        // Telemetry and finishAudio wait until the listener sets the subscription and lease again.
        subscription = null
        pcmLease = null
        mutable.update { it.copy( listening = true, audioStatus = "正在连接设备声音" ) }
        socket = try {
            client!!.audio(
                "$path/$active/audio",
                connectAudioListener( this, scope, playback )
            )
        } catch( error: Exception ) {
            // On a failed connect, listening ends as failed and socket is left null.
            stopListening( "声音连接不可用，请刷新授权后重试", failed = true )
            null
        }
    }

    // Runs once per audio connection, guarded by audioEndSeen, which connectAudio resets. It tells
    // the player that no more input is coming and replaces the tail timeout with a tail job that
    // waits for playback to drain and then sends a final report.
    internal fun finishAudio( id: Long, aid: Long ) {
        if( audioEndSeen ) return
        audioEndSeen = true
        player.finishInput()
        mutable.update { it.copy( audioStatus = "正在播放剩余声音" ) }
        tailTimeout?.cancel()
        tailTimeout = null
        tailJob = scope.launch {
            val active = pcmLease
            // With no lease or no received sequence, nothing was played, so listening ends at
            // once.
            if( active == null || lastAudioSequence == 0L ) {
                stopListening( "本次没有可播放的音频", failed = false )
                return@launch
            }
            var drained = false
            // Waits 50 ms between drain checks, so it waits about 5 s at most. After draining, the
            // remaining rounds only recheck the guards.
            repeat( 100 ) {
                if( run != id || audioRun != aid || !listenWanted || !valid() ) return@launch
                if( !drained ) {
                    drained = player.isDrained( pcmBuffer, active )
                    if( !drained ) delay( 50 )
                }
            }
            if( run != id || audioRun != aid || !listenWanted || !valid() ) return@launch
            // Counters are read before player.stop so the final report includes the whole
            // connection.
            val playedMs = playedBeforeEpoch + player.playedMs.get()
            val underruns = underrunsBeforeEpoch + player.underruns.get()
            player.stop()
            mutable.update {
                it.copy( playedMs = playedMs, audioStatus = "声音已播放，正在确认最后计数" )
            }
            val activeSession = session
            val activeSubscription = subscription
            if( drained && activeSession != null && activeSubscription != null ) { // 最后一次遥测最多尝试两次
                repeat( 2 ) { attempt ->
                    delay( ( 2_100L - ( SystemClock.elapsedRealtime() - lastTelemetryAt ) ).coerceAtLeast( 0L ) )
                    if( run != id || audioRun != aid || !listenWanted || !valid() ) return@launch
                    val payload = JsonObject().apply {
                        playbackSequence++
                        addProperty( "subscription_id", activeSubscription )
                        addProperty( "seq", playbackSequence )
                        addProperty( "played_ms", playedMs.coerceAtMost( Int.MAX_VALUE.toLong() ) )
                        addProperty( "underruns", underruns.coerceAtMost( Int.MAX_VALUE.toLong() ) )
                        addProperty( "disconnects", disconnects )
                        addProperty( "recoveries", recoveryCount )
                    }
                    lastTelemetryAt = SystemClock.elapsedRealtime()
                    // Only a response whose accepted field is true counts; request errors count as
                    // not accepted.
                    val accepted = client?.let {
                        try {
                            it.json( "$path/$activeSession/playback", body = payload )
                                .get( "accepted" )?.asBoolean == true
                        } catch( error: CancellationException ) {
                            throw error
                        } catch( error: Exception ) {
                            false
                        }
                    } == true
                    if( accepted ) {
                        if( run == id && audioRun == aid ) {
                            stopListening(
                                if( audioLossObserved ) {
                                    "播放已结束，部分音频因延迟已跳过"
                                } else {
                                    "本段声音已播放完成"
                                },
                                failed = false
                            )
                        }
                        return@launch
                    }
                    // After a first unaccepted report, this waits 2.1 s, so the second try's own
                    // wait is about zero.
                    if( attempt == 0 ) delay( 2_100L )
                }
            }
            if( run == id && audioRun == aid ) {
                stopListening(
                    if( drained ) {
                        "本段声音已播放，最后遥测未确认"
                    } else {
                        "音频尾部播放未确认"
                    },
                    failed = false
                )
            }
        }
    }

    // The source is gone but listening is still wanted. Raising audioRun drops the old connection,
    // player counters move into the before-epoch totals, and the snapshot reconnects once the
    // session is live again.
    private fun suspendAudio() {
        waitingForSource = true
        awaitingRecovery = true
        audioRun++
        socket?.cancel()
        socket = null
        playedBeforeEpoch += player.playedMs.get()
        underrunsBeforeEpoch += player.underruns.get()
        player.stop()
        player.playedMs.set( 0L )
        player.underruns.set( 0L )
        player.measured.set( false )
        pcmBuffer.close()
        pcmLease = null
        subscription = null
        mutable.update {
            it.copy(
                listening = true,
                audioStatus = "设备断流，等待恢复",
                audioNotice = ProUiNotice.AUDIO_INTERRUPTED
            )
        }
    }

    // Shared teardown for every way listening ends. Raising audioRun makes late listener events
    // and tail work do nothing. Before-epoch totals are kept until the next toggle.
    internal fun stopListening( reason: String, failed: Boolean = false ) {
        listenWanted = false
        sourceEnded = false
        tailTimeout?.cancel()
        tailTimeout = null
        tailJob?.cancel()
        tailJob = null
        waitingForSource = false
        audioRun++
        socket?.cancel()
        socket = null
        player.stop()
        pcmBuffer.close()
        pcmLease = null
        subscription = null
        mutable.update {
            it.copy(
                listening = false,
                audioStatus = reason,
                audioNotice = if( failed ) ProUiNotice.AUDIO_INTERRUPTED else null
            )
        }
    }

    // Switches to a new wire, or to none. It drops the drain, listening, transcript, session and
    // cursor, and replaces the whole published state with a blank one.
    private fun resetSession( wire: String? ) {
        drain = null
        drainAttempts = 0
        drainSubmitted = false
        listenIntent.observeWire( wire )
        stopListening( "等待新的实时会话", failed = false )
        transcriptBuffer.close()
        textLease = null
        session = null
        currentWire = wire
        generation = null
        cursor = 0L
        mutable.value = ProCloudState()
    }

    // run is raised first, so the loops' finally blocks skip their own cleanup. resetSession(null)
    // then clears the wire, and the next start has to find it again.
    fun stop() {
        listenIntent.cancel()
        run++
        polling?.cancel()
        polling = null
        telemetry?.cancel()
        telemetry = null
        watcher?.cancel()
        watcher = null
        stopListening( "试听已停止", failed = false )
        client?.close()
        client = null
        resetSession( null )
    }

    // excludedWire survives stop(), so the restarted polling loop ignores that wire hint until
    // newRecording runs again.
    fun newRecording( observe: Boolean = true ) {
        // 记下当前录音的 wire，重新观察时不再接入它
        excludedWire = intendedWire()?.lowercase() ?: currentWire
        stop()
        if( observe ) start()
    }

    fun restart() {
        stop()
        start()
    }

    // After close the scope is cancelled, so start launches no working loops. unregisterReceiver
    // is wrapped because it throws when the receiver is not registered.
    fun close() {
        stop()
        audioManager.unregisterAudioDeviceCallback( routeCallback )
        runCatching { app.unregisterReceiver( routeReceiver ) }
        player.close()
        scope.cancel()
    }
}
