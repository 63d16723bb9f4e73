/*
 * Reads the MR20 device's file catalog over the BLE control link, one read at a time, and returns
 * a snapshot or a ProtocolFailure. Every entry point funnels into enumerateInternal. It checks the
 * account epoch, device type, control link and any expected scope, then builds a fresh scope and
 * installs a listener tap that turns notify frames and disconnects into Signals on a channel. It
 * then runs two preflights, a quiet window and an STE idle check, before drive alternates between
 * Mr20CatalogStateMachine actions and collectRequest. scopeIsCurrent is rechecked before each
 * write and while waiting.
 */
package com.bravavio.aiows.android.box.filesync

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.Mr20Message
import com.bravavio.aiows.android.box.device.Mr20MessageParser
import com.bravavio.aiows.android.box.filesync.ProtocolFailure.Reason
import com.bravavio.aiows.android.common.utils.LogRedact
import com.ralsanix.ai.box.sdk.ble.BleClient
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

/** Read-only BLE catalog enumerator for MR20 devices. */
class Mr20BleCatalogSource(
    context: Context,
    private val managerProvider: () -> BleDeviceManager = {
        BleDeviceManager.getInstance(context.applicationContext)
    },
) : Mr20CatalogSource {
    private val appContext = context.applicationContext
    // Taken with tryLock, never lock, so a second concurrent read fails at once with BUSY instead
    // of queueing behind the first.
    private val singleFlight = Mutex()
    // begin runs before the lock attempt and end runs on every exit path, so isActive is also
    // briefly true while a rejected BUSY call unwinds.
    private val activityTracker = Mr20CatalogActivityTracker()
    // The last session whose bootstrap quiet window passed; enumerateInternal compares it by
    // data-class equality to choose the short 100 ms window instead of 1500 ms.
    @Volatile private var settledSession: SettledSession? = null

    internal val isActive: Boolean
        get() = activityTracker.isActive

    // Fails with STALE_IDENTITY unless the live account epoch, device MAC and session epoch still
    // equal those in expected.
    internal suspend fun enumerateComplete(expected: Mr20CatalogScope): Mr20CatalogResult =
        enumerateInternal(expected, null, false)

    override suspend fun enumerate(): Mr20CatalogResult =
        enumerateInternal(null, null, false)

    // Lists directories only; pageAdmission is asked once, after the scope is built and before any
    // BLE write, and false ends the read with STALE_IDENTITY.
    internal suspend fun enumerateDirectoryNames(
        pageAdmission: () -> Boolean = { true },
    ): Mr20CatalogResult = enumerateInternal(
        null,
        null,
        true,
        pageAdmission = pageAdmission,
    )

    override suspend fun enumerateDirectories(directories: List<String>): Mr20CatalogResult {
        // A list passes only if it is non-empty, has no duplicates and every entry is accepted by
        // buildListFiles without throwing; for example ["A", "A"] fails the distinct check and
        // yields INVALID_PATH.
        val valid = directories.isNotEmpty() &&
            directories.distinct().size == directories.size &&
            directories.all { directory -> runCatching { Mr20FileProtocolAdapter.buildListFiles(directory) }.isSuccess }
        return if (valid) enumerateInternal(null, directories, false) else failureWithoutScope(
            ProtocolFailure.Reason.INVALID_PATH,
            "reconciliation directories are invalid",
        )
    }

    internal suspend fun enumerateDirectories(
        expectedScope: Mr20CatalogScope,
        directories: List<String>,
    ): Mr20CatalogResult {
        val valid = directories.isNotEmpty() &&
            directories.distinct().size == directories.size &&
            directories.all { directory -> runCatching { Mr20FileProtocolAdapter.buildListFiles(directory) }.isSuccess }
        // Unlike the public overload, a rejected list here reports the expected scope's request
        // identity, and the scope itself is checked later in enumerateInternal.
        return if (valid) enumerateInternal(expectedScope, directories, false) else Mr20CatalogResult.Failure(ProtocolFailure(
            expectedScope.request(expectedScope.catalogRequestId),
            ProtocolFailure.Reason.INVALID_PATH,
            "delete reconciliation directories are invalid",
        ))
    }

    // When recoveryAdmission is non-null, enumerateInternal first requires
    // verifyPersistedImportExit to confirm before any catalog command is written.
    internal suspend fun enumerateRecoveryDirectories(
        directories: List<String>,
        recoveryAdmission: (() -> Boolean)?,
    ): Mr20CatalogResult = enumerateInternal(
        null,
        directories,
        false,
        recoveryAdmission = recoveryAdmission,
    )

    // Order matters: gate checks, optional scope match, fresh scope, page admission, recovery
    // check, tap install, quiet window, STE idle check, then drive. The finally block runs for
    // every return inside the try, so the tap is cleared, the lock released and
    // onControlChannelReleased called even when a gate check fails early.
    private suspend fun enumerateInternal(
        expectedScope: Mr20CatalogScope?,
        requestedDirectories: List<String>?,
        directoryListingOnly: Boolean,
        pageAdmission: () -> Boolean = { true },
        recoveryAdmission: (() -> Boolean)? = null,
    ): Mr20CatalogResult {
        activityTracker.begin()
        if (!singleFlight.tryLock()) {
            activityTracker.end()
            return failureWithoutScope(ProtocolFailure.Reason.BUSY, "catalog request already active")
        }
        // These stay null until their resource is acquired, so the finally block only clears a tap
        // or closes a channel that this call actually set up.
        var acquiredManager: BleDeviceManager? = null
        var bleClient: BleClient? = null
        var signalChannel: Channel<Signal>? = null
        try {
            val manager = managerProvider()
            acquiredManager = manager
            val current = manager.getCurrentDevice()
            val device = current?.device
            val epoch = AccountEpochGates.get(appContext).snapshot()
            val client = manager.bleClient
            // Any one of these closes the gate: account epoch not OPEN, current device not MR20 or
            // missing, no BLE client, or control link not ready.
            if (
                epoch.state != AccountEpochGate.State.OPEN ||
                current?.deviceType != DeviceType.MR20 ||
                device == null ||
                client == null ||
                !manager.isControlLinkReady()
            ) {
                return failureWithoutScope(ProtocolFailure.Reason.NOT_READY, "MR20 SK/READY gate is closed")
            }
            // The MAC comparison ignores case, so "aa:bb" and "AA:BB" count as the same device.
            if (expectedScope != null) {
                if (
                    epoch.generation != expectedScope.accountEpoch ||
                    !device.address.equals(expectedScope.device.mac, ignoreCase = true) ||
                    client.currentSessionEpoch() != expectedScope.sessionEpoch
                ) {
                    val identity = expectedScope.request(expectedScope.catalogRequestId)
                    return Mr20CatalogResult.Failure(ProtocolFailure(
                        identity,
                        ProtocolFailure.Reason.STALE_IDENTITY,
                        "delete reconciliation scope is no longer current",
                    ))
                }
            }
            // Built afresh even when expectedScope was given. Each call reserves its own block of
            // REQUEST_ID_STRIDE ids from the shared counter: the first call gets 1 and the next
            // gets 1025.
            val scope = Mr20CatalogScope(
                epoch.generation,
                DeviceRef(device.address, DeviceType.MR20),
                client.currentSessionEpoch(),
                REQUEST_IDS.getAndAdd(REQUEST_ID_STRIDE),
            )
            if (!pageAdmission()) {
                return failureWithoutScope(
                    ProtocolFailure.Reason.STALE_IDENTITY,
                    "file page no longer owns this catalog read",
                )
            }
            if (recoveryAdmission != null) {
                // Admission combines the caller's check with a live scope check, so recovery
                // confirmation stops counting once either turns false.
                val recovered = verifyPersistedImportExit(client, DeviceType.MR20, admitted = {
                    recoveryAdmission() && scopeIsCurrent(scope, manager, client)
                })
                if (!recovered) {
                    return failureWithoutScope(
                        ProtocolFailure.Reason.NOT_READY,
                        "old import exit not confirmed",
                    )
                }
            }
            // Unlimited capacity lets the listener's trySend enqueue every frame while the channel
            // is open.
            val signals = Channel<Signal>(capacity = Channel.UNLIMITED)
            val tap = catalogTap(signals)
            val machine = Mr20CatalogStateMachine(scope, requestedDirectories, directoryListingOnly)
            val session = SettledSession(scope.accountEpoch, scope.device.normalizedMac, scope.sessionEpoch)
            // The tap is installed before the quiet wait so that frames already in flight are
            // drained by the preflight rather than mistaken for catalog replies.
            client.setCatalogTap(tap)
            signalChannel = signals
            bleClient = client
            // Example: an unscoped read on a session not yet settled waits for 1500 ms of silence;
            // a repeat read on the same settled session, or any scoped read, waits 100 ms.
            val quietMs = mr20CatalogPreflightQuietMs(
                hasExpectedScope = expectedScope != null,
                sessionAlreadySettled = settledSession == session,
                bootstrapQuietMs = PREFLIGHT_QUIET_MS,
                reentryQuietMs = RECONCILE_QUIET_MS,
            )
            when (val quiet = awaitCommandQuiet(scope, manager, client, signals, quietMs)) {
                is PreflightResult.Failed -> return Mr20CatalogResult.Failure(quiet.failure)
                PreflightResult.Ready -> Unit
            }
            // Recorded once the quiet window passes, before the STE check, so a later STE failure
            // still leaves this session counted as settled.
            settledSession = session
            when (val exact = verifyDeviceIdle(scope, manager, client, signals)) {
                is PreflightResult.Failed -> return Mr20CatalogResult.Failure(exact.failure)
                PreflightResult.Ready -> Unit
            }
            return drive(scope, manager, client, signals, machine)
        } finally {
            try {
                // Nested try so the lock is unlocked and activity ended even if clearing the tap
                // or closing the channel throws.
                bleClient?.setCatalogTap(null)
                signalChannel?.close()
            } finally {
                singleFlight.unlock()
                activityTracker.end()
                acquiredManager?.onControlChannelReleased()
            }
        }
    }

    // Succeeds only after quietMs passes with no signal; each notify restarts the wait. The whole
    // wait is bounded by STE_TIMEOUT_MS, so with quietMs 1500 and a frame every second it never
    // clears and ends in TIMEOUT after 5 s.
    private suspend fun awaitCommandQuiet(
        scope: Mr20CatalogScope,
        manager: BleDeviceManager,
        client: BleClient,
        signals: Channel<Signal>,
        quietMs: Long,
    ): PreflightResult = withTimeoutOrNull(STE_TIMEOUT_MS) {
        while (true) {
            if (!scopeIsCurrent(scope, manager, client)) return@withTimeoutOrNull preflightFailure(
                scope,
                ProtocolFailure.Reason.STALE_IDENTITY,
                "scope changed before catalog write",
            )
            val next = withTimeoutOrNull(quietMs) {
                signals.receive()
            } ?: break
            if (next is Signal.Disconnected) return@withTimeoutOrNull preflightFailure(
                scope,
                ProtocolFailure.Reason.DISCONNECTED,
                next.reason,
            )
            // Notify frames restart the quiet window; only a quiet window clears the preflight.
        }
        PreflightResult.Ready
    } ?: preflightFailure(scope, ProtocolFailure.Reason.TIMEOUT, "control notify did not become quiet")
    // Writes the STE command, then classifies only the first signal that arrives; it succeeds only
    // on the exact idle reply within STE_TIMEOUT_MS.
    private suspend fun verifyDeviceIdle(
        scope: Mr20CatalogScope,
        manager: BleDeviceManager,
        client: BleClient,
        signals: Channel<Signal>,
    ): PreflightResult {
        if (!scopeIsCurrent(scope, manager, client)) return preflightFailure(
            scope,
            ProtocolFailure.Reason.STALE_IDENTITY,
            "scope changed before STE write",
        )
        val command = COMMAND_STE.toByteArray(Charsets.UTF_8)
        // A null from the test seam means no override is set, and only then does the real client
        // write run.
        val wrote = DeviceFilePageTestSeam.writeCatalogIfOverridden(appContext, command)
            ?: client.write(COMMAND_STE.toByteArray(Charsets.UTF_8))
        if (!wrote) return preflightFailure(scope, ProtocolFailure.Reason.DISCONNECTED, "STE write rejected")
        return withTimeoutOrNull(STE_TIMEOUT_MS) {
            // The scope is checked once before the receive; a change that happens while receive is
            // suspended is not seen until the read ends.
            if (!scopeIsCurrent(scope, manager, client)) return@withTimeoutOrNull preflightFailure(
                scope,
                ProtocolFailure.Reason.STALE_IDENTITY,
                "scope changed while awaiting STE",
            )
            when (val signal = signals.receive()) {
                is Signal.Disconnected -> preflightFailure(
                    scope,
                    ProtocolFailure.Reason.DISCONNECTED,
                    signal.reason,
                )
                is Signal.Notify -> when (classifyMr20IdleEvidence(signal.bytes)) {
                    Mr20IdleEvidence.IDLE -> PreflightResult.Ready
                    Mr20IdleEvidence.NOT_IDLE -> preflightFailure(
                        scope,
                        ProtocolFailure.Reason.NOT_READY,
                        "device did not report exact STE=0",
                    )
                    Mr20IdleEvidence.INVALID -> preflightFailure(
                        scope,
                        ProtocolFailure.Reason.UNEXPECTED_EVENT,
                        "unexpected control while awaiting STE",
                    )
                }
            }
        } ?: preflightFailure(scope, ProtocolFailure.Reason.TIMEOUT, "STE=0 not observed")
    }

    // Tags the failure with the identity of this scope's catalogRequestId.
    private fun preflightFailure(
        scope: Mr20CatalogScope,
        reason: ProtocolFailure.Reason,
        detail: String,
    ): PreflightResult.Failed = PreflightResult.Failed(ProtocolFailure(
        scope.request(scope.catalogRequestId),
        reason,
        detail,
    ))

    private sealed interface PreflightResult {
        data object Ready : PreflightResult
        data class Failed(val failure: ProtocolFailure) : PreflightResult
    }

    // Loops until the state machine reaches Completed or Failed; a bare Await here has no request
    // in flight, so it is turned into an UNEXPECTED_EVENT failure.
    private suspend fun drive(
        scope: Mr20CatalogScope,
        manager: BleDeviceManager,
        client: BleClient,
        signals: Channel<Signal>,
        machine: Mr20CatalogStateMachine,
    ): Mr20CatalogResult {
        var action = machine.start()
        while (true) {
            when (action) {
                is Mr20CatalogAction.Send -> action = collectRequest(scope, manager, client, signals, machine, action)
                Mr20CatalogAction.Await -> action = machine.invalidate(ProtocolFailure.Reason.UNEXPECTED_EVENT, "state machine awaited without request")
                is Mr20CatalogAction.Completed -> return Mr20CatalogResult.Success(action.snapshot)
                is Mr20CatalogAction.Failed -> return Mr20CatalogResult.Failure(action.failure)
            }
        }
    }

    // Handles one Send: checks scope, restricts the command to the directory or file listing
    // forms, writes it, then feeds replies through a fresh Mr20FileProtocolAdapter until the
    // machine yields a non-Await action or REQUEST_TIMEOUT_MS (8 s) elapses.
    private suspend fun collectRequest(
        scope: Mr20CatalogScope,
        manager: BleDeviceManager,
        client: BleClient,
        signals: Channel<Signal>,
        machine: Mr20CatalogStateMachine,
        send: Mr20CatalogAction.Send,
    ): Mr20CatalogAction {
        if (!scopeIsCurrent(scope, manager, client)) {
            return machine.invalidate(ProtocolFailure.Reason.STALE_IDENTITY, "scope changed before write")
        }
        val command = send.command.toString(Charsets.UTF_8)
        // Commands starting with anything other than these two listing forms are refused before
        // they reach the device.
        if (command != "YJJ_BLE&LIST_DIRS" && !command.startsWith("YJJ_BLE&LIST&")) {
            return machine.invalidate(ProtocolFailure.Reason.UNEXPECTED_EVENT, "command is outside P3-A allowlist")
        }
        // Logs the request id, a redacted MAC and whether the request lists directories or files.
        Log.i(
            TAG,
            "发送只读目录请求: request=${send.identity.requestId} " +
                "device=${LogRedact.mac(scope.device.mac)} " +
                "kind=${if (command == "YJJ_BLE&LIST_DIRS") "directories" else "files"}",
        )
        val wrote = DeviceFilePageTestSeam.writeCatalogIfOverridden(appContext, send.command)
            ?: client.write(send.command)
        if (!wrote) {
            return machine.invalidate(ProtocolFailure.Reason.DISCONNECTED, "catalog command write rejected")
        }
        // A new adapter per request, so partial frames left by one request never carry into the
        // next.
        val adapter = Mr20FileProtocolAdapter(send.identity)
        val result = withTimeoutOrNull(REQUEST_TIMEOUT_MS) {
            // Feed notify frames to the state machine until it yields something other than Await.
            var next: Mr20CatalogAction = Mr20CatalogAction.Await
            while (next == Mr20CatalogAction.Await) {
                if (!scopeIsCurrent(scope, manager, client)) {
                    return@withTimeoutOrNull machine.invalidate(
                        ProtocolFailure.Reason.STALE_IDENTITY,
                        "scope changed while awaiting catalog",
                    )
                }
                // A 500 ms gap with no signal flushes the adapter's buffered events. A Failed
                // result from them wins; any other result is replaced by machine.onQuiet().
                next = when (val signal = withTimeoutOrNull(NOTIFY_IDLE_MS) { signals.receive() }) {
                    null -> applyEvents(machine, adapter.flushIdle()).takeIf { it is Mr20CatalogAction.Failed } ?: machine.onQuiet()
                    is Signal.Disconnected -> machine.invalidate(ProtocolFailure.Reason.DISCONNECTED, signal.reason)
                    is Signal.Notify -> applyEvents(
                        machine,
                        adapter.feed(signal.bytes),
                    )
                }
            }
            next
        }
        // A null here means the 8 s request budget ran out while still awaiting.
        return result ?: machine.invalidate(ProtocolFailure.Reason.TIMEOUT, "catalog request timed out")
    }

    // Applies events in order and returns the last action, stopping at the first Failed; an empty
    // list returns Await.
    internal fun applyEvents(machine: Mr20CatalogStateMachine, events: List<Mr20CatalogEvent>): Mr20CatalogAction {
        var action: Mr20CatalogAction = Mr20CatalogAction.Await
        for (event in events) {
            action = machine.accept(event)
            if (action is Mr20CatalogAction.Failed) break
        }
        return action
    }

    // Besides account, device and session, this requires the manager to still hold the very same
    // client instance (===), so a replaced client counts as stale.
    internal fun scopeIsCurrent(
        scope: Mr20CatalogScope,
        manager: BleDeviceManager,
        client: BleClient,
    ): Boolean {
        val epoch = AccountEpochGates.get(appContext).snapshot()
        val current = manager.getCurrentDevice() ?: return false
        val device = current.device
        return epoch.state == AccountEpochGate.State.OPEN &&
            epoch.generation == scope.accountEpoch &&
            current.deviceType == DeviceType.MR20 &&
            device?.address.equals(scope.device.mac, ignoreCase = true) &&
            manager.bleClient === client &&
            manager.isControlLinkReady() &&
            client.currentSessionEpoch() == scope.sessionEpoch
    }

    // Used where the failure is not tied to this call's scope; it carries a fixed identity instead
    // of one built from a scope.
    private fun failureWithoutScope(
        reason: ProtocolFailure.Reason,
        detail: String,
    ): Mr20CatalogResult.Failure = Mr20CatalogResult.Failure(
        ProtocolFailure(
            Mr20CatalogRequestIdentity(0, DeviceType.MR20, "unavailable", 0, 0),
            reason,
            detail,
        ),
    )

    // Holds the normalized MAC, so a settled session matches regardless of MAC letter case.
    private data class SettledSession(
        val accountEpoch: Long,
        val deviceMac: String,
        val sessionEpoch: Long,
    )

    // Listener callbacks are turned into these values so the coroutine code reads them in order
    // from one channel.
    sealed interface Signal {
        data class Notify(val bytes: ByteArray) : Signal
        data class Disconnected(val reason: String) : Signal
    }

    companion object {
        private const val TAG = "Mr20Catalog"
        private const val PREFLIGHT_TIMEOUT_MS = 5_000L
        private const val PREFLIGHT_QUIET_MS = 1_500L
        private const val RECONCILE_QUIET_MS = 100L
        private const val REQUEST_TIMEOUT_MS = 8_000L
        private const val STE_TIMEOUT_MS = 5_000L
        private const val NOTIFY_IDLE_MS = 500L
        private const val REQUEST_ID_STRIDE = 1_024L
        private const val COMMAND_STE = "YJJ_BLE&STE"
        /**
         * Lives in the companion object, so every instance draws request-id blocks from this one
         * counter.
         */
        private val REQUEST_IDS = AtomicLong(1L)
        /**
         * Both onError and onDisconnected become Disconnected signals; write completions, audio
         * and connection callbacks are ignored by catalog reads.
         */
        fun catalogTap(signals: Channel<Signal>): BleClient.Listener =
            object : BleClient.Listener {
                override fun onCommandNotify(bytes: ByteArray) {
                    signals.trySend(Signal.Notify(bytes))
                }

                override fun onDisconnectedWithReason(reason: String) {
                    signals.trySend(Signal.Disconnected(reason))
                }

                override fun onDisconnected() = onDisconnectedWithReason("disconnected")
                override fun onError(error: String) = onDisconnectedWithReason(error)
                override fun onConnected(gatt: BluetoothGatt) = Unit
                override fun onServicesReady() = Unit
                override fun onAudioNotify(payload: ByteArray) = Unit
                override fun onWriteComplete(success: Boolean) = Unit
            }
    }
}

/**
 * Only the exact text "YJJ_DEV&STE&0" counts as idle; another value after the same prefix, such as
 * "YJJ_DEV&STE&1", is NOT_IDLE, and any other frame is INVALID.
 */
fun classifyMr20IdleEvidence(payload: ByteArray): Mr20IdleEvidence {
    val text = payload.toString(Charsets.UTF_8)
    if (text == "YJJ_DEV&STE&0") {
        return Mr20IdleEvidence.IDLE
    }
    if (text.startsWith("YJJ_DEV&STE&")) {
        return Mr20IdleEvidence.NOT_IDLE
    }
    return Mr20IdleEvidence.INVALID
}

// Only a session with neither an expected scope nor a settled state waits the longer bootstrap period.
fun mr20CatalogPreflightQuietMs(
    hasExpectedScope: Boolean,
    sessionAlreadySettled: Boolean,
    bootstrapQuietMs: Long = 1500L,
    reentryQuietMs: Long = 100L,
): Long {
    // Example: hasExpectedScope false and sessionAlreadySettled true returns reentryQuietMs.
    if (!hasExpectedScope && !sessionAlreadySettled) {
        return bootstrapQuietMs
    }
    return reentryQuietMs
}
