/*
 * Coordinates a lease that puts an MR20 device into a temporary recording mode for file import,
 * and ties each use to the current device control session and an open account epoch. Every entry
 * point first derives a BondImportModeScope from the account gate and the current session, and
 * does nothing without one. prepare stores the scope for each request and lets the lease drive the
 * device through a Port built here. startSettled removes that stored scope, settles it and then
 * recovers. Failures show at most one toast per session.
 */
package com.bravavio.aiows.android.box.filesync

import android.app.Activity
import android.content.Context
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.BondImportModeLease
import com.bravavio.aiows.android.box.device.BondImportModeScope
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.Mr20DeviceRecordingMode
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.ToastHelper
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Binds MR20 temporary import mode to current control-owned business admission. */
class BondImportModeRuntime(
    internal val context: Context,
    internal val free: () -> Boolean,
    internal val activity: () -> Activity?,
    private val requestCurrent: (DeviceFileImportRequest) -> Boolean,
) {
    /**
     * This is a getter, so each access looks up the manager instance again rather than holding
     * one.
     */
    internal val manager get() = BleDeviceManager.getInstance(context)
    private val lease = BondImportModeLease(AndroidBondImportModeStore(context))
    /**
     * The session that a failure toast was last shown for. A successful lease recovery clears it
     * so that a later failure can notify again.
     */
    private var failureConnection: DeviceSession? = null
    /**
     * Holds the scopes captured by prepare, keyed by request identity. startSettled uses the scope
     * that was in force at admission, even if the account or session has changed since.
     */
    private val pendingAdmissions = mutableMapOf<ImportTaskIdentity, BondImportModeScope>()

    /**
     * Returns null unless the gate is OPEN, its generation equals the session's accountEpoch, the
     * device is an MR20 and the owner fingerprint is not blank. For example, a session with
     * accountEpoch 4 while the gate is at generation 5 yields null.
     */
    internal fun scope(session: DeviceSession): BondImportModeScope? {
        val snapshot = AccountEpochGates.get(context).snapshot()
        return if (snapshot.state == AccountEpochGate.State.OPEN && snapshot.generation == session.accountEpoch &&
            session.ref.type == DeviceType.MR20)
            snapshot.ownerFingerprint?.takeIf(String::isNotBlank)?.let {
                BondImportModeScope(it, snapshot.generation, session.ref.normalizedMac)
            }
        else null
    }

    /**
     * True only when the task matches the current scope's MR20, epoch and mac (ignoring case), and
     * the lease reports manual mode for this transport connection.
     */
    fun hasTemporaryManualMode(task: ImportTask, epoch: Long): Boolean {
        val session = manager.currentDeviceControlSession() ?: return false
        val scope = scope(session) ?: return false
        return task.deviceType == DeviceType.MR20 && epoch == scope.epoch &&
            task.deviceMac.equals(scope.mac, ignoreCase = true) &&
            lease.hasTemporaryManualMode(scope, session.transportEpoch.toString())
    }

    suspend fun prepare(request: DeviceFileImportRequest): Boolean = withContext(Dispatchers.Main.immediate) {
        val session = manager.currentDeviceControlSession() ?: return@withContext false
        val scope = scope(session) ?: return@withContext false
        // Rejects a request made under another account epoch, another transport connection or
        // another device.
        if (request.identity.accountEpoch != scope.epoch || request.catalogSessionEpoch != session.transportEpoch ||
            !request.identity.deviceMac.equals(scope.mac, ignoreCase = true)) return@withContext false
        // The scope is stored before lease.prepare runs, so the entry still exists for
        // startSettled even if prepare throws.
        pendingAdmissions[request.identity] = scope
        try {
            // The port's current() also requires requestCurrent, so the lease treats the port as
            // stale once this request stops being current.
            val port = port(session, scope) { requestCurrent(request) }
            lease.prepare(
                scope,
                request.startOrigin == SyncStartOrigin.MANUAL,
                port,
            )
        } catch (e: Exception) { notice(session); false }
    }

    suspend fun startSettled(request: DeviceFileImportRequest) {
        // NonCancellable lets settlement and recovery finish even if the caller was cancelled.
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            // A missing entry skips settlement, but recover still runs.
            pendingAdmissions.remove(request.identity)?.let { lease.startSettled(it) }
            recover()
        }
    }

    suspend fun recover() {
        withContext(Dispatchers.Main.immediate) {
            val session = manager.currentDeviceControlSession() ?: return@withContext
            val scope = scope(session) ?: return@withContext
            try {
                val port = port(session, scope)
                // A true result from lease.recover resets the one-toast-per-session guard.
                if (lease.recover(scope, port)) failureConnection = null
            } catch (e: Exception) { notice(session) }
            finally { if (manager.currentDeviceControlSession() != session && manager.isControlLinkReady()) manager.onControlChannelReleased() }
        }
    }

    suspend fun clearDevice(device: DeviceRef, expectedEpoch: Long) {
        withContext(Dispatchers.Main.immediate) {
            val snapshot = AccountEpochGates.get(context).snapshot()
            // Builds the scope from the given device and expected epoch instead of the current
            // session. It does nothing if the gate is not OPEN or has moved to another generation.
            if (device.type == DeviceType.MR20 && snapshot.state == AccountEpochGate.State.OPEN && snapshot.generation == expectedEpoch)
                snapshot.ownerFingerprint?.let { lease.userChanged(BondImportModeScope(it, expectedEpoch, device.normalizedMac)) }
        }
    }

    /**
     * Acts only on the current session's scope. With no session or no scope, nothing is called.
     */
    fun userChanged() { manager.currentDeviceControlSession()?.let(::scope)?.also(lease::userChanged) }

    private fun notice(session: DeviceSession) {
        // Returns early for a stale or scopeless session, for a session that has already been
        // noticed, or when the app is in the background.
        if (manager.currentDeviceControlSession() != session || scope(session) == null ||
            failureConnection == session || !manager.isAppInForeground()) return
        // The session is marked before the activity check, so a failure with no usable activity
        // still counts as noticed.
        failureConnection = session
        activity()?.takeUnless { it.isFinishing || it.isDestroyed }?.let {
            ToastHelper.showMessage(context, R.string.bond_import_mode_restore_pending)
        }
    }

    private fun port(
        session: DeviceSession,
        owner: BondImportModeScope,
        admission: (() -> Boolean)? = null,
    ): BondImportModeLease.Port = object : BondImportModeLease.Port {
        // The transport epoch as text identifies the connection; for example, epoch 12 becomes
        // "12".
        override val connection = session.transportEpoch.toString()
        // With no admission, as in recover, only the session, link and scope checks apply.
        override fun current(): Boolean =
            (admission?.invoke() ?: true) && manager.currentDeviceControlSession() == session &&
            manager.isControlLinkReady() && scope(session) == owner
        override fun free(): Boolean {
            val recording = RecordingManager.getInstance(context)
            // Also requires the runtime's free callback and no recording that is active, paused or
            // awaiting its stop check.
            return current() && this@BondImportModeRuntime.free() &&
                !recording.isRecording.value && !recording.isPaused.value && !recording.stopRecordingCheckPending.value
        }
        // A reply with no recordingMode throws IllegalStateException("mode_unconfirmed"), which
        // prepare or recover catches.
        override suspend fun read(): Mr20DeviceRecordingMode =
            manager.configureMr20ImportRecordingMode(null, ::current).recordingMode
                ?: error("mode_unconfirmed")

        override suspend fun set(
            mode: Mr20DeviceRecordingMode,
            admission: () -> Boolean,
        ): Mr20DeviceRecordingMode =
            manager.configureMr20ImportRecordingMode(mode) { current() && admission() }.recordingMode
                ?: error("mode_unconfirmed")

        // Waits up to 60 s for an answer. A timeout yields null, and == true turns that into
        // false.
        override suspend fun consent(): Boolean = withTimeoutOrNull(60_000) { suspendCancellableCoroutine { continuation ->
            val host = activity()?.takeUnless { it.isFinishing || it.isDestroyed || !manager.isAppInForeground() }
            // With no live foreground activity or a stale session, the answer is false at once and
            // no dialog is shown.
            if (host == null || !current()) { continuation.resume(false); return@suspendCancellableCoroutine }
            // Each callback checks isActive, so only the first answer resumes the continuation,
            // because a second resume would throw.
            val dialog = FigDialog.Builder(host)
                .setTitle(R.string.bond_import_mode_consent_title)
                .setMessage(R.string.bond_import_mode_consent_body)
                .setPrimaryAction(R.string.bond_import_mode_consent_accept) { if (continuation.isActive) continuation.resume(true) }
                .setSecondaryAction(R.string.bond_import_mode_consent_cancel) { if (continuation.isActive) continuation.resume(false) }
                .setCancelable(true)
                .setOnCancelListener { if (continuation.isActive) continuation.resume(false) }
                .build()
            // Declared before the dismiss listener so that the listener can cancel the monitor.
            var monitor: Job? = null
            dialog.setOnDismissListener { monitor?.cancel(); if (continuation.isActive) continuation.resume(false) }
            // Closes the dialog once the session is no longer current or the app leaves the foreground.
            monitor = launch {
                // The monitor is launched in the timeout's scope, so the timeout also ends it. The
                // loop stops once the continuation has resumed.
                while (continuation.isActive) {
                    delay(200)
                    if (!current() || !manager.isAppInForeground()) { dialog.dismiss(); break }
                }
            }
            // Cancellation, including the timeout, may run off the main thread, so the dismiss is
            // posted to the host's UI thread.
            continuation.invokeOnCancellation { monitor?.cancel(); host.runOnUiThread { dialog.dismiss() } }
            // A final check just before showing. If the session or foreground state changed while
            // the dialog was being built, it is dismissed and the answer is false.
            if (continuation.isActive && current() && manager.isAppInForeground()) dialog.show()
            else { dialog.dismiss(); if (continuation.isActive) continuation.resume(false) }
        } } == true
    }
}
