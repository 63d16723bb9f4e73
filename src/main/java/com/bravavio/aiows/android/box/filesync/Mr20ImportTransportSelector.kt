/*
 * Runs an MR20 import through one controllable transport that always starts on BLE and can later
 * move the running task onto Wi-Fi, either after a BLE progress report or on an explicit request.
 * All state for the current start lives in a single ActiveStart record guarded by activeLock.
 * startMutex serializes starts, and transitionMutex serializes the Wi-Fi hand-over, recovery,
 * pause and cancel steps. Boost work runs in coroutines on the injected scope: BLE is wound down
 * or a live source is reserved, Wi-Fi is started with the remaining files, and on rejection BLE is
 * resumed or onBoostFailed is reported. Pause and cancel raise intent flags before taking the
 * mutex, so a boost already in flight sees them and backs off quietly.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * policy is a function and is re-read on every check, so the latest policy always applies. With
 * the default automaticBoostEligible returning false, an automatic boost only passes the
 * eligibility test through a user choice or a legacy probe. The default reserveAutomaticBoost
 * admits every reservation.
 */
internal class Mr20ImportTransportSelector(
    private val ble: Mr20ControllableImportTransport,
    private val wifi: Mr20ControllableImportTransport,
    private val policy: () -> Mr20WifiTransferPolicy,
    private val onBoostFailed: suspend (ImportTaskIdentity, String) -> Unit = { _, _ -> },
    private val beginRecovery: suspend (Mr20WifiRecoveryExit) -> DeviceFileImportRequest? = { null },
    private val manualBoostAdmitted: (ImportTaskIdentity) -> Boolean = { true },
    private val onRecoveryAbandoned: (ImportTaskIdentity) -> Unit = {},
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val automaticBoostEligible: (Mr20BleDataProgress) -> Boolean = { false },
    private val reserveAutomaticBoost: suspend (Mr20BleDataProgress) -> Boolean = { true },
    private val onBoostTransitionSettled: (ImportTaskIdentity) -> Unit = {},
    private val onAutomaticBoostReserved: (Mr20BleDataProgress, Boolean) -> Unit = { _, _ -> }
) : Mr20ControllableImportTransport {
    // Non-null only after ble.start accepted a request. It is cleared by releaseCompletedBatch and
    // replaced by a copy during recovery. Reads and writes happen inside synchronized(activeLock).
    private var activeStart: ActiveStart? = null
    // Holds at most one queued choice. The next start consumes it whether or not it matches.
    private var userSelectedWifiResume: ImportTaskIdentity? = null
    // This mutex makes the busy check and ble.start one step, so two concurrent starts cannot both
    // be accepted.
    private val startMutex = Mutex()
    // transitionMutex is held across suspending transport calls, while activeLock is a plain
    // monitor taken only in blocks that never suspend. Where both are used, transitionMutex is the
    // outer one.
    private val transitionMutex = Mutex()
    private val activeLock = Any()

    // Returns false while anything is busy, including a pending boost or recovery. A later
    // successful call overwrites an earlier queued identity. hasAnyActiveTransfer locks activeLock
    // again, which works because JVM monitors are reentrant.
    override fun queueUserSelectedWifiResume(identity: ImportTaskIdentity): Boolean =
        synchronized(activeLock) {
            if (hasAnyActiveTransfer()) return@synchronized false
            userSelectedWifiResume = identity
            true
        }

    // The queued choice is cleared only when it is equal to the given identity, so another task's
    // choice stays queued.
    override fun clearUserSelectedWifiResume(identity: ImportTaskIdentity) {
        synchronized(activeLock) {
            if (userSelectedWifiResume == identity) userSelectedWifiResume = null
        }
    }

    // A start is rejected while any transfer, boost or recovery is running, because
    // hasAnyActiveTransfer counts all three.
    override suspend fun start(
        request: DeviceFileImportRequest,
        sink: RecordingSink
    ): DeviceImportStartResult = startMutex.withLock {
        if (hasAnyActiveTransfer()) {
            return@withLock DeviceImportStartResult.Rejected("another MR20 transfer is active")
        }
        // A queued user-selected resume only applies when it names the same device and task.
        val userSelected = synchronized(activeLock) {
            val resume = userSelectedWifiResume
            userSelectedWifiResume = null
            resume != null &&
                resume.accountEpoch == request.identity.accountEpoch &&
                resume.deviceType == request.identity.deviceType &&
                resume.deviceMac == request.identity.deviceMac &&
                resume.taskId == request.identity.taskId
        }
        // When the user asked for Wi-Fi and the policy refuses it, the whole start is rejected
        // rather than quietly running on BLE.
        if (userSelected && !policy().canBoost(request)) {
            return@withLock DeviceImportStartResult.Rejected("user-selected Wi-Fi unavailable")
        }
        // Every start runs on BLE first. Wi-Fi is reached only through a later boost.
        val result = ble.start(request, sink)
        // Only an accepted start replaces activeStart. On a rejection the previous record is left
        // as it was. Both user flags take userSelected, so the pending choice is acted on when the
        // first qualifying progress report arrives.
        if (result == DeviceImportStartResult.Accepted) {
            synchronized(activeLock) {
                activeStart = ActiveStart(
                    request,
                    sink,
                    userSelectedWifiPending = userSelected,
                    userSelectedWifiAttempted = userSelected
                )
            }
        }
        result
    }

    // Decides under the lock whether this progress report should trigger a boost. Any suspending
    // reservation and the boost request itself then run in a coroutine, so the caller is never
    // blocked.
    fun onBleDataProgress(progress: Mr20BleDataProgress) {
        val pending = synchronized(activeLock) {
            val current = activeStart ?: return
            // Reports from an older attempt are ignored.
            if (!current.request.identity.sameAttempt(progress.identity)) return
            // Once a stop or pause intent exists, or admission is refused, a pending user choice
            // and a legacy reservation are dropped so neither fires later.
            if (
                current.stopRequested ||
                current.pauseRequested ||
                current.pauseIntent ||
                !manualBoostAdmitted(progress.identity) ||
                current.request.admission?.canSend() == false
            ) {
                current.userSelectedWifiPending = false
                current.legacyReservedWifiFile = null
                return
            }
            // A user choice deferred past a file waits while progress still names that file.
            // Example: with afterFile "f1", a report for "f1" returns here and a report for "f2"
            // goes on.
            if (
                current.userSelectedWifiPending &&
                current.userSelectedWifiAfterFile == progress.fileKey
            ) return
            val userSelectedBoost = current.userSelectedWifiPending
            // A file left reserved by an earlier failed probe gets another attempt when progress
            // for that same file arrives.
            val legacyProbe = !userSelectedBoost && current.legacyReservedWifiFile == progress.fileKey
            // A user choice only needs bytes freshly written on this report, while an automatic
            // boost must pass isWorthBoosting.
            val userSelectedEligible = userSelectedBoost && progress.freshWrittenBytes > 0
            // automaticCheckedFiles.add runs last, so a file is recorded only after every other
            // check has passed. Because add returns false for a key already present, each file is
            // tried automatically at most once per start. A user choice skips the eligibility,
            // hotspot and checked-file tests.
            if (
                (
                    if (userSelectedBoost) userSelectedEligible
                    else progress.isWorthBoosting()
                ) &&
                !current.boostRequested &&
                !current.pauseRequested &&
                !current.pauseIntent &&
                !current.recoveryPending &&
                !current.stopRequested &&
                current.request.identity.sameAttempt(progress.identity) &&
                ble.hasActiveTransfer(progress.identity) &&
                manualBoostAdmitted(progress.identity) &&
                current.request.admission?.canSendFile(progress.fileKey) != false &&
                (userSelectedBoost || legacyProbe || automaticBoostEligible(progress)) &&
                (
                    userSelectedBoost ||
                        ble.automaticHotspotAdmitted(progress.identity)
                    ) &&
                (
                    userSelectedBoost ||
                        current.automaticCheckedFiles.add(progress.fileKey)
                    )
            ) {
                // The legacy reservation and the user choice are consumed inside the lock, so a
                // second report racing in cannot trigger the same boost again.
                if (legacyProbe) current.legacyReservedWifiFile = null
                if (userSelectedBoost) {
                    current.userSelectedWifiPending = false
                    current.userSelectedWifiAfterFile = null
                }
                userSelectedBoost to legacyProbe
            } else {
                return
            }
        }
        scope.launch {
            val (userSelectedBoost, legacyProbe) = pending
            // A user choice needs no reservation. onAutomaticBoostReserved is called even when the
            // reservation failed.
            val reserved = userSelectedBoost || reserveAutomaticBoost(progress)
            onAutomaticBoostReserved(progress, userSelectedBoost)
            if (!reserved) return@launch
            val requested = requestWifiBoost(progress.identity, progress.fileKey, userSelectedBoost)
            // When a legacy probe's request is refused, the file is reserved again for the same
            // attempt so a later report can retry it.
            if (!requested && legacyProbe) {
                synchronized(activeLock) {
                    activeStart
                        ?.takeIf { it.request.identity.sameAttempt(progress.identity) }
                        ?.let { it.legacyReservedWifiFile = progress.fileKey }
                }
            }
        }
    }

    // With no file key the preparation targets whatever BLE is sending. That counts as an explicit
    // boost, so it receives a Wi-Fi return token.
    override fun requestWifiBoost(identity: ImportTaskIdentity): Boolean =
        requestWifiBoost(identity, null, false)

    // True while a boost is in flight or a user choice is waiting, unless a stop or pause has been
    // asked for.
    fun wifiBoostRequestedOrPending(identity: ImportTaskIdentity): Boolean =
        synchronized(activeLock) {
            val current = activeStart?.takeIf { it.request.identity.sameAttempt(identity) }
            current != null &&
                !current.stopRequested &&
                !current.pauseIntent &&
                !current.pauseRequested &&
                (current.boostRequested || current.userSelectedWifiPending)
        }

    // Returning true means only that the transition was launched. The outcome comes later through
    // onBoostFailed or onBoostTransitionSettled.
    fun requestWifiBoost(
        identity: ImportTaskIdentity,
        expectedFileKey: String?,
        userSelectedIntent: Boolean,
    ): Boolean {
        val start = synchronized(activeLock) {
            val current = activeStart ?: return false
            // These checks and the setting of boostRequested share one lock, so among concurrent
            // callers only one gets true.
            if (
                current.boostRequested ||
                current.pauseRequested ||
                current.pauseIntent ||
                current.recoveryPending ||
                current.stopRequested ||
                !manualBoostAdmitted(identity) ||
                !current.request.identity.sameAttempt(identity) ||
                !ble.hasActiveTransfer(identity) ||
                !policy().canBoost(current.request)
            ) {
                return false
            }
            // While boostRequested is set, hasActiveTransfer and hasAnyActiveTransfer report busy,
            // so starts and queued resumes are refused during the hand-over.
            current.boostRequested = true
            current
        }
        scope.launch {
            // When live preparation is supported, Wi-Fi is readied while BLE keeps running.
            // Otherwise BLE is wound down first and Wi-Fi is started afterwards.
            if (ble.supportsLiveWifiPreparation) {
                runLiveWifiBoost(start, identity, expectedFileKey, userSelectedIntent)
                return@launch
            }
            // With no file the current transfer is prepared. A user choice with a file uses the
            // user-selected variant, and an automatic boost uses the per-file variant.
            val preparation = when {
                expectedFileKey == null -> ble.prepareWifiUpgrade(identity)
                userSelectedIntent -> ble.prepareUserSelectedWifiUpgrade(identity, expectedFileKey)
                else -> ble.prepareWifiUpgradeForFile(identity, expectedFileKey)
            }
            if (preparation.cancelResult == Mr20CancelResult.CONFIRMED) {
                val remaining = preparation.remainingRequest
                // A confirmed BLE exit that leaves no files to send is reported as a failure.
                if (remaining == null || remaining.files.isEmpty()) {
                    clearBoostTransition(identity)
                    onBoostFailed(identity, "MR20 BLE→Wi-Fi 缺少当前及后续文件")
                    return@launch
                }
                // Poll up to 100 times, 20 ms apart, for the BLE transfer to wind down.
                var quiesceAttempts = TRANSPORT_EXIT_POLLS
                // The post-decrement bounds the wait at 100 delays, about 2 seconds. The check
                // after the loop decides the outcome, not the loop itself.
                while (ble.hasActiveTransfer(identity) && quiesceAttempts-- > 0) {
                    delay(TRANSPORT_EXIT_POLL_MS)
                }
                if (ble.hasActiveTransfer(identity)) {
                    clearBoostTransition(identity)
                    onBoostFailed(identity, "MR20 BLE→Wi-Fi 收口后 transport 未退出")
                    return@launch
                }
                // A pause, stop or cancel that arrived during the wind-down ends the boost
                // quietly, with no failure report.
                transitionMutex.withLock {
                    if (
                        boostWasCancelled(identity) ||
                        !manualBoostAdmitted(identity)
                    ) {
                        clearBoostTransition(identity)
                        return@withLock
                    }
                    // Explicit and user boosts get a fresh object as their token, while automatic
                    // per-file boosts get null. hasExplicitWifiReturn compares tokens by
                    // reference, so only the request carrying this exact object can claim the
                    // return.
                    val returnToken =
                        if (expectedFileKey == null || userSelectedIntent) Any() else null
                    synchronized(activeLock) {
                        activeStart
                            ?.takeIf { it.request.identity.sameAttempt(identity) }
                            ?.explicitWifiReturnToken = returnToken
                    }
                    val explicitRemaining = remaining.copy(
                        explicitWifiBleReturnToken = returnToken,
                    )
                    // Any exception other than cancellation becomes a Rejected result, so the BLE
                    // fallback below still runs. Cancellation clears the transition and is
                    // rethrown.
                    val wifiStart = try {
                        wifi.startFromWifiUpgrade(
                            request = explicitRemaining,
                            sink = start.sink,
                        )
                    } catch (error: Exception) {
                        if (error is CancellationException) {
                            clearBoostTransition(identity)
                            throw error
                        }
                        DeviceImportStartResult.Rejected(
                            reason = "MR20 Wi-Fi start failed before acceptance",
                        )
                    }
                    // When Wi-Fi accepts, activeStart stays in place and only the boost flags are
                    // cleared.
                    if (wifiStart == DeviceImportStartResult.Accepted) {
                        clearBoostTransition(identity)
                        return@withLock
                    }
                    // The token is retired first, so a Wi-Fi start that was refused cannot later
                    // claim a return.
                    retireExplicitWifiReturn(identity)
                    // The lambda is evaluated afresh each time it is called, and it is also handed
                    // to the BLE resume so admission can be rechecked there.
                    val canRestoreBle = {
                        !boostWasCancelled(identity) &&
                            manualBoostAdmitted(identity) &&
                            !wifi.hasAnyActiveTransfer() &&
                            remaining.admission.let { it == null || it.canSend() }
                    }
                    val admission = remaining.admission
                    // The earlier empty-list check guarantees that files.first() exists at this
                    // point.
                    val canSendCurrentFile =
                        admission == null ||
                            admission.canSendFile(
                                remaining.files.first().key(identity.deviceMac),
                            )
                    var restored: DeviceImportStartResult? = null
                    if (
                        canRestoreBle() &&
                        canSendCurrentFile &&
                        !ble.hasAnyActiveTransfer()
                    ) {
                        restored = try {
                            ble.resumeBleAfterRejectedWifiStart(
                                request = remaining,
                                sink = start.sink,
                                admitted = canRestoreBle,
                            )
                        } catch (error: Exception) {
                            if (error is CancellationException) {
                                clearBoostTransition(identity)
                                throw error
                            }
                            DeviceImportStartResult.Rejected(
                                reason = "MR20 BLE continuation failed",
                            )
                        }
                    }
                    // A failure is reported only when the boost was not cancelled, is still
                    // admitted and BLE did not take the task back. Example: Wi-Fi rejected with
                    // BLE resumed as Accepted reports nothing, and Wi-Fi rejected with BLE not
                    // restored reports the Wi-Fi reason.
                    val retainTerminal =
                        !boostWasCancelled(identity) &&
                            manualBoostAdmitted(identity) &&
                            restored != DeviceImportStartResult.Accepted
                    clearBoostTransition(identity)
                    if (retainTerminal) {
                        val reason = when (wifiStart) {
                            is DeviceImportStartResult.Disabled -> wifiStart.reason
                            is DeviceImportStartResult.Rejected -> wifiStart.reason
                            // This branch cannot run, because an Accepted result returned earlier.
                            DeviceImportStartResult.Accepted -> error("handled above")
                        }
                        onBoostFailed(identity, reason)
                    }
                }
                return@launch
            }
            // The preparation found nothing to stop, yet BLE still reports an active transfer. An
            // explicit or user boost keeps the choice pending for a later report to retry.
            if (
                preparation.cancelResult == Mr20CancelResult.NO_ACTIVE_TRANSFER &&
                ble.hasActiveTransfer(identity)
            ) {
                if (expectedFileKey == null || userSelectedIntent) {
                    retainUnfulfilledUserWifiChoice(identity)
                }
                clearBoostTransition(identity)
                return@launch
            }
            // An automatic per-file boost that found no transfer ends quietly.
            if (
                expectedFileKey != null &&
                preparation.cancelResult == Mr20CancelResult.NO_ACTIVE_TRANSFER
            ) {
                clearBoostTransition(identity)
                return@launch
            }
            if (boostWasCancelled(identity)) {
                clearBoostTransition(identity)
                return@launch
            }
            clearBoostTransition(identity)
            // Any other preparation result is reported as a failure with the cancel result in the
            // message.
            onBoostFailed(identity, "MR20 BLE→Wi-Fi 收口失败: ${preparation.cancelResult}")
        }
        // Returns as soon as the coroutine is launched, without waiting for it.
        return true
    }
    // The record is kept while either transport is still busy, so a batch is released only once
    // both have gone idle for the same attempt.
    fun releaseCompletedBatch(identity: ImportTaskIdentity) {
        synchronized(activeLock) {
            if (
                activeStart?.request?.identity?.sameAttempt(identity) == true &&
                !ble.hasAnyActiveTransfer() &&
                !wifi.hasAnyActiveTransfer()
            ) {
                activeStart = null
            }
        }
    }

    /**
     * Runs the live Wi-Fi boost: reserves the BLE source, prepares the Wi-Fi upgrade and
     * starts the transfer from the prepared Wi-Fi. Prepared Wi-Fi that was not handed over
     * is abandoned, and the source is closed and the boost transition cleared on every exit.
     */
    private suspend fun runLiveWifiBoost(
        start: ActiveStart,
        identity: ImportTaskIdentity,
        expectedFileKey: String?,
        userSelectedIntent: Boolean,
    ) {
        // The last argument is true only for automatic per-file boosts.
        val source = ble.reserveLiveWifiUpgrade(
            identity,
            expectedFileKey,
            expectedFileKey != null && !userSelectedIntent,
        )
        // When no source can be reserved, an explicit or user boost keeps its choice pending and
        // retries on a later report.
        if (source == null) {
            if (expectedFileKey == null || userSelectedIntent) {
                retainUnfulfilledUserWifiChoice(identity = identity)
            }
            clearBoostTransition(identity)
            return
        }
        // preparedWifi is reset to null whenever ownership passes on, so the inner finally
        // abandons it only when no hand-over happened. That abandon runs before the source is
        // closed and the transition is cleared.
        var preparedWifi: Mr20PreparedWifi? = null
        try {
            try {
                // The same lambda is handed to the Wi-Fi and BLE calls, so each can stop as soon
                // as a pause, stop or cancel appears.
                val manualBoostStillAdmitted = {
                    !boostWasCancelled(identity) && manualBoostAdmitted(identity)
                }
                preparedWifi = wifi.prepareLiveWifi(source, manualBoostStillAdmitted)
                val prepared = preparedWifi
                if (
                    prepared != null &&
                    !prepared.lost.get() &&
                    source.isCurrent &&
                    manualBoostStillAdmitted()
                ) {
                    // BLE is wound down only after Wi-Fi is ready, and only up to the reserved
                    // source's file.
                    val preparation = ble.prepareUserSelectedWifiUpgrade(identity, source.fileKey)
                    val remainingRequest = preparation.remainingRequest
                    if (
                        preparation.cancelResult != Mr20CancelResult.CONFIRMED ||
                        remainingRequest == null
                    ) {
                        // A result of NO_ACTIVE_TRANSFER keeps the user choice pending past that
                        // file. Any other unconfirmed exit is reported as a failure.
                        if (
                            preparation.cancelResult != Mr20CancelResult.NO_ACTIVE_TRANSFER &&
                            manualBoostStillAdmitted()
                        ) {
                            onBoostFailed(
                                identity,
                                "MR20 prepared Wi-Fi BLE exit unconfirmed",
                            )
                        } else if (manualBoostStillAdmitted()) {
                            retainUnfulfilledUserWifiChoice(identity, source.fileKey)
                        }
                    } else {
                        val readyWifi = requireNotNull(preparedWifi)
                        transitionMutex.withLock {
                            if (manualBoostStillAdmitted()) {
                                // Automatic boosts after a known file carry no Wi-Fi return token.
                                val returnToken =
                                    if (expectedFileKey != null && !userSelectedIntent) null else Any()
                                synchronized(activeLock) {
                                    val active = activeStart
                                    if (active != null && active.request.identity.sameAttempt(identity)) {
                                        active.explicitWifiReturnToken = returnToken
                                    }
                                }
                                val startResult = wifi.startFromPreparedWifi(
                                    remainingRequest.copy(explicitWifiBleReturnToken = returnToken),
                                    start.sink,
                                    readyWifi,
                                )
                                // Once Wi-Fi accepts, it owns the prepared link, so preparedWifi
                                // is cleared to keep the finally from abandoning it.
                                if (startResult == DeviceImportStartResult.Accepted) {
                                    preparedWifi = null
                                } else if (
                                    manualBoostStillAdmitted() &&
                                    !wifi.hasAnyActiveTransfer() &&
                                    !ble.hasAnyActiveTransfer()
                                ) {
                                    ble.markHotspotFailed(identity)
                                    val released = wifi.releasePreparedWifiForBle(
                                        remainingRequest,
                                        readyWifi,
                                        manualBoostStillAdmitted,
                                    )
                                    // The prepared link has been passed to
                                    // releasePreparedWifiForBle, so it must not be abandoned a
                                    // second time.
                                    preparedWifi = null
                                    if (!released) {
                                        onBoostFailed(
                                            identity,
                                            "MR20 prepared Wi-Fi start rejected; AP exit unconfirmed",
                                        )
                                    } else {
                                        val resumeResult = ble.resumeBleAfterRejectedWifiStart(
                                            remainingRequest,
                                            start.sink,
                                            manualBoostStillAdmitted,
                                        )
                                        if (
                                            resumeResult != DeviceImportStartResult.Accepted &&
                                            manualBoostStillAdmitted()
                                        ) {
                                            onBoostFailed(
                                                identity,
                                                "MR20 prepared Wi-Fi return could not resume original BLE task",
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A source that failed while current, or lost Wi-Fi, marks the hotspot as
                    // failed. Otherwise an explicit or user choice stays pending past the source
                    // file.
                    if (
                        manualBoostStillAdmitted() &&
                        (source.failedWhileCurrent || prepared?.lost?.get() == true)
                    ) {
                        ble.markHotspotFailed(identity)
                    } else if (
                        manualBoostStillAdmitted() &&
                        (expectedFileKey == null || userSelectedIntent)
                    ) {
                        retainUnfulfilledUserWifiChoice(identity = identity, afterFileKey = source.fileKey)
                    }
                }
            } finally {
                preparedWifi?.abandon()
            }
        } finally {
            source.close()
            clearBoostTransition(identity)
        }
    }

    // recoveryPending makes this start count as busy and blocks new boosts. Dropping the token
    // stops a Wi-Fi return from being claimed during recovery.
    fun noteWifiRecoveryPending(identity: ImportTaskIdentity) {
        synchronized(activeLock) {
            activeStart?.takeIf { it.request.identity.sameAttempt(identity) }?.let {
                it.recoveryPending = true
                it.explicitWifiReturnToken = null
            }
        }
    }

    // The token is compared by reference, and a return is refused while a stop, pause or recovery
    // is outstanding.
    fun hasExplicitWifiReturn(identity: ImportTaskIdentity, token: Any): Boolean =
        synchronized(activeLock) {
            val active = activeStart
            active != null &&
                active.request.identity.sameAttempt(identity) &&
                active.explicitWifiReturnToken === token &&
                !active.stopRequested &&
                !active.pauseIntent &&
                !active.pauseRequested &&
                !active.recoveryPending &&
                manualBoostAdmitted(identity)
        }

    // The nested lock is reentrant. activeStart is non-null here because the check above returned
    // true under the same lock.
    fun consumeExplicitWifiReturn(identity: ImportTaskIdentity, token: Any): Boolean =
        synchronized(activeLock) {
            if (hasExplicitWifiReturn(identity, token)) {
                activeStart!!.explicitWifiReturnToken = null
                true
            } else {
                false
            }
        }

    fun retireExplicitWifiReturn(identity: ImportTaskIdentity) {
        synchronized(activeLock) {
            activeStart?.takeIf { it.request.identity.sameAttempt(identity) }
                ?.explicitWifiReturnToken = null
        }
    }

    // Returns the request only for a recovery owned by this attempt with no stop or pause intent.
    fun ownedRecoveryRequest(identity: ImportTaskIdentity): DeviceFileImportRequest? =
        synchronized(activeLock) {
            activeStart?.takeIf {
                it.request.identity.sameAttempt(identity) &&
                    it.recoveryPending &&
                    !it.stopRequested &&
                    !it.pauseIntent &&
                    !it.pauseRequested
            }?.request
        }

    // True while a boost or recovery is in flight for this attempt, even when no transport is
    // active.
    fun isRuntimeTransitionPendingFor(identity: ImportTaskIdentity): Boolean =
        synchronized(activeLock) {
            val start = activeStart
                ?.takeIf { it.request.identity.sameAttempt(identity) }
                ?: return@synchronized false
            start.recoveryPending || start.boostRequested
        }

    fun clearWifiRecoveryPending(identity: ImportTaskIdentity) {
        synchronized(activeLock) {
            activeStart
                ?.takeIf { it.request.identity.sameAttempt(identity) }
                ?.recoveryPending = false
        }
    }

    // Runs under transitionMutex, so recovery cannot overlap a hand-over, pause or cancel. Each
    // path that gives up calls onRecoveryAbandoned.
    suspend fun recoverWifiAfterExit(exit: Mr20WifiRecoveryExit) {
        transitionMutex.withLock {
            // Recovery is dropped when the start is gone, belongs to another attempt, or a pause
            // or stop was asked for.
            val start = synchronized(activeLock) {
                activeStart?.takeIf {
                    it.request.identity.sameAttempt(exit.identity) &&
                        !it.pauseRequested && !it.pauseIntent && !it.stopRequested
                }
            } ?: run {
                onRecoveryAbandoned(exit.identity)
                return@withLock
            }
            // If either transport is busy again, recovery is abandoned rather than starting a
            // second transfer.
            if (ble.hasAnyActiveTransfer() || wifi.hasAnyActiveTransfer()) {
                onRecoveryAbandoned(exit.identity)
                return@withLock
            }
            // A null result or a non-cancellation exception from beginRecovery abandons the
            // recovery.
            val request = try {
                // Marks the restarted request as reconnecting after an interrupted transfer.
                beginRecovery(exit)?.let {
                    it.copy(
                        recoveryNotice = TransferRecoveryNotice(
                            exit.fileKey,
                            TransferRecoveryNotice.Action.RECONNECTING,
                            TransferRecoveryNotice.Reason.INTERRUPTED,
                            true,
                            it.identity
                        )
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still cancels.
                if (e is CancellationException) throw e
                null
            } ?: run {
                onRecoveryAbandoned(exit.identity)
                return@withLock
            }
            // The copy keeps recoveryPending and the other flags, and because data-class copy is
            // shallow it shares the automaticCheckedFiles set. recoveryFileKey is kept only for
            // the WIFI_REBUILD step, and a leftover boost flag or token is dropped.
            val recoveredStart = synchronized(activeLock) {
                start.copy(
                    request = request,
                    recoveryFileKey = exit.fileKey.takeIf {
                        exit.step == Mr20WifiRecoveryStep.WIFI_REBUILD
                    },
                    boostRequested = false,
                    explicitWifiReturnToken = null
                ).also { activeStart = it }
            }
            // This check runs after activeStart has been replaced, so a pause or stop that arrived
            // meanwhile still stops the restart.
            if (boostWasCancelled(request.identity)) {
                onRecoveryAbandoned(request.identity)
                return@withLock
            }
            val startResult = try {
                ble.start(request, recoveredStart.sink)
            } catch (e: Exception) {
                clearWifiRecoveryPending(request.identity)
                onBoostFailed(request.identity, "MR20 recovery transport start failed")
                return@withLock
            }
            // recoveryPending is cleared whatever the outcome. Disabled and Rejected results are
            // then reported through onBoostFailed.
            clearWifiRecoveryPending(request.identity)
            when (startResult) {
                DeviceImportStartResult.Accepted -> Unit
                is DeviceImportStartResult.Disabled ->
                    onBoostFailed(request.identity, startResult.reason)
                is DeviceImportStartResult.Rejected ->
                    onBoostFailed(request.identity, startResult.reason)
            }
        }
    }


    // Adapts the no-argument callback to pauseTask, which passes the identity of the attempt
    // actually paused.
    override suspend fun pauseImport(
        identity: ImportTaskIdentity,
        markPaused: suspend () -> Boolean,
    ): Mr20CancelResult? = pauseTask(identity) { _ -> markPaused() }

    // Matching uses sameTask, so any attempt of the task is paused. pauseIntent is set before
    // waiting on the mutex, so a boost in flight sees it at once through boostWasCancelled.
    suspend fun pauseTask(
        identity: ImportTaskIdentity,
        markPaused: suspend (ImportTaskIdentity) -> Boolean,
    ): Mr20CancelResult? {
        synchronized(activeLock) {
            activeStart
                ?.takeIf { active -> active.request.identity.sameTask(identity) }
                ?.apply {
                    pauseIntent = true
                    userSelectedWifiPending = false
                    explicitWifiReturnToken = null
                }
        }
        // Wi-Fi active: pauseRequested is set and Wi-Fi pauses. BLE active: pauseBle handles it
        // and sets the flag itself. Neither active: pauseRequested is set and only markPaused
        // runs.
        val (active, target) = transitionMutex.withLock {
            val snapshot = synchronized(activeLock) {
                activeStart?.takeIf { active ->
                    active.request.identity.sameTask(identity) && !active.stopRequested
                }
            } ?: return@withLock null
            when {
                wifi.hasActiveTransfer(snapshot.request.identity) -> snapshot.also {
                    it.pauseRequested = true
                } to wifi
                ble.hasActiveTransfer(snapshot.request.identity) -> snapshot to ble
                else -> snapshot.also { it.pauseRequested = true } to null
            }
        } ?: return null
        val pauseIdentity = active.request.identity
        return when (target) {
            wifi -> wifi.pauseImport(pauseIdentity) { markPaused(pauseIdentity) }
            // With no active transfer, the result is NO_ACTIVE_TRANSFER if markPaused succeeds and
            // null if it does not.
            null -> Mr20CancelResult.NO_ACTIVE_TRANSFER.takeIf { markPaused(pauseIdentity) }
            else -> pauseBle(pauseIdentity) { markPaused(pauseIdentity) }
        }
    }

    // Returns null without pausing when a boost or pause is already in flight, or when Wi-Fi
    // rather than BLE is carrying this attempt.
    override suspend fun pauseBle(
        identity: ImportTaskIdentity,
        markPaused: suspend () -> Boolean,
    ): Mr20CancelResult? {
        val active = transitionMutex.withLock {
            synchronized(activeLock) {
                val candidate = activeStart
                when {
                    candidate == null || !candidate.request.identity.sameAttempt(identity) -> null
                    candidate.boostRequested || candidate.pauseRequested ||
                        wifi.hasActiveTransfer(identity) -> null
                    !ble.hasActiveTransfer(identity) -> null
                    else -> candidate.apply {
                        pauseRequested = true
                        userSelectedWifiPending = false
                    }
                }
            }
        } ?: return null
        val result = ble.pauseBle(identity, markPaused)
        // A null result from BLE resets pauseRequested so later boosts are not blocked.
        // pauseIntent is left as it is.
        if (result == null) {
            synchronized(activeLock) { active.pauseRequested = false }
        }
        return result
    }

    // stopRequested is set before waiting on the mutex, so a boost in flight notices it at once.
    // Under the mutex the boost is also marked cancelled and the cancel goes to whichever
    // transport is active.
    override suspend fun cancel(identity: ImportTaskIdentity): Mr20CancelResult {
        synchronized(activeLock) {
            activeStart?.takeIf { active -> active.request.identity.sameTask(identity) }?.apply {
                stopRequested = true
                userSelectedWifiPending = false
                explicitWifiReturnToken = null
            }
        }
        return transitionMutex.withLock {
            val active = synchronized(activeLock) {
                activeStart?.takeIf { candidate -> candidate.request.identity.sameTask(identity) }?.apply {
                    stopRequested = true
                    boostCancelled = true
                }
            }
            // Uses the identity of the attempt actually running, or the given one when there is no
            // record.
            val cancelIdentity = active?.request?.identity ?: identity
            when {
                wifi.hasActiveTransfer(cancelIdentity) -> wifi.cancel(cancelIdentity)
                ble.hasActiveTransfer(cancelIdentity) -> ble.cancel(cancelIdentity)
                // In the middle of a hand-over no transport is active, but the boost will see the
                // stop and end, so the cancel reports CONFIRMED.
                active?.boostRequested == true -> Mr20CancelResult.CONFIRMED
                else -> Mr20CancelResult.NO_ACTIVE_TRANSFER
            }
        }
    }

    // Also counts a pending boost or recovery for this attempt as busy, so the gap between
    // transports never looks idle.
    override fun hasActiveTransfer(identity: ImportTaskIdentity): Boolean = ble.hasActiveTransfer(identity) ||
        wifi.hasActiveTransfer(identity) ||
        synchronized(activeLock) {
            activeStart?.let { active ->
                (active.boostRequested || active.recoveryPending) &&
                    active.request.identity.sameAttempt(identity)
            } == true
        }

    override fun hasAnyActiveTransfer(): Boolean = ble.hasAnyActiveTransfer() ||
        wifi.hasAnyActiveTransfer() ||
        synchronized(activeLock) {
            activeStart?.let { active -> active.boostRequested || active.recoveryPending } == true
        }

    // Also true when the record is gone or belongs to another attempt, so a stale boost treats
    // itself as cancelled.
    private fun boostWasCancelled(identity: ImportTaskIdentity): Boolean = synchronized(activeLock) {
        val active = activeStart
        active == null ||
            !active.request.identity.sameAttempt(identity) ||
            active.boostCancelled ||
            active.stopRequested ||
            active.pauseRequested ||
            active.pauseIntent
    }

    // One record per accepted start. Its var fields are changed only inside
    // synchronized(activeLock).
    private data class ActiveStart(
        val request: DeviceFileImportRequest,
        val sink: RecordingSink,
        var boostRequested: Boolean = false,
        var pauseRequested: Boolean = false,
        var boostCancelled: Boolean = false,
        var stopRequested: Boolean = false,
        // Pause requested for this start; blocks a pending user Wi-Fi choice.
        var pauseIntent: Boolean = false,
        // Set while cleanup/recovery for this start is unresolved; blocks a pending
        // user Wi-Fi choice.
        var recoveryPending: Boolean = false,
        val automaticCheckedFiles: MutableSet<String> = mutableSetOf(),
        var legacyReservedWifiFile: String? = null,
        // A user Wi-Fi choice that is still waiting to be carried out.
        var userSelectedWifiPending: Boolean = false,
        var userSelectedWifiAfterFile: String? = null,
        var explicitWifiReturnToken: Any? = null,
        val userSelectedWifiAttempted: Boolean = false,
        val recoveryFileKey: String? = null,
    )

    private fun ActiveStart.hasControlIntent(): Boolean =
        stopRequested || pauseIntent || pauseRequested

    // True only while a user choice is waiting, no boost is in flight and no stop or pause is
    // outstanding.
    fun userWifiIntentPending(identity: ImportTaskIdentity): Boolean = synchronized(activeLock) {
        val active = activeStart?.takeIf { it.request.identity.sameAttempt(identity) }
            ?: return@synchronized false
        active.userSelectedWifiPending && !active.boostRequested && !active.hasControlIntent()
    }

    // afterFileKey is stored even when the choice ends up not pending. Pending is recomputed from
    // intent, recovery, admission, BLE activity and the current policy.
    private fun retainUnfulfilledUserWifiChoice(
        identity: ImportTaskIdentity,
        afterFileKey: String? = null,
    ) = synchronized(activeLock) {
        val active = activeStart?.takeIf { it.request.identity.sameAttempt(identity) }
            ?: return@synchronized
        active.userSelectedWifiAfterFile = afterFileKey
        active.userSelectedWifiPending = !active.hasControlIntent()
                && !active.recoveryPending
                && manualBoostAdmitted(identity)
            && active.request.admission?.canSend() != false
            && ble.hasActiveTransfer(identity) && policy().canBoost(active.request)
    }

    // The settled callback fires even when no matching record remains.
    private fun clearBoostTransition(identity: ImportTaskIdentity) {
        synchronized(activeLock) {
            activeStart?.takeIf { it.request.identity.sameAttempt(identity) }?.let {
                it.boostRequested = false
                it.boostCancelled = false
            }
        }
        onBoostTransitionSettled(identity)
    }

    companion object {
        /**
         * Bounds the wait for BLE to exit after a confirmed wind-down at 100 × 20 ms, about 2
         * seconds.
         */
        const val TRANSPORT_EXIT_POLLS = 100
        const val TRANSPORT_EXIT_POLL_MS = 20L
    }
}
