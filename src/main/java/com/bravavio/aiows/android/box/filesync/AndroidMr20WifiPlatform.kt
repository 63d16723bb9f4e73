/*
 * Adapts the MR20 Wi-Fi import runner's platform interface to Android. The clock, logging and
 * string resources come from the framework. Device state, recovery gates and reconnection go to
 * the BleDeviceManager singleton, RecordingManager and FileSyncCoordinator. BLE clients are
 * wrapped in the private Control class, so the runner only handles Mr20WifiControl. Methods that
 * need the client back cast the control's token to BleClient. Ownership checks combine an account
 * epoch gate snapshot with the manager's active device and automatic-import binding id.
 */
package com.bravavio.aiows.android.box.filesync

import android.os.SystemClock
import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceRuntimeStatus
import com.bravavio.aiows.android.box.device.DeviceSwitchState
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.PermissionManager
import com.bravavio.aiows.android.box.filesync.lab.TransferTrace
import com.bravavio.aiows.android.box.recording.RecordingManager
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import android.content.Context

/** Android edge for the MR20 Wi-Fi runner. */
internal class AndroidMr20WifiPlatform(context: Context) : Mr20WifiPlatform {

    /**
     * The application context is used for every singleton lookup and resource read below.
     */
    private val app = context.applicationContext
    private val permissions = PermissionManager(app)

    /**
     * Resolved through getInstance on every access, so each call sees whatever instance the
     * manager registry returns at that moment.
     */
    private val manager: BleDeviceManager
        get() = BleDeviceManager.getInstance(app)

    /**
     * elapsedRealtime is monotonic and keeps counting through deep sleep, so durations measured
     * with it are unaffected by wall-clock changes.
     */
    override fun nowMs(): Long = SystemClock.elapsedRealtime()

    /**
     * Returns null when the manager has no BLE client; otherwise wraps the client in a new Control
     * on each call.
     */
    override fun control(): Mr20WifiControl? =
        manager.getBleClient()?.let(AndroidMr20WifiPlatform::Control)

    override fun controlReady(): Boolean = manager.isControlLinkReady

    override fun permissionsReady(): Boolean = permissions.isReadyForBle()

    /**
     * Recovery is refused while OTA or unbind is running, or while a recording is active, paused,
     * awaiting authority or awaiting a stop check; any one of these makes the result false.
     */
    override fun controlRecoveryAllowed(): Boolean {
        val recording = RecordingManager.getInstance(app)
        return !manager.isOtaInProgress &&
            !manager.isDeviceUnbindInProgress &&
            !recording.isRecording.value &&
            !recording.isPaused.value &&
            !recording.recordingAuthorityPending.value &&
            !recording.stopRecordingCheckPending.value
    }

    override fun runtimeStatus(): DeviceRuntimeStatus = manager.deviceRuntimeStatus.value

    override fun busy(active: Boolean) {
        manager.isFileSyncInProgress = active
    }

    override fun released() {
        manager.onControlChannelReleased()
    }

    override fun wakeDeletion() {
        FileSyncCoordinator.getInstance(app).deletionCoordinator.wakeUp()
    }

    override suspend fun holdQueue(identity: ImportTaskIdentity): Boolean =
        FileSyncCoordinator.getInstance(app).holdConnectionImportQueue(identity)

    override suspend fun fileBoundary(identity: ImportTaskIdentity): Boolean =
        FileSyncCoordinator.getInstance(app).deletionCoordinator.fileBoundary(identity)

    override suspend fun pauseForDeletion(identity: ImportTaskIdentity) {
        FileSyncCoordinator.getInstance(app).pauseImportForDeletion(identity)
    }

    /**
     * An owner is produced only when the active device is an MR20 whose normalized MAC matches the
     * identity's MAC ignoring case, and the manager returns a binding id for that device and the
     * identity's epoch; otherwise the result is null.
     */
    override fun continuityOwner(identity: ImportTaskIdentity): Mr20WifiControlOwner? {
        val active = manager.activeDeviceRef.value?.takeIf {
            it.type == DeviceType.MR20 &&
                it.normalizedMac.equals(identity.deviceMac, ignoreCase = true)
        }
        val generation = active
            ?.let { manager.automaticImportBindingId(it, identity.accountEpoch) }
            ?: return null
        return Mr20WifiControlOwner(
            accountEpoch = identity.accountEpoch,
            deviceMac = active.normalizedMac,
            bindingId = generation.toInt(),
        )
    }

    override fun ownerCurrent(
        identity: ImportTaskIdentity,
        owner: Mr20WifiControlOwner?,
        stable: Boolean,
    ): Boolean {
        val epoch = AccountEpochGates.get(app).snapshot()
        val current = manager.getCurrentDevice()
        // Without an owner, the check passes only for a non-stable request, with the account gate
        // OPEN at the identity's epoch and the connected device an MR20 whose address matches the
        // identity's MAC ignoring case.
        if (owner == null) {
            return !stable &&
                epoch.state == AccountEpochGate.State.OPEN &&
                epoch.generation == identity.accountEpoch &&
                current?.deviceType == DeviceType.MR20 &&
                current.device?.address.equals(identity.deviceMac, ignoreCase = true)
        }
        // A connected non-MR20 device fails at once, while a null current device continues with a
        // null transport.
        if (current != null && current.deviceType != DeviceType.MR20) return false
        val expectedRef = DeviceRef(owner.deviceMac, DeviceType.MR20)
        // Recomputed from the owner's own MAC and epoch and passed to matches as the current
        // binding id, alongside the live active device.
        val expectedGeneration = manager.automaticImportBindingId(expectedRef, owner.accountEpoch)
        val currentRef = current?.device?.address?.let {
            DeviceRef(it, current.deviceType)
        }
        return owner.matches(
            accountOpen = epoch.state == AccountEpochGate.State.OPEN,
            currentEpoch = epoch.generation,
            active = manager.activeDeviceRef.value,
            currentBindingId = expectedGeneration?.toInt(),
            transport = currentRef,
            exclusiveOperation = manager.isDeviceUnbindInProgress ||
                manager.isOtaInProgress ||
                manager.switchState.value != DeviceSwitchState.Idle,
        )
    }

    /**
     * The cast holds only for controls created by this class, whose token is the wrapped
     * BleClient.
     */
    override suspend fun invalidate(
        mac: String,
        control: Mr20WifiControl,
        epoch: Long,
    ): Boolean = manager.invalidateMr20FileTransferSession(
        mac = mac,
        client = control.token as BleClient,
        channelEpoch = epoch,
    )

    /**
     * The admission predicate is forwarded to the manager unchanged, and a non-null reconnected
     * client is wrapped in a new Control.
     */
    override suspend fun reconnect(
        mac: String,
        control: Mr20WifiControl,
        epoch: Long,
        timeoutMs: Long,
        admission: () -> Boolean,
    ): Mr20WifiControl? = manager.reconnectMr20FileTransferSession(
        mac = mac,
        previous = control.token as BleClient,
        staleChannelEpoch = epoch,
        waitMs = timeoutMs,
        admitted = admission,
    )?.let(AndroidMr20WifiPlatform::Control)

    override suspend fun refreshVersions(
        identity: Mr20TransferIdentity,
        control: Mr20WifiControl,
        admitted: () -> Boolean,
    ): Boolean {
        // Without a current control session there is nothing to verify against, so the refresh
        // reports false before any version query is sent.
        val expected = manager.currentDeviceControlSession() ?: return false
        return warmMr20WifiRecoveryVersions(
            admitted = admitted,
            request = {
                manager.queryMr20VersionsForVerifiedTransferExit(
                    expected,
                    control.token as BleClient,
                    admitted,
                )
            },
            awaitPublication = {
                withTimeoutOrNull(2_000) {
                    // Waits up to 2,000 ms for a runtime status that has current version facts for
                    // this identity; a timeout yields null, which becomes false.
                    manager.deviceRuntimeStatus.first { status ->
                        Mr20WifiRecoveryPolicy.hasCurrentVersionFacts(status, identity)
                    }
                } != null
            },
        )
    }

    override fun connectionLostMessage(): String = app.getString(R.string.async_connection_lost)

    override fun log(warning: Boolean, message: String) {
        // Warnings go to logcat at warn level and everything else at info, both under TAG.
        if (warning) Log.w(TAG, message) else Log.i(TAG, message)
        // The same message and warning flag are also recorded in the transfer trace under the
        // "wifi" label.
        TransferTrace.recorder.note("wifi", warning, message)
    }

    /**
     * A pass-through adapter whose token exposes the wrapped client, so the platform methods above
     * can unwrap it.
     */
    private class Control(private val ble: BleClient) : Mr20WifiControl {
        override val token: Any get() = ble
        override fun currentSessionEpoch(): Long = ble.currentSessionEpoch()
        override suspend fun awaitAudioNotifyReady(timeoutMs: Long): Boolean =
            ble.awaitAudioNotifyReady(timeoutMs)
        override fun setFileTransferTap(listener: BleClient.Listener?) = ble.setFileTransferTap(listener)
        override fun clearFileTransferTapIfOwned(listener: BleClient.Listener) =
            ble.clearFileTransferTapIfOwned(listener)
        /**
         * A null settled callback selects the plain write overload; otherwise the overload that
         * takes the callback is used.
         */
        override fun write(bytes: ByteArray, settled: (() -> Unit)?): Boolean =
            if (settled == null) ble.write(bytes) else ble.write(bytes, settled)
        override fun writeGuardedOnce(
            bytes: ByteArray,
            guard: () -> Boolean,
            rejected: () -> Unit,
            submitted: () -> Unit,
        ): Boolean = ble.writeGuarded(
            bytes,
            guard,
            rejected,
            submitted,
        )
        /**
         * The once and retryable variants map to writeGuarded and writeGuardedRetryable
         * respectively, with the same guard, rejected and submitted callbacks.
         */
        override fun writeGuardedRetryable(
            bytes: ByteArray,
            guard: () -> Boolean,
            rejected: () -> Unit,
            submitted: () -> Unit,
        ): Boolean = ble.writeGuardedRetryable(
            bytes,
            guard,
            rejected,
            submitted,
        )
    }

    private companion object {
        const val TAG = "Mr20WifiImport"
    }
}
