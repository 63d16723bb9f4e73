/*
 * Keeps a per-account, per-MAC ledger of device bind and unbind operations in
 * DeviceBindingStateStore, and sends the server half of each operation one request at a time.
 * Callers stage intents and confirm device-side steps through the public methods. process() then
 * runs on the main looper, picks one pending server unbind or bind, or falls back to a GET
 * reconcile. Each asynchronous result is checked against the run generation, the account epoch
 * gate and the current ledger row before it is written. Runs share the running flag, the
 * generation counter, the submitting rows and the presence and cleanup sets. finish() releases the
 * run and either drains more work or schedules the recovery worker.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.box.DeviceManager
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.bean.DeviceItem
import com.bravavio.aiows.android.common.network.bean.DevicesListResponse
import com.bravavio.aiows.android.common.utils.LogRedact

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer

import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import retrofit2.HttpException

/**
 * 设备绑定 / 解绑的生命周期处理器。
 *
 * 服务端请求串行发起，结果用 operationId 去陈旧。
 */
class DeviceBindingProcessor private constructor(internal val context: Context) {

    /**
     * Ledger of DeviceBindingState rows keyed by user and MAC. Most changes go through
     * replaceIfUnchanged or removeIfUnchanged, which compare and set, so a row that changed after
     * it was read is left as it is and the caller sees false.
     */
    internal val store: DeviceBindingStateStore = DeviceBindingStateStore.fromContext(context)
    /**
     * Supplies the current session. Its userId drives currentUserId, and the fingerprint of its
     * idToken tells auth-blocked unbinds when a different token has arrived.
     */
    private val tokenManager: TokenManager = TokenManager(context)
    /**
     * Its loginGeneration is captured before each reconcile GET. Its pending resume pointer is
     * cleared for a deviceId once the server confirms the unbind of that device.
     */
    internal val resumePointerStore: ResumeDevicePointerStore = ResumeDevicePointerStore.fromContext(context)
    /**
     * True while one server request or GET run is outstanding. The compareAndSet in process keeps
     * runs to one at a time. Only retireRun or an account reset sets it back to false.
     */
    private val running = AtomicBoolean(false)
    /**
     * Bumped for every new run and on each account reset. Callbacks carry the value they started
     * with, and any mismatch makes acceptRunResult discard them. For example, a bind starts as run
     * 5 and an account switch bumps the counter to 6, so the late bind response for run 5 is
     * dropped.
     */
    private val generation = AtomicInteger(0)
    // 对同一阻塞状态只提示一次,状态变化或恢复后会被移除。
    private val notifiedBlocked: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    // 从硬件 cleanup 成功完成到服务端 DELETE 真正开始前保留。
    internal val deviceCleanupPending: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    /**
     * Normalized MACs reported through processAfterDevicePresence. Iterating a synchronizedSet is
     * not locked by the wrapper, so nextActionableServerWork holds the set's monitor while the
     * policy walks it.
     */
    private val devicePresentServerBindMacs: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    /**
     * Read only by migrateLegacyState, which imports the older single-device pairing and the
     * legacy pending-unbind MAC list.
     */
    private val legacyPrefs = context.getSharedPreferences("ble_device_prefs", Context.MODE_PRIVATE)
    /**
     * In-memory receipt of the latest HERA_CLIP bind whose server response had created == true. A
     * later such bind replaces it, and finishFreshCardGateway clears it.
     */
    private var freshCardGatewayBinding: FreshCardGatewayBinding? = null
    /**
     * Account epoch generation that the current or last run started in. process retires a run when
     * the gate's generation has moved on, and isRunActive rejects results while the two differ.
     */
    private var processingAccountEpoch: Long? = null
    /**
     * Row whose server unbind request is in flight. restartMissingScannedBinding reads it, and
     * retireRun and the account resets clear it.
     */
    var submittingAccountUnbind: DeviceBindingState? = null
        private set
    /**
     * Row whose server bind request is in flight. While it is set, key restores, restarts,
     * adoptions and provisioning checks hold back for the current user.
     */
    private var submittingBind: DeviceBindingState? = null

    /**
     * Returns null when nobody is signed in, so one account's rows are never read under another
     * account.
     */
    fun currentState(mac: String): DeviceBindingState? {
        val userId = currentUserId() ?: return null
        return store.get(userId, mac)
    }

    /**
     * Hands out the held receipt only if the MAC matches ignoring case, the epoch is the same, and
     * the live checks in admitsFreshCardGateway still pass.
     */
    internal fun freshCardGatewayBinding(mac: String, accountEpoch: Long): FreshCardGatewayBinding? {
        val receipt = freshCardGatewayBinding ?: return null
        return receipt.takeIf {
            it.mac.equals(mac, ignoreCase = true) &&
                it.accountEpoch == accountEpoch &&
                admitsFreshCardGateway(it)
        }
    }

    /**
     * Re-checks the receipt against live state. It must still be the held receipt, the gate must
     * be OPEN in the same generation, and the row must still be BOUND with desired BOUND and the
     * same deviceId, bind operation id and server environment. A later rebind, unbind or account
     * change makes this false.
     */
    internal fun admitsFreshCardGateway(receipt: FreshCardGatewayBinding): Boolean {
        val snapshot = AccountEpochGates.get(context).snapshot()
        val state = currentState(receipt.mac)
        return freshCardGatewayBinding == receipt &&
            snapshot.state == AccountEpochGate.State.OPEN &&
            snapshot.generation == receipt.accountEpoch &&
            state?.phase == DeviceBindingPhase.BOUND &&
            state.desiredState == DeviceBindingDesiredState.BOUND &&
            state.deviceId == receipt.deviceId &&
            state.bindOperationId == receipt.operationId &&
            state.serverEnvironment == SERVER_ENVIRONMENT
    }

    internal fun finishFreshCardGateway(receipt: FreshCardGatewayBinding) {
        // Clears only when the held receipt equals the one passed in, so a newer receipt stored
        // meanwhile survives.
        if (freshCardGatewayBinding == receipt) freshCardGatewayBinding = null
    }

    /**
     * 列出当前账号的全部设备状态行。
     */
    fun boundDevices(): List<BoundDevice> {
        // Returns an empty list when signed out. Every row is mapped whatever its phase, so
        // pending and BLOCKED rows are listed too, each carrying its phase.
        val userId = currentUserId() ?: return emptyList()
        return store.getAll(userId).map { state ->
            BoundDevice(
                userId,
                state.deviceId,
                DeviceRef(state.deviceMac, state.deviceType),
                state.deviceName,
                state.phase,
            )
        }
    }

    fun hasUnresolvedState(mac: String?): Boolean {
        // A blank MAC or a missing row counts as resolved. Any phase other than BOUND counts as
        // unresolved.
        if (mac.isNullOrBlank()) return false
        val phase = currentState(mac)?.phase ?: return false
        return phase != DeviceBindingPhase.BOUND
    }

    /**
     * 新扫描绑定前持久化绑定意图，并在此生成 bindOperationId。
     */
    fun prepareBindIntent(
        mac: String,
        name: String,
        deviceType: DeviceType = DeviceType.HERA_CLIP,
        freshlyIssuedKey: String? = null,
    ): DeviceStageResult {
        // Stages a bind. It checks the key and the import admission, lets the reducer pick the
        // next phase, saves the row, and reports READY, WAITING_FOR_PREVIOUS_OPERATION or a
        // failure without touching the ledger.
        val userId = currentUserId() ?: return DeviceStageResult.NOT_AUTHENTICATED
        // A freshly issued key must already be stored by KeyManager under this MAC and be well
        // formed. Otherwise the call fails before any ledger write.
        if (freshlyIssuedKey != null) {
            val km = KeyManager.getInstance(context)
            if (!km.isValidKeyFormat(freshlyIssuedKey) || km.getDeviceKey(mac) != freshlyIssuedKey) {
                return DeviceStageResult.PERSISTENCE_FAILED
            }
        }
        // Legacy pairing is imported first, so an imported row becomes the current row the reducer
        // sees.
        migrateLegacyState(userId)
        val current = store.get(userId, mac)
        // A device not already BOUND must be admitted by the auto-import store for the current
        // account epoch. An owner fingerprint that differs from this user also fails here.
        if (current?.phase != DeviceBindingPhase.BOUND &&
            !prepareNewDeviceImport(DeviceRef(mac, deviceType), userId)
        ) {
            return DeviceStageResult.PERSISTENCE_FAILED
        }
        // Device types without a registered profile have no binding strategy and cannot be staged.
        val strategy = DeviceProfileRegistry.profileFor(deviceType)?.bindingStrategy
            ?: return DeviceStageResult.PERSISTENCE_FAILED
        // Each call mints a fresh operation id. Only a fingerprint of the issued key goes into the
        // row, never the key itself.
        var next = DeviceBindingReducer.requestBind(
            current = current,
            userId = userId,
            mac = mac,
            name = name,
            operationId = java.util.UUID.randomUUID().toString(),
            now = System.currentTimeMillis(),
            deviceType = deviceType,
            bindingStrategy = strategy,
            issuedKeyFingerprint = freshlyIssuedKey?.let(DeviceBindingKeyAttempt::fingerprint),
        )
        // A new pending bind that has no server identity yet is pinned to this build's
        // SERVER_ENVIRONMENT and its own MAC. Later recovery and unbind checks compare against
        // these fields.
        if (next.phase in setOf(
                DeviceBindingPhase.BIND_PENDING_DEVICE,
                DeviceBindingPhase.BIND_PENDING_SERVER,
            ) &&
            next.serverEnvironment == null && next.deviceId == null
        ) {
            next = next.copy(serverEnvironment = SERVER_ENVIRONMENT, serverDeviceMac = next.deviceMac)
        }
        // When the old row still carries a pending account unbind and the reducer starts a new
        // bind, archiveUnbindAndReplace keeps that unbind rather than overwriting it.
        val saved = if (
            current?.accountUnbindPending == true &&
            next != current &&
            next.phase in setOf(
                DeviceBindingPhase.BIND_PENDING_DEVICE,
                DeviceBindingPhase.BIND_PENDING_SERVER,
            )
        ) {
            store.archiveUnbindAndReplace(current, next)
        } else {
            store.put(next)
        }
        if (!saved) return DeviceStageResult.PERSISTENCE_FAILED
        // Forgetting the notified key lets a later block of this device raise the blocked notice
        // again.
        notifiedBlocked.remove(stateKey(userId, mac))
        logTransition("bind_intent", current, next)
        // If the reducer queued the bind behind an unbind still pending, processing is kicked so
        // the unbind can proceed, and the caller is told to wait.
        if (next.phase in setOf(
                DeviceBindingPhase.UNBIND_PENDING_DEVICE,
                DeviceBindingPhase.UNBIND_PENDING_SERVER,
            )
        ) {
            process("bind_waits_for_unbind")
            return DeviceStageResult.WAITING_FOR_PREVIOUS_OPERATION
        }
        return DeviceStageResult.READY
    }

    fun restartUnsubmittedBind(expected: DeviceBindingState, key: String, freshlyIssued: Boolean): Boolean {
        // The row must be exactly the caller's snapshot under an open account for the same user.
        // Any change in between makes the restart refuse.
        if (!recoveryAccountIsOpen(expected.userId) || store.get(expected.userId, expected.deviceMac) != expected) return false
        if (!DeviceBindingRecoveryPolicy.canRestartUnsubmitted(expected)) return false
        if (expected.serverEnvironment != null && expected.serverEnvironment != SERVER_ENVIRONMENT) return false
        // A rejected-card retry is refused while a bind request is in flight or the device is
        // present, since either could still move the row.
        if (DeviceBindingRecoveryPolicy.canRetryRejectedCard(expected) &&
            (submittingBind != null || hasDevicePresence(expected))
        ) return false
        val km = KeyManager.getInstance(context)
        // The key passed in must be well formed and equal to the key stored for this MAC.
        if (!km.isValidKeyFormat(key) || km.getDeviceKey(expected.deviceMac) != key) return false
        if (!prepareNewDeviceImport(DeviceRef(expected.deviceMac, expected.deviceType), expected.userId)) {
            return false
        }
        // The policy returns null when the row cannot restart. Otherwise the new row gets a fresh
        // operation id and is pinned to this environment and MAC.
        val restarted = DeviceBindingRecoveryPolicy.restartUnsubmitted(
            state = expected,
            key = key,
            freshlyIssued = freshlyIssued,
            operationId = java.util.UUID.randomUUID().toString(),
            now = System.currentTimeMillis(),
        )?.copy(serverEnvironment = SERVER_ENVIRONMENT, serverDeviceMac = expected.deviceMac) ?: return false
        // Compare-and-set, so a row changed since the caller read it is not overwritten. The
        // blocked notice is reset only when the write lands.
        val committed = store.replaceIfUnchanged(expected, restarted)
        if (committed) notifiedBlocked.remove(stateKey(expected.userId, expected.deviceMac))
        return committed
    }

    fun setCardKeySubmissionPrepared(
        expected: DeviceBindingState,
        prepared: Boolean,
    ): DeviceBindingState? {
        // Toggles the flag only on HERA_CLIP rows in BIND_PENDING_DEVICE, and only when the stored
        // flag is the opposite of the one requested. For example, prepared = true needs a stored
        // false. Returns the new row, or null if any check or the compare-and-set fails.
        if (!recoveryAccountIsOpen(expected.userId) ||
            expected.phase != DeviceBindingPhase.BIND_PENDING_DEVICE ||
            expected.deviceType != DeviceType.HERA_CLIP ||
            expected.cardKeySubmissionPrepared != !prepared
        ) return null
        val next = expected.copy(cardKeySubmissionPrepared = prepared)
        return next.takeIf { store.replaceIfUnchanged(expected, it) }
    }

    /**
     * Checks the signed-in user, that the gate is OPEN and the owner fingerprint. It does not
     * check the epoch generation, so callers that need it compare it separately.
     */
    private fun recoveryAccountIsOpen(userId: String): Boolean {
        val snapshot = AccountEpochGates.get(context).snapshot()
        return currentUserId() == userId &&
            snapshot.state == AccountEpochGate.State.OPEN &&
            snapshot.ownerFingerprint == AccountEpochGates.fingerprintFor(userId)
    }

    /**
     * Is evaluated once before building the restarted row and again inside the epoch commit, so
     * the conditions still hold when the write happens.
     */
    fun canRestartServerFirstBind(expected: DeviceBindingState): Boolean =
        recoveryAccountIsOpen(expected.userId) &&
            store.get(expected.userId, expected.deviceMac) == expected &&
            DeviceBindingRecoveryPolicy.canRestartServerFirst(expected) &&
            (expected.serverEnvironment == null || expected.serverEnvironment == SERVER_ENVIRONMENT) &&
            (expected.serverDeviceMac == null || expected.serverDeviceMac.sameMac(expected.deviceMac)) &&
            submittingBind == null &&
            !hasDevicePresence(expected)

    fun restartServerFirstBind(
        expected: DeviceBindingState,
        key: String,
        freshlyIssued: Boolean,
        expectedEpoch: Long,
    ): Boolean {
        // Server-first restarts accept only a freshly issued key.
        if (!freshlyIssued || !canRestartServerFirstBind(expected)) {
            return false
        }
        val km = KeyManager.getInstance(context)
        if (!km.isValidKeyFormat(key)) {
            return false
        }
        val restarted = DeviceBindingRecoveryPolicy.restartServerFirst(
            expected,
            key,
            java.util.UUID.randomUUID().toString(),
            System.currentTimeMillis(),
        ) ?: return false
        val pinned = restarted.copy(serverEnvironment = SERVER_ENVIRONMENT, serverDeviceMac = expected.deviceMac)
        // The token ties the commit to the caller's epoch and this user's owner fingerprint.
        val token = AccountEpochToken(
            expectedEpoch,
            AccountEpochGates.fingerprintFor(expected.userId),
        )
        var committed = false
        // True only when the gate accepts the token and, inside the block, both the row
        // replacement and the confirmed key save succeed. If the key save fails, the stored key
        // for the MAC is cleared.
        val accepted = AccountEpochGates.get(context).commitIfCurrent(token) {
            if (canRestartServerFirstBind(expected) && store.replaceIfUnchanged(expected, pinned)) {
                committed = km.saveDeviceKeyConfirmed(expected.deviceMac, key)
                if (!committed) km.clearDeviceKey(expected.deviceMac)
            }
        }
        return accepted && committed
    }

    private fun prepareNewDeviceImport(device: DeviceRef, userId: String): Boolean {
        // The gate snapshot's generation becomes the import's expected epoch. A snapshot owned by
        // another user fails at once.
        val snapshot = AccountEpochGates.get(context).snapshot()
        if (snapshot.ownerFingerprint != AccountEpochGates.fingerprintFor(userId)) return false
        return DeviceAutoImportStore.prepareNewDevice(
            device = device,
            expectedEpoch = snapshot.generation,
        )
    }

    internal fun captureUnbindUiScope(mac: String, expectedEpoch: Long): AccountUnbindUiScope? {
        // Returns a scope only when the gate is OPEN in the expected epoch for this user and the
        // row has a positive deviceId. The MAC is normalized so later comparisons ignore format.
        val userId = currentUserId() ?: return null
        val snapshot = AccountEpochGates.get(context).snapshot()
        if (snapshot.state != AccountEpochGate.State.OPEN ||
            snapshot.generation != expectedEpoch ||
            snapshot.ownerFingerprint != AccountEpochGates.fingerprintFor(userId)
        ) return null
        val state = store.get(userId, mac) ?: return null
        val deviceId = state.deviceId?.takeIf { it > 0 } ?: return null
        return AccountUnbindUiScope(
            epoch = expectedEpoch,
            mac = DeviceBindingState.normalizeMac(state.deviceMac),
            deviceId = deviceId,
        )
    }

    /** 用成功的服务端 GET 快照记录绑定；未终态操作不被覆盖。 */
    fun recordServerBinding(device: DeviceItem): Boolean {
        // Writes a successful GET entry as BOUND, unless the type is unknown, local cleanup is
        // pending, the row rejects the snapshot, or the row has an operation still open.
        val userId = currentUserId() ?: return false
        if (DeviceType.fromApiValue(device.device_type) == DeviceType.UNKNOWN) {
            Log.w(
                TAG,
                "忽略未知服务端设备类型: type=${device.device_type} mac=${LogRedact.mac(device.device_mac)}"
            )
            return false
        }
        val current = store.get(userId, device.device_mac)
        val key = stateKey(userId, device.device_mac)
        // From the device's hardware cleanup until the DELETE is sent, GET snapshots are ignored,
        // so they cannot bring the row back as BOUND.
        if (key in deviceCleanupPending) return false
        // A pending account unbind for one server id while GET shows a different id means the MAC
        // was rebound. For example, an unbind is pending for id 7 and GET shows id 9, so
        // saveServerBinding archives the unbind and stores id 9.
        if (current?.accountUnbindPending == true &&
            current.deviceId != null && device.device_id != null &&
            current.deviceId != device.device_id
        ) {
            return saveServerBinding(userId, current, device)
        }
        // With the same id, a pending account unbind or a row that rejects this snapshot stays as
        // it is.
        if (current?.accountUnbindPending == true ||
            current?.rejectsServerSnapshot(device.device_id) == true
        ) {
            Log.w(TAG, "设备已权威拒绝本操作密钥，GET 不能将拒绝态提升为 BOUND")
            return false
        }
        if (current?.phase in setOf(
                DeviceBindingPhase.BIND_PENDING_DEVICE,
                DeviceBindingPhase.BIND_PENDING_SERVER,
                DeviceBindingPhase.UNBIND_PENDING_DEVICE,
                DeviceBindingPhase.UNBIND_PENDING_SERVER,
            )
        ) {
            Log.w(TAG, "拒绝用 GET 快照覆盖未终态操作: mac=${LogRedact.mac(device.device_mac)} phase=${current?.phase}")
            return false
        }
        return saveServerBinding(userId, current, device)
    }

    fun captureBindKeyAttempt(
        mac: String,
        key: String,
        allowExistingBinding: Boolean = false,
    ): DeviceBindingKeyAttempt? {
        // Stamps the attempt with the current epoch generation. rejectBindKeyOnDevice later
        // discards any attempt captured under an earlier account state.
        val expected = currentState(mac) ?: return null
        if (!recoveryAccountIsOpen(expected.userId)) return null
        if (expected.serverEnvironment != null &&
            expected.serverEnvironment != SERVER_ENVIRONMENT
        ) return null
        val epoch = AccountEpochGates.get(context).snapshot().generation
        return DeviceBindingKeyAttempt.capture(expected, key, allowExistingBinding)
            ?.copy(accountEpoch = epoch)
    }

    fun restorePendingBindKey(device: DeviceItem, expected: DeviceBindingState): Boolean {
        val km = KeyManager.getInstance(context)
        val conservativeType = DeviceType.fromApiValue(device.device_type)
        // A key held by the server may be restored only onto the exact row snapshot, while no bind
        // request is in flight and the device is not present.
        if (!recoveryAccountIsOpen(expected.userId) ||
            store.get(expected.userId, expected.deviceMac) != expected ||
            submittingBind != null ||
            hasDevicePresence(expected)
        ) return false
        if (expected.serverDeviceMac != null &&
            !expected.serverDeviceMac.sameMac(expected.deviceMac)
        ) return false
        if (expected.serverEnvironment != null &&
            expected.serverEnvironment != SERVER_ENVIRONMENT
        ) return false
        // An unknown server type or a malformed server key is never restored.
        if (conservativeType == DeviceType.UNKNOWN || !km.isValidKeyFormat(device.device_key)) return false
        if (!DeviceBindingRecoveryPolicy.canRestoreKey(
                state = expected,
                target = DeviceRef(device.device_mac, conservativeType),
                deviceId = device.device_id,
                keyFingerprint = DeviceBindingKeyAttempt.fingerprint(device.device_key),
            )
        ) return false
        // The restored row goes back to BIND_PENDING_DEVICE with the server id and environment, so
        // the device-side step can run with the server's key.
        val restored = expected.copy(
            serverEnvironment = SERVER_ENVIRONMENT,
            phase = DeviceBindingPhase.BIND_PENDING_DEVICE,
            deviceId = device.device_id,
            serverDeviceMac = device.device_mac,
        )
        // The ledger is written before the key. The result is true only if reading the key back
        // gives exactly the server key.
        if (!store.replaceIfUnchanged(expected, restored)) return false
        km.saveDeviceKey(device.device_mac, device.device_key)
        return km.getDeviceKey(device.device_mac) == device.device_key
    }

    internal fun adoptExistingProBinding(
        device: DeviceItem,
        expected: DeviceBindingState,
        expectedKey: String?,
        accountEpoch: Long,
        stillSelected: () -> Boolean,
    ): DeviceBindingState? {
        // Must run on the main looper. Any other thread gets null.
        if (Looper.myLooper() != Looper.getMainLooper()) return null
        val adopted = ProExistingBindingRecovery.adoptedState(
            expected = expected,
            device = device,
            environment = SERVER_ENVIRONMENT,
            now = System.currentTimeMillis(),
        ) ?: return null
        // Ownership is checked before the store call, before and after the key install inside it,
        // and once more afterwards. Reading the stored row and key back confirms the end state is
        // exactly the adopted row with the server key. Any failure returns null.
        val km = KeyManager.getInstance(context)
        if (!ownsAttempt(stillSelected, accountEpoch, expected) ||
            submittingBind != null ||
            hasDevicePresence(expected) ||
            !store.adoptExistingProBinding(
                    expected = expected,
                    next = adopted,
                    expectedKey = expectedKey,
                    currentKey = { km.getDeviceKey(expected.deviceMac) },
                    installConfirmedKey = {
                        ownsAttempt(stillSelected, accountEpoch, expected) &&
                            km.saveDeviceKeyConfirmed(expected.deviceMac, device.device_key) &&
                            ownsAttempt(stillSelected, accountEpoch, expected)
                    },
                ) || !ownsAttempt(stillSelected, accountEpoch, expected) ||
            store.peek(expected.userId, expected.deviceMac) != adopted ||
            km.getDeviceKey(expected.deviceMac) != device.device_key
        ) return null
        logTransition("explicit_existing_pro_recovery", expected, adopted)
        // The runtime is told about the adoption the same way as a server-confirmed bind.
        BleDeviceManager.peekInstance()?.onBindingServerConfirmed(expected.deviceMac)
        return adopted
    }

    /**
     * True only while the caller still selects this device, the same user is signed in with an
     * open gate, and the epoch generation has not moved.
     */
    private fun ownsAttempt(
        stillSelected: () -> Boolean,
        accountEpoch: Long,
        expected: DeviceBindingState,
    ): Boolean =
        stillSelected() && currentUserId() == expected.userId &&
            recoveryAccountIsOpen(expected.userId) &&
            AccountEpochGates.get(context).snapshot().generation == accountEpoch

    fun rejectBindKeyOnDevice(attempt: DeviceBindingKeyAttempt): DeviceBindingState? {
        // Drops attempts from another account epoch or another server environment.
        if (!recoveryAccountIsOpen(attempt.userId)) return null
        val snapshotEpoch = AccountEpochGates.get(context).snapshot().generation
        if (attempt.accountEpoch != snapshotEpoch ||
            (attempt.serverEnvironment != null &&
                attempt.serverEnvironment != SERVER_ENVIRONMENT)
        ) return null
        val rejectedKey = KeyManager.getInstance(context).getDeviceKey(attempt.deviceMac) ?: return null
        // The stored key must still match the attempt's fingerprint, so a key replaced since
        // capture is not marked rejected.
        if (DeviceBindingKeyAttempt.fingerprint(rejectedKey) != attempt.keyFingerprint) return null
        val updated = store.rejectDeviceKey(attempt, System.currentTimeMillis()) ?: return null
        logTransition("device_key_rejected", null, updated)
        // When the result needs a server unbind, the recovery worker is scheduled to carry it out.
        if (updated.phase == DeviceBindingPhase.UNBIND_PENDING_SERVER) {
            DeviceBindingRecoveryWorker.schedule(context)
        }
        return updated
    }

    /** 显式 GET 成功并确认缺失后，只清理服务端不再信任的 BOUND；非终态操作保持不变。 */
    fun recordServerBindingMissing(mac: String): Boolean {
        val userId = currentUserId() ?: return false
        // No row means nothing to clear, so the call succeeds. A row not in BOUND refuses and
        // returns false.
        val current = store.get(userId, mac) ?: return true
        if (current.phase != DeviceBindingPhase.BOUND) {
            Log.w(TAG, "拒绝用 GET 缺失快照清除非终态操作: mac=${LogRedact.mac(mac)} phase=${current.phase}")
            return false
        }
        val removed = store.remove(userId, mac)
        if (removed) {
            Log.i(TAG, "GET /v3/devices 确认绑定缺失,清除本地 BOUND 台账: mac=${LogRedact.mac(mac)}")
        }
        return removed
    }

    internal fun restartMissingScannedBinding(
        expected: DeviceBindingState,
        target: DeviceRef,
        account: AccountEpochToken,
        response: DevicesListResponse,
        expectedKey: String?,
        freshlyIssuedKey: String? = null,
    ): Boolean {
        // Main looper only, the same signed-in user, the token owner matching that user, and the
        // policy confirming from the GET response that the BOUND binding is missing.
        if (Looper.myLooper() != Looper.getMainLooper() ||
            currentUserId() != expected.userId ||
            account.ownerFingerprint != AccountEpochGates.fingerprintFor(expected.userId) ||
            !DeviceBindingRecoveryPolicy.confirmsMissingBound(
                expected = expected,
                target = target,
                environment = SERVER_ENVIRONMENT,
                response = response,
            )
        ) return false
        // Refuses while local cleanup is pending, while the device is present, or while another
        // device, differing in MAC or type, is active.
        val key = stateKey(expected.userId, expected.deviceMac)
        val active = BleDeviceManager.peekInstance()?.activeDeviceRef?.value
        if (key in deviceCleanupPending ||
            hasDevicePresence(expected) ||
            (active != null &&
                (active.normalizedMac != target.normalizedMac || active.type != target.type))
        ) {
            return false
        }
        // Refuses while this key's bind or unbind request is in flight.
        val bind = submittingBind
        if (bind != null && stateKey(bind.userId, bind.deviceMac) == key) return false
        val unbind = submittingAccountUnbind
        if (unbind != null && stateKey(unbind.userId, unbind.deviceMac) == key) return false
        val km = KeyManager.getInstance(context)
        // Exactly one key source must be present. Null and null fails. A fresh key together with a
        // snapshot key fails. A fresh key alone needs MR20 and gives SERVER_THEN_DEVICE. A
        // snapshot key alone gives DEVICE_THEN_SERVER, with verifiesExistingKeyBeforeRebind set
        // for MR20.
        val snapshotKey = expectedKey?.takeIf { it.isNotBlank() && km.isValidKeyFormat(it) }
        if (freshlyIssuedKey == null && snapshotKey == null) return false
        if (freshlyIssuedKey != null && (
                snapshotKey != null ||
                    !km.isValidKeyFormat(freshlyIssuedKey) ||
                    target.type != DeviceType.MR20
                )
        ) return false
        // current = null makes the reducer build a fresh bind row rather than deriving one from
        // the missing BOUND row.
        val restarted = DeviceBindingReducer.requestBind(
            current = null,
            userId = expected.userId,
            mac = target.normalizedMac,
            name = expected.deviceName,
            operationId = java.util.UUID.randomUUID().toString(),
            now = System.currentTimeMillis(),
            deviceType = target.type,
            bindingStrategy = if (freshlyIssuedKey != null) {
                DeviceBindingStrategy.SERVER_THEN_DEVICE
            } else {
                DeviceBindingStrategy.DEVICE_THEN_SERVER
            },
            issuedKeyFingerprint = freshlyIssuedKey?.let(DeviceBindingKeyAttempt::fingerprint),
        )
            .copy(
                serverEnvironment = SERVER_ENVIRONMENT,
                serverDeviceMac = target.normalizedMac,
                verifiesExistingKeyBeforeRebind = target.type == DeviceType.MR20 && freshlyIssuedKey == null,
            )
        var committed = false
        // Inside the epoch commit, the stored key must still equal expectedKey. A fresh key is
        // saved only after the row swap, and a failed save clears the key and reports false.
        val accepted = AccountEpochGates.get(context).commitIfCurrent(account) {
            if (km.getDeviceKey(target.normalizedMac) == expectedKey) {
                committed = store.replaceIfUnchanged(expected, restarted)
                if (committed && freshlyIssuedKey != null &&
                    !km.saveDeviceKeyConfirmed(target.normalizedMac, freshlyIssuedKey)
                ) {
                    km.clearDeviceKey(target.normalizedMac)
                    committed = false
                }
            }
        }
        if (accepted && committed) {
            logTransition("scan_missing_binding_replaced", expected, restarted)
            return true
        }
        return false
    }

    /**
     * Builds a BOUND row from a server entry. A non-positive server id is stored as null.
     */
    private fun saveServerBinding(
        userId: String,
        current: DeviceBindingState?,
        device: DeviceItem,
    ): Boolean {
        if (current?.rejectsServerSnapshot(device.device_id) == true) {
            return false
        }
        val deviceType = DeviceType.fromApiValue(device.device_type)
        val strategy = DeviceProfileRegistry.profileFor(deviceType)?.bindingStrategy
        if (deviceType == DeviceType.UNKNOWN || strategy == null) return false
        val mac = DeviceBindingState.normalizeMac(device.device_mac)
        val serverId = device.device_id?.takeIf { it > 0 }
        // Operation fields carry over only when deviceId, type and environment all match. For
        // example, the same id under a different environment drops bindOperationId and resets the
        // Wi-Fi attempt count to 0.
        val sameServerDevice = current?.deviceId == device.device_id &&
            current?.deviceType == deviceType &&
            current?.serverEnvironment == SERVER_ENVIRONMENT
        // deviceId、类型与服务端环境均未变时才沿用原有操作字段。
        val snapshot = DeviceBindingState(
            userId = userId,
            deviceMac = mac,
            deviceName = device.device_name,
            deviceType = deviceType,
            bindingStrategy = strategy,
            phase = DeviceBindingPhase.BOUND,
            desiredState = DeviceBindingDesiredState.BOUND,
            bindOperationId = current?.bindOperationId.takeIf { sameServerDevice },
            deviceId = serverId,
            updatedAt = System.currentTimeMillis(),
            issuedKeyFingerprint = current?.issuedKeyFingerprint.takeIf { sameServerDevice },
            serverEnvironment = SERVER_ENVIRONMENT,
            serverDeviceMac = device.device_mac,
            defaultVadPending = sameServerDevice && current?.defaultVadPending == true,
            wifiInitializationPending = sameServerDevice && current?.wifiInitializationPending == true,
            wifiInitializationStarted = sameServerDevice && current?.wifiInitializationStarted == true,
            wifiInitializationAttemptCount = if (sameServerDevice) current?.wifiInitializationAttemptCount ?: 0 else 0,
            wifiRepairConsumedTasks = (if (sameServerDevice) current?.wifiRepairConsumedTasks else null) ?: emptyList(),
        )
        // No row means a plain put. A pending account unbind for another id is archived. Otherwise
        // compare-and-set against the row read by the caller.
        val saved = when {
            current == null -> store.put(snapshot)
            current.accountUnbindPending && current.deviceId != snapshot.deviceId ->
                store.archiveUnbindAndReplace(current, snapshot)
            else -> store.replaceIfUnchanged(current, snapshot)
        }
        if (saved) logTransition("server_binding", current, snapshot)
        return saved
    }

    fun prepareBondHandover(mac: String, accountEpoch: Long): Boolean {
        // Needs an open gate for this user in the given epoch generation.
        val userId = currentUserId() ?: return false
        if (!recoveryAccountIsOpen(userId) ||
            AccountEpochGates.get(context).snapshot().generation != accountEpoch
        ) {
            return false
        }
        val current = store.get(userId, mac) ?: return false
        // Only an MR20 server-first bind still waiting on the server, with no server id, an issued
        // key fingerprint, this environment and no existing-key check qualifies.
        val eligible = current.deviceType == DeviceType.MR20 &&
            current.deviceId == null &&
            current.desiredState == DeviceBindingDesiredState.BOUND &&
            current.phase == DeviceBindingPhase.BIND_PENDING_SERVER &&
            current.bindingStrategy == DeviceBindingStrategy.SERVER_THEN_DEVICE &&
            !current.verifiesExistingKeyBeforeRebind &&
            current.serverEnvironment == SERVER_ENVIRONMENT &&
            !current.issuedKeyFingerprint.isNullOrBlank()
        if (!eligible) return false
        val active = submittingBind
        // Refuses while this very operation's bind request is in flight.
        if (active?.userId == userId && active.bindOperationId == current.bindOperationId) return false
        // Recorded presence is dropped before the compare-and-set, even if the swap then fails.
        clearDevicePresence(mac)
        // Moves the row to the device phase under DEVICE_THEN_SERVER with bondHandover set.
        return store.replaceIfUnchanged(
            current,
            current.copy(
                bindingStrategy = DeviceBindingStrategy.DEVICE_THEN_SERVER,
                phase = DeviceBindingPhase.BIND_PENDING_DEVICE,
                bondHandover = true,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    fun discardRejectedBondHandoverAfterEmptyInfo(
        state: DeviceBindingState,
        accountEpoch: Long,
    ) {
        // Only rows the policy allows, in this environment and under an open account, are
        // discarded.
        if (!DeviceBindingRecoveryPolicy.canProbeRejectedBondHandover(state) ||
            state.serverEnvironment != SERVER_ENVIRONMENT ||
            !recoveryAccountIsOpen(state.userId)
        ) return
        val token = AccountEpochToken(
            generation = accountEpoch,
            ownerFingerprint = AccountEpochGates.fingerprintFor(state.userId),
        )
        var committed = false
        // Removal happens only if the gate still accepts this epoch token and the row is
        // unchanged. The presence record and blocked notice are cleared only after that succeeds.
        AccountEpochGates.get(context).commitIfCurrent(token) {
            committed = store.removeIfUnchanged(state)
        }
        if (committed) {
            clearDevicePresence(state.deviceMac)
            notifiedBlocked.remove(stateKey(state.userId, state.deviceMac))
        }
    }

    fun retryBondHandoverAfterKeyReset(state: DeviceBindingState) {
        // Only bondHandover rows waiting on the server are moved back to the device phase. A
        // failed compare-and-set is ignored.
        if (state.bondHandover != true || state.phase != DeviceBindingPhase.BIND_PENDING_SERVER) return
        clearDevicePresence(state.deviceMac)
        store.replaceIfUnchanged(
            state,
            state.copy(
                phase = DeviceBindingPhase.BIND_PENDING_DEVICE,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    fun confirmBindOnDevice(mac: String): Boolean {
        val userId = currentUserId() ?: return false
        val current = store.get(userId, mac) ?: return false
        // A repeated confirmation is harmless: a row already BOUND returns true, and any other
        // phase returns false.
        if (current.phase != DeviceBindingPhase.BIND_PENDING_DEVICE) {
            return current.phase == DeviceBindingPhase.BOUND
        }
        val next = DeviceBindingReducer.deviceBindConfirmed(current, System.currentTimeMillis())
        // Uses put, not compare-and-set, so the reducer's result replaces whatever row is stored.
        val saved = store.put(next)
        if (saved) {
            logTransition("mcu_sk_ok", current, next)
            // Once the device side is done and the server step remains, processing starts at once.
            if (next.phase == DeviceBindingPhase.BIND_PENDING_SERVER) {
                process("device_bind_confirmed")
            }
        }
        return saved
    }

    fun prepareUnbindOnDevice(
        mac: String,
        preflightDevice: DeviceItem? = null,
    ): DeviceStageResult {
        // Needs a row with a positive server id. Otherwise the server has nothing to unbind.
        val userId = currentUserId() ?: return DeviceStageResult.NOT_AUTHENTICATED
        migrateLegacyState(userId)
        val current = store.get(userId, mac)
            ?: return DeviceStageResult.MISSING_SERVER_BINDING
        if (current.deviceId?.takeIf { it > 0 } == null) {
            return DeviceStageResult.MISSING_SERVER_BINDING
        }
        // A preflight server entry that admission matches pins the server MAC and environment
        // before the reducer runs. If the reducer throws, the result is MISSING_SERVER_BINDING.
        val next = runCatching {
            val server = preflightDevice
            val source = if (server == null ||
                !DeviceUnbindAdmission.matches(
                    binding = current,
                    success = true,
                    devices = listOf(server),
                )
            ) {
                current
            } else {
                current.copy(
                    serverDeviceMac = server.device_mac,
                    serverEnvironment = SERVER_ENVIRONMENT,
                )
            }
            DeviceBindingReducer.requestUnbind(source, System.currentTimeMillis())
        }.getOrNull() ?: return DeviceStageResult.MISSING_SERVER_BINDING
        if (!store.put(next)) return DeviceStageResult.PERSISTENCE_FAILED
        logTransition("unbind_intent", current, next)
        // A bind still pending makes the unbind wait and kicks processing. A BLOCKED result also
        // waits. Anything else is READY.
        return when {
            next.phase in setOf(
                DeviceBindingPhase.BIND_PENDING_DEVICE,
                DeviceBindingPhase.BIND_PENDING_SERVER,
            ) -> {
                process("unbind_waits_for_bind")
                DeviceStageResult.WAITING_FOR_PREVIOUS_OPERATION
            }
            next.phase == DeviceBindingPhase.BLOCKED ->
                DeviceStageResult.WAITING_FOR_PREVIOUS_OPERATION
            else -> DeviceStageResult.READY
        }
    }

    fun confirmUnbindOnDevice(mac: String): Boolean {
        val userId = currentUserId() ?: return false
        val current = store.get(userId, mac) ?: return false
        // Only rows waiting on the device's unbind confirmation move on.
        if (current.phase != DeviceBindingPhase.UNBIND_PENDING_DEVICE) return false
        val next = DeviceBindingReducer.deviceUnbindConfirmed(current, System.currentTimeMillis())
        val key = stateKey(userId, mac)
        // The cleanup key is added before the save, so GET snapshots and processUnbind hold off at
        // once. It is removed again if the save fails. Otherwise it stays until
        // completeLocalUnbindCleanup.
        deviceCleanupPending += key
        val saved = store.put(next)
        if (saved) {
            logTransition("mcu_unbind_ok", current, next)
            BleDeviceManager.peekInstance()?.onDeviceUnbindPending(next)
        } else {
            deviceCleanupPending -= key
        }
        return saved
    }

    fun completeLocalUnbindCleanup(mac: String) {
        val userId = currentUserId() ?: return
        val current = store.get(userId, mac) ?: return
        // Only a row in UNBIND_PENDING_SERVER gets the cleanup flag. Other phases count as
        // complete without a write.
        val completed = current.phase != DeviceBindingPhase.UNBIND_PENDING_SERVER ||
            store.replaceIfUnchanged(
                current,
                current.copy(localUnbindCleanupComplete = true),
            )
        // The cleanup key is removed and the worker is scheduled whether or not the flag was
        // written. Processing starts only when it was.
        deviceCleanupPending -= stateKey(userId, mac)
        DeviceBindingRecoveryWorker.schedule(context)
        if (!completed) {
            return
        }
        process("device_cleanup_completed")
    }

    fun prepareForceUnbind(target: DeviceAccountRemovalTarget): DeviceStageResult {
        val userId = currentUserId() ?: return DeviceStageResult.NOT_AUTHENTICATED
        // The gate must be OPEN in the target's epoch. Otherwise the call reports
        // NOT_AUTHENTICATED.
        val snapshot = AccountEpochGates.get(context).snapshot()
        if (snapshot.state != AccountEpochGate.State.OPEN ||
            snapshot.generation != target.accountEpoch
        ) return DeviceStageResult.NOT_AUTHENTICATED
        val current = store.get(userId, target.ref.normalizedMac)
        // target.matches is given the possibly null row first. The null check after it still
        // guards the policy call.
        if (!target.matches(current)) return DeviceStageResult.MISSING_SERVER_BINDING
        if (current == null) return DeviceStageResult.MISSING_SERVER_BINDING
        // A null result means another operation must finish first.
        val next = DeviceAccountRemovalPolicy.prepareServerRemoval(
            target = target,
            binding = current,
            now = System.currentTimeMillis(),
        ) ?: return DeviceStageResult.WAITING_FOR_PREVIOUS_OPERATION
        val key = stateKey(userId, target.ref.normalizedMac)
        // As with a device unbind, cleanup is marked pending before the write, so GET snapshots
        // cannot revive the row.
        deviceCleanupPending += key
        if (!store.put(next)) {
            deviceCleanupPending -= key
            return DeviceStageResult.PERSISTENCE_FAILED
        }
        logTransition("account_removal_confirmed", current, next)
        BleDeviceManager.peekInstance()?.onDeviceUnbindPending(next)
        return DeviceStageResult.READY
    }

    fun canRetryAccountUnbind(state: DeviceBindingState): Boolean {
        val snapshot = AccountEpochGates.get(context).snapshot()
        if (currentUserId() != state.userId ||
            snapshot.state != AccountEpochGate.State.OPEN ||
            snapshot.ownerFingerprint != AccountEpochGates.fingerprintFor(state.userId)
        ) return false
        // The fingerprint of the current id token lets the policy tell whether the token that
        // blocked the unbind has since changed.
        val auth = tokenManager.getCurrentSession()?.idToken?.let(DeviceBindingKeyAttempt::fingerprint)
        return AccountUnbindRetryPolicy.permits(state, SERVER_ENVIRONMENT, auth)
    }

    fun retryAccountUnbind(device: BoundDeviceSummary, expectedEpoch: Long): Boolean {
        // Main looper only, and the gate must be OPEN in the expected epoch for this user.
        if (Looper.myLooper() != Looper.getMainLooper()) return false
        val userId = currentUserId() ?: return false
        val snapshot = AccountEpochGates.get(context).snapshot()
        if (snapshot.state != AccountEpochGate.State.OPEN ||
            snapshot.generation != expectedEpoch ||
            snapshot.ownerFingerprint != AccountEpochGates.fingerprintFor(userId)
        ) return false

        val deviceType = DeviceType.fromApiValue(device.rawDeviceType)
        val current = store.getUnbind(
            userId = userId,
            mac = device.fullMac,
            deviceId = device.deviceId,
            type = deviceType,
        ) ?: return false
        // The row must match the summary's id, raw type and updatedAt, so the retry acts only on
        // the row the UI showed.
        if (current.deviceId != device.deviceId ||
            current.deviceType.apiValue != device.rawDeviceType ||
            current.updatedAt != device.accountUnbindUpdatedAt ||
            !canRetryAccountUnbind(current)
        ) return false
        // Error code and auth fingerprint are cleared, so the retried row is not treated as
        // auth-blocked again.
        val retrying = current.copy(
            phase = DeviceBindingPhase.UNBIND_PENDING_SERVER,
            lastErrorCode = null,
            retryAuthFingerprint = null,
            updatedAt = System.currentTimeMillis(),
        )
        if (!store.replaceIfUnchanged(current, retrying)) return false
        notifiedBlocked.remove(stateKey(userId, current.deviceMac))
        BleDeviceManager.peekInstance()?.onDeviceUnbindPending(retrying)
        process("manual_account_unbind_retry")
        return true
    }

    /**
     * 单串行处理：优先提交待处理的服务端解绑/绑定，否则拉取 GET /v3/devices 对账。
     */
    fun process(trigger: String) {
        // Posts itself onto the main looper, so all run state is changed on one thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { process(trigger) }
            return
        }
        val userId = currentUserId()
        if (userId == null) return
        val snapshot = AccountEpochGates.get(context).snapshot()
        if (snapshot.state != AccountEpochGate.State.OPEN ||
            snapshot.ownerFingerprint != AccountEpochGates.fingerprintFor(userId)
        ) {
            return
        }
        // When the epoch changed since the last run, that run is retired and the generation
        // bumped, so its callbacks are dropped.
        if (processingAccountEpoch?.let { it != snapshot.generation } == true) {
            retireRun(generation.get())
            generation.incrementAndGet()
        }
        migrateLegacyState(userId)
        val currentAuth = tokenManager.getCurrentSession()?.idToken?.let(DeviceBindingKeyAttempt::fingerprint)
        // Auth-blocked unbinds resume once a different non-null token is in place. For example, a
        // row blocked under fingerprint A resumes when the current token gives fingerprint B.
        // Under A again, or with no token, it stays BLOCKED.
        store.getAll(userId)
            .filter {
                it.phase == DeviceBindingPhase.BLOCKED &&
                    it.lastErrorCode == "UNBIND_AUTH_REQUIRED" &&
                    it.retryAuthFingerprint != null &&
                    it.retryAuthFingerprint != currentAuth &&
                    currentAuth != null &&
                    it.serverEnvironment == SERVER_ENVIRONMENT
            }
            .forEach { pending ->
                store.replaceIfUnchanged(
                    pending,
                    pending.copy(
                        phase = DeviceBindingPhase.UNBIND_PENDING_SERVER,
                        lastErrorCode = null,
                        retryAuthFingerprint = null,
                    ),
                )
            }
        // Done before the merge check, so the runtime sees the pending unbinds even when this call
        // merges into a running run.
        BleDeviceManager.peekInstance()?.restorePendingAccountUnbinds(store.getAll(userId))
        // A call while a run is outstanding only merges. finish later drains anything left.
        if (!running.compareAndSet(false, true)) {
            Log.d(TAG, "process($trigger):已有处理器在途,本轮合并")
            return
        }
        // The epoch is recorded before the new generation is taken, so isRunActive can compare
        // both for this run.
        processingAccountEpoch = snapshot.generation
        val runGeneration = generation.incrementAndGet()
        val actionable = nextActionableServerWork(userId)
        when (actionable?.phase) {
            DeviceBindingPhase.UNBIND_PENDING_SERVER -> processUnbind(
                actionable,
                trigger,
                runGeneration,
            )
            DeviceBindingPhase.BIND_PENDING_SERVER -> processBind(
                actionable,
                trigger,
                runGeneration,
            )
            else -> reconcile(userId, trigger, runGeneration)
        }
    }

    fun processAfterDevicePresence(mac: String, trigger: String) {
        // The MAC is recorded before processing, so the work policy sees the device as present for
        // this run.
        devicePresentServerBindMacs += DeviceBindingState.normalizeMac(mac)
        process(trigger)
    }

    fun clearDevicePresence(mac: String?) {
        if (mac.isNullOrBlank()) return
        devicePresentServerBindMacs -= DeviceBindingState.normalizeMac(mac)
    }

    private fun nextActionableServerWork(userId: String): DeviceBindingState? =
        synchronized(devicePresentServerBindMacs) {
            // The policy picks one row or null. A null result means reconcile runs.
            DeviceBindingWorkPolicy.nextServerWork(
                states = store.getAll(userId),
                presentMacs = devicePresentServerBindMacs,
            )
        }

    fun hasActionableServerWorkForCurrentUser(): Boolean =
        currentUserId()?.let(::nextActionableServerWork) != null

    fun hasProvisioningBlockingOperation(excludingMac: String, hasActiveDevice: Boolean): Boolean {
        val userId = currentUserId() ?: return false
        // A bind request in flight for this user always blocks.
        if (submittingBind?.userId == userId) return true
        // Any pending bind whose device is present blocks.
        if (store.getAll(userId).any {
                it.phase in setOf(
                    DeviceBindingPhase.BIND_PENDING_SERVER,
                    DeviceBindingPhase.BIND_PENDING_DEVICE,
                ) && hasDevicePresence(it)
            }
        ) return true
        // Without an active device, only the two checks above apply.
        if (!hasActiveDevice) return false
        val excluded = DeviceBindingState.normalizeMac(excludingMac)
        // With an active device, another device's pending row blocks unless it waits for its
        // device or is an unbind waiting for a device that is absent.
        return store.getAll(userId).any {
            DeviceBindingState.normalizeMac(it.deviceMac) != excluded &&
                it.isPending &&
                !waitsForDevice(it) &&
                !DeviceBindingWorkPolicy.unbindWaitsForAbsentDevice(
                    state = it,
                    devicePresent = hasDevicePresence(it),
                )
        }
    }

    /**
     * Present if reported through processAfterDevicePresence or if the BLE runtime has a binding
     * transport for the MAC.
     */
    private fun hasDevicePresence(state: DeviceBindingState): Boolean =
        DeviceBindingState.normalizeMac(state.deviceMac) in devicePresentServerBindMacs ||
            BleDeviceManager.peekInstance()?.hasBindingTransportFor(state.deviceMac) == true

    private fun waitsForDevice(state: DeviceBindingState): Boolean = DeviceBindingWorkPolicy.waitsForDevice(
        state = state,
        devicePresent = hasDevicePresence(state),
        bindHttpInFlight = submittingBind?.let {
            it.userId == state.userId && it.bindOperationId == state.bindOperationId
        } == true,
    )

    fun hasInFlightForCurrentUser(excludingMac: String? = null): Boolean {
        val userId = currentUserId() ?: return false
        return store.hasInFlight(userId, excludingMac)
    }

    fun hasDeviceSwitchBlockingOperation(): Boolean {
        val userId = currentUserId() ?: return false
        if (submittingBind?.userId == userId) return true
        // A bind request in flight blocks. Otherwise a row blocks if its phase blocks switching
        // and it is not just waiting for its device.
        return store.getAll(userId).any { state ->
            DeviceSwitchPolicy.bindingBlocksSwitch(state.phase) &&
                !waitsForDevice(state)
        }
    }

    fun hasInFlightForCurrentDevice(mac: String?): Boolean {
        val userId = currentUserId() ?: return false
        return if (mac.isNullOrBlank()) {
            store.hasInFlight(userId)
        } else {
            store.hasInFlightForDevice(userId, mac)
        }
    }

    /**
     * 换账号时重置在途处理，并把旧账号未完成的绑定标为 BLOCKED。
     */
    fun onAccountSwitch(oldUserId: String) {
        // Drops all in-memory run state, and the generation bump makes callbacks from the old
        // account's run be discarded.
        submittingBind = null
        devicePresentServerBindMacs.clear()
        submittingAccountUnbind = null
        deviceCleanupPending.clear()
        generation.incrementAndGet()
        running.set(false)
        val phases = setOf(
            DeviceBindingPhase.BIND_PENDING_DEVICE,
            DeviceBindingPhase.BIND_PENDING_SERVER,
        )
        // The old account's pending binds are forced to BLOCKED with put, not compare-and-set.
        // Unbind rows are left as they are.
        store.getAll(oldUserId)
            .filter { it.phase in phases }
            .forEach { pending ->
                store.put(
                    pending.copy(
                        phase = DeviceBindingPhase.BLOCKED,
                        lastErrorCode = "ACCOUNT_SWITCH_KEY_CLEARED",
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
            }
        DeviceBindingRecoveryWorker.cancel(context)
    }

    /**
     * 删除该账号的全部绑定状态。
     */
    fun clearUser(userId: String) {
        // Same in-memory reset as an account switch, then every row of the account is removed.
        submittingBind = null
        devicePresentServerBindMacs.clear()
        submittingAccountUnbind = null
        deviceCleanupPending.clear()
        generation.incrementAndGet()
        running.set(false)
        store.removeAll(userId)
        DeviceBindingRecoveryWorker.cancel(context)
    }

    private fun processBind(triggerState: DeviceBindingState, trigger: String, generation: Int) {
        val km = KeyManager.getInstance(context)
        val key = km.getDeviceKey(triggerState.deviceMac)
        // Each missing precondition blocks the row and ends the run without retry, since retrying
        // cannot supply it.
        if (key.isNullOrBlank() || !km.isValidKeyFormat(key)) {
            block(triggerState, "DEVICE_KEY_MISSING")
            finish(trigger, retry = false)
            return
        }
        if (!DeviceBindingKeyAttempt.permitsServerBindKey(triggerState, key)) {
            block(triggerState, "DEVICE_KEY_SOURCE_MISMATCH")
            finish(trigger, retry = false)
            return
        }
        val operationId = triggerState.bindOperationId
        if (operationId == null) {
            block(triggerState, "BIND_OPERATION_ID_MISSING")
            finish(trigger, retry = false)
            return
        }
        // Set before the request, and cleared by retireRun when finish ends the run.
        submittingBind = triggerState
        DeviceManager.getInstance(context)
            .bindDevice(
                triggerState.deviceMac,
                triggerState.deviceName,
                key,
                operationId,
                triggerState.deviceType,
                triggerState.bondHandover == true,
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (!acceptRunResult(triggerState.userId, generation)) return@subscribe
                // Drops the response if the row has left BIND_PENDING_SERVER or now carries
                // another operation id.
                val current = currentBindOperation(triggerState)
                if (current == null) {
                    Log.w(
                        TAG,
                        "丢弃已过期 bind 回调: mac=${LogRedact.mac(triggerState.deviceMac)} op=${triggerState.bindOperationId?.take(8)}"
                    )
                    finish(trigger, retry = false, generation = generation)
                    return@subscribe
                }
                val data = response.data
                val deviceId = data?.device_id?.takeIf { it > 0 }
                if (response.success && data != null) {
                    // A success without a positive server id blocks instead of storing a row
                    // without an id.
                    if (deviceId == null) {
                        block(current, "BIND_RESPONSE_DEVICE_ID_MISSING")
                        finish(trigger, retry = false, generation = generation)
                        return@subscribe
                    }
                    // The reducer picks the phase. The copy pins the environment and MAC, decides
                    // whether the default VAD is pending, and marks Wi-Fi initialization pending
                    // for MR20 unless the server reports the device already unbound.
                    val next = DeviceBindingReducer.bindSucceeded(
                        current = current,
                        deviceId = deviceId,
                        alreadyUnbound = data.already_unbound == true,
                        now = System.currentTimeMillis(),
                    ).copy(
                        serverEnvironment = SERVER_ENVIRONMENT,
                        serverDeviceMac = triggerState.deviceMac,
                        defaultVadPending = DeviceDefaultVadPolicy.newlyCreated(
                            current = current,
                            created = data.created,
                            alreadyUnbound = data.already_unbound,
                        ),
                        wifiInitializationPending =
                            current.deviceType == DeviceType.MR20 &&
                                data.already_unbound != true,
                    )
                    // An already-unbound result is stored as BLOCKED and followed by a reconcile
                    // in the same run. Its callback then ends the run.
                    if (next.phase == DeviceBindingPhase.BLOCKED) {
                        store.put(next)
                        logTransition("bind_already_unbound", current, next)
                        notifyBlockedOnce(next)
                        reconcile(
                            current.userId,
                            "bind_already_unbound",
                            generation,
                        )
                        return@subscribe
                    }
                    // When the put fails, no receipt or runtime hook fires, but the run still
                    // finishes.
                    if (store.put(next)) {
                        // Only a newly created HERA_CLIP binding that reached BOUND gets a
                        // receipt, stamped with the current epoch.
                        if (data.created == true &&
                            next.phase == DeviceBindingPhase.BOUND &&
                            next.deviceType == DeviceType.HERA_CLIP
                        ) {
                            val snapshot = AccountEpochGates.get(context).snapshot()
                            freshCardGatewayBinding = FreshCardGatewayBinding(
                                deviceId = deviceId,
                                mac = next.deviceMac,
                                operationId = operationId,
                                accountEpoch = snapshot.generation,
                            )
                        }
                        logTransition("bind_http_success", current, next)
                        if (next.defaultVadPending) {
                            BleDeviceManager.peekInstance()?.registerNewBindingDefaultVad(next)
                        }
                        // The runtime hook matches the phase: bound, ready for the device key, or
                        // unbind continuing on the device.
                        if (next.phase == DeviceBindingPhase.BOUND) {
                            BleDeviceManager.peekInstance()?.onBindingServerConfirmed(next.deviceMac)
                        } else if (
                            next.phase == DeviceBindingPhase.BIND_PENDING_DEVICE &&
                            next.bindingStrategy == DeviceBindingStrategy.SERVER_THEN_DEVICE
                        ) {
                            BleDeviceManager.peekInstance()?.onServerFirstBindReadyForKey(next.deviceMac)
                        } else if (next.phase == DeviceBindingPhase.UNBIND_PENDING_DEVICE) {
                            BleDeviceManager.peekInstance()?.continuePendingDeviceUnbind(next.deviceMac)
                        }
                    }
                    finish(trigger, retry = false, generation = generation)
                } else {
                    // A non-success response goes through the same classification as a transport
                    // error, with no Throwable.
                    handleBindFailure(current, response.error?.code, null, trigger, generation)
                }
            }, { error ->
                if (!acceptRunResult(triggerState.userId, generation)) return@subscribe
                val current = currentBindOperation(triggerState)
                // A failure for a row that has since moved ends the run without retry.
                if (current != null) {
                    handleBindFailure(
                        current,
                        HttpErrors.businessCode(error),
                        error,
                        trigger,
                        generation,
                    )
                } else {
                    finish(trigger, retry = false, generation = generation)
                }
            })
    }

    private fun handleBindFailure(
        current: DeviceBindingState,
        code: String?,
        error: Throwable?,
        trigger: String,
        generation: Int,
    ) {
        // Classifies a failure. For example, a 409 or a listed business code blocks the row, and a
        // 500 or a network error without status is retried. A bondHandover request answered 408 or
        // 429 is retried, and the same status on any other bind blocks.
        val status = (error as? HttpException)?.code()
        // bondHandover 请求遇到 408/429 时总是重试。
        val transientHandover = current.bondHandover == true && (status == 408 || status == 429)
        val deterministic = code in DETERMINISTIC_BIND_ERRORS || (status != null && status in 400..499)
        if (!transientHandover && deterministic) {
            block(current, code ?: "HTTP_${status}")
            finish(trigger, retry = false, generation = generation)
            return
        }
        Log.w(
            TAG,
            "bind 待重试: trigger=$trigger mac=${LogRedact.mac(current.deviceMac)} code=$code",
            error,
        )
        finish(trigger, retry = true, generation = generation)
    }

    private fun processUnbind(current: DeviceBindingState, trigger: String, generation: Int) {
        // The unbind needs a positive server id, this environment, and a server MAC equal to the
        // device MAC. Otherwise the row is blocked for confirmation.
        val serverId = current.deviceId?.takeIf { it > 0 }
        if (serverId == null || current.serverEnvironment != SERVER_ENVIRONMENT ||
            current.serverDeviceMac.isNullOrBlank() ||
            !current.serverDeviceMac.sameMac(current.deviceMac)
        ) {
            block(current, "UNBIND_REQUIRES_CONFIRMATION")
            finish(trigger, retry = false, generation = generation)
            return
        }
        // While local cleanup is still pending, the DELETE waits and the run asks for a retry.
        if (stateKey(current.userId, current.deviceMac) in deviceCleanupPending) {
            finish(trigger, retry = true, generation = generation)
            return
        }
        val ble = BleDeviceManager.getInstance(context)
        ble.onDeviceUnbindPending(current)
        // Local cleanup runs first. The flag is saved with compare-and-set, then the method
        // re-enters once with the updated row, which skips this branch.
        if (!current.localUnbindCleanupComplete) {
            if (!ble.preparePendingAccountUnbind(current)) {
                finish(trigger, retry = true, generation = generation)
                return
            }
            val localComplete = current.copy(localUnbindCleanupComplete = true)
            if (!store.replaceIfUnchanged(current, localComplete)) {
                finish(trigger, retry = true, generation = generation)
                return
            }
            processUnbind(localComplete, trigger, generation)
            return
        }
        // The row is recorded as submitting before the DELETE goes out.
        submittingAccountUnbind = current
        ble.onDeviceUnbindPending(current)
        Log.i(
            TAG,
            "提交服务端解绑: mac=${LogRedact.mac(current.deviceMac)} type=${current.deviceType} deviceId=${current.deviceId}"
        )
        DeviceManager.getInstance(context)
            .unbindDevice(requireNotNull(current.serverDeviceMac), current.deviceId, current.deviceType)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (!acceptRunResult(current.userId, generation)) return@subscribe
                // A row changed or removed during the request turns the result stale. The runtime
                // is told so and the run ends without retry.
                val latest = currentUnbindOperation(current)
                if (latest == null) {
                    Log.w(
                        TAG,
                        "丢弃已过期 unbind 回调: mac=${LogRedact.mac(current.deviceMac)} deviceId=${current.deviceId}"
                    )
                    BleDeviceManager.peekInstance()?.onAccountRemovalServerResult(
                        target = current,
                        serviceUnbound = false,
                        staleOperation = true,
                    )
                    finish(trigger, retry = false, generation = generation)
                    return@subscribe
                }
                // Success needs the server to report unbound or already unbound. A plain success
                // flag alone is handled as a failure.
                if (response.success && (response.data?.unbound == true || response.data?.already_unbound == true)) {
                    finishUnbind(latest, trigger, generation)
                } else {
                    handleUnbindFailure(latest, response.error?.error?.code, null, trigger, generation)
                }
            }, { error ->
                if (!acceptRunResult(current.userId, generation)) return@subscribe
                val latest = currentUnbindOperation(current)
                if (latest != null) {
                    handleUnbindFailure(
                        latest,
                        HttpErrors.businessCode(error),
                        error,
                        trigger,
                        generation,
                    )
                } else {
                    BleDeviceManager.peekInstance()?.onAccountRemovalServerResult(
                        target = current,
                        serviceUnbound = false,
                        staleOperation = true,
                    )
                    finish(trigger, retry = false, generation = generation)
                }
            })
    }

    private fun handleUnbindFailure(
        current: DeviceBindingState,
        code: String?,
        error: Throwable?,
        trigger: String,
        generation: Int,
    ) {
        // A 401 blocks the row with the fingerprint of the current token. process resumes it once
        // a different token is present, so it is not retried.
        if ((error as? HttpException)?.code() == 401) {
            val next = current.copy(
                phase = DeviceBindingPhase.BLOCKED,
                lastErrorCode = "UNBIND_AUTH_REQUIRED",
                retryAuthFingerprint = tokenManager.getCurrentSession()?.idToken
                    ?.let(DeviceBindingKeyAttempt::fingerprint),
            )
            if (store.replaceIfUnchanged(current, next)) {
                BleDeviceManager.peekInstance()?.onDeviceUnbindPending(next)
                BleDeviceManager.peekInstance()?.onAccountUnbindPaused(next)
            }
            finish(trigger, retry = false, generation = generation)
            return
        }
        // For a stale operation the row is removed if unchanged and the run reconciles. If the row
        // changed meanwhile, a retry is scheduled instead.
        if (code == "DEVICE_BINDING_STALE_OPERATION") {
            if (store.removeIfUnchanged(current)) {
                BleDeviceManager.peekInstance()?.onAccountRemovalServerResult(
                    target = current,
                    serviceUnbound = false,
                    staleOperation = true,
                )
                BleDeviceManager.peekInstance()?.onDeviceUnbindObsolete(current)
                BleDeviceManager.peekInstance()?.notifyBindingChangedBeforeUnbind()
                reconcile(current.userId, "stale_unbind_after_$trigger", generation)
            } else {
                finish(trigger, retry = true, generation = generation)
            }
            return
        }
        // A missing server device blocks the row without retry.
        if (code == "DEVICE_NOT_FOUND") {
            BleDeviceManager.peekInstance()?.onAccountRemovalServerResult(current, false)
            block(current, code)
            finish(trigger, retry = false, generation = generation)
            return
        }
        // Other 4xx statuses, not 408 or 429, are deterministic and block. Statuses outside
        // 400..499, or a missing status, pause the unbind and retry. For example, a 403 blocks and
        // a 503 retries.
        val status = (error as? HttpException)?.code()
        val transient = status == 401 || status == 408 || status == 429
        val deterministic = status != null && status in 400..499 && !transient
        if (deterministic) {
            BleDeviceManager.peekInstance()?.onAccountRemovalServerResult(current, false)
            block(current, code ?: "HTTP_$status")
        } else {
            BleDeviceManager.peekInstance()?.onAccountRemovalServerResult(current, false)
            BleDeviceManager.peekInstance()?.onAccountUnbindPaused(current)
            Log.w(
                TAG,
                "unbind 待重试: trigger=$trigger mac=${LogRedact.mac(current.deviceMac)} deviceId=${current.deviceId}",
                error,
            )
            finish(trigger, retry = true, generation = generation)
            return
        }
        finish(trigger, retry = false, generation = generation)
    }

    private fun finishUnbind(current: DeviceBindingState, trigger: String, generation: Int) {
        // A desired state of BOUND means a rebind waits behind this unbind. The row becomes
        // BLOCKED with its server id and operation cleared, so the rebind needs confirmation.
        // Otherwise the row is removed.
        val pendingRebind = current.desiredState == DeviceBindingDesiredState.BOUND &&
            store.get(current.userId, current.deviceMac) == current
        val committed = if (pendingRebind) {
            val next = current.copy(
                phase = DeviceBindingPhase.BLOCKED,
                bindOperationId = null,
                deviceId = null,
                lastErrorCode = "REBIND_REQUIRES_CONFIRMATION",
                updatedAt = System.currentTimeMillis(),
            )
            store.replaceIfUnchanged(current, next)
        } else {
            store.removeIfUnchanged(current)
        }
        // A row changed since the response arrived is left alone and the run retries.
        if (!committed) {
            finish(trigger, retry = true, generation = generation)
            return
        }
        Log.i(TAG, "服务端解绑已确认: mac=${LogRedact.mac(current.deviceMac)} deviceId=${current.deviceId}")
        // A resume pointer pending for the unbound server id is cleared.
        current.deviceId?.let { serverId ->
            resumePointerStore.clearPendingIfMatches(current.userId, serverId)
        }
        BleDeviceManager.peekInstance()?.onDeviceUnbindConfirmed(current)
        BleDeviceManager.peekInstance()?.onAccountRemovalServerResult(current, true)
        // The run goes on with a reconcile, whose callback ends it.
        reconcile(current.userId, "unbind_completed_after_$trigger", generation)
    }

    private fun reconcile(userId: String, trigger: String, generation: Int) {
        val snapshot = AccountEpochGates.get(context).snapshot()
        // The GET is sent only under an OPEN gate owned by this user. Otherwise the run ends
        // without retry.
        if (snapshot.state != AccountEpochGate.State.OPEN ||
            snapshot.ownerFingerprint != AccountEpochGates.fingerprintFor(userId)
        ) {
            Log.w(
                TAG,
                "GET /v3/devices 请求被账号 epoch gate 拒绝: generation=${snapshot.generation}"
            )
            finish(trigger, retry = false, generation = generation)
            return
        }
        BleDeviceManager.peekInstance()?.onServerDevicesRefreshStarted(snapshot.generation)
        // Login generation and discovery revision are captured before the request, so
        // ReconcileConsumer gets the values from the moment the GET began.
        val loginGeneration = resumePointerStore.loginGeneration(userId)
        val discoverySnapshot = DeviceAutoImportStore.revisionSnapshot()
        DeviceManager.getInstance(context).getDevices()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ReconcileConsumer(this, userId, generation, loginGeneration, trigger, snapshot, discoverySnapshot), object : Consumer<Throwable> {
                override fun accept(error: Throwable) {
                    // Errors from a run that is no longer active are dropped, and the run is
                    // retired if it still holds the flag.
                    if (!acceptRunResult(userId, generation)) return
                    Log.w(TAG, "GET /v3/devices 对账失败: trigger=$trigger", error)
                    BleDeviceManager.peekInstance()?.onServerDevicesRefreshFailed(snapshot.generation)
                    finish(trigger, retry = true, generation = generation)
                }
            })
    }

    internal fun finish(trigger: String, retry: Boolean, generation: Int = this.generation.get()) {
        // Does nothing unless this generation is still the running one, so a stale path cannot end
        // a newer run.
        if (!retireRun(generation)) return
        currentUserId()?.let { userId ->
            BleDeviceManager.peekInstance()?.restorePendingAccountUnbinds(store.getAll(userId))
        }
        // A retry hands the work to the recovery worker and pauses the runtime's account-removal
        // queue.
        if (retry) {
            DeviceBindingRecoveryWorker.schedule(context)
            BleDeviceManager.peekInstance()?.onAccountRemovalQueuePaused()
        }
        Log.d(TAG, "process($trigger) 完成,retry=$retry")
        // Without a retry, any actionable work left starts a new run at once.
        if (!retry && hasActionableServerWorkForCurrentUser()) {
            process("drain_after_completion")
        }
    }

    internal fun acceptRunResult(userId: String, generation: Int): Boolean {
        // A result from a run that is no longer active still retires it if its generation matches.
        // For example, when the user signs out mid-request, the running flag is released rather
        // than left set.
        if (isRunActive(userId, generation)) return true
        retireRun(generation)
        return false
    }

    private fun retireRun(generation: Int): Boolean {
        // Only the matching generation while running clears the in-flight rows and the flag, and
        // only then is true returned.
        if (this.generation.get() != generation || !running.get()) return false
        submittingBind = null
        submittingAccountUnbind = null
        running.set(false)
        return true
    }

    private fun isRunActive(userId: String, generation: Int): Boolean {
        val snapshot = AccountEpochGates.get(context).snapshot()
        // The generation, signed-in user, OPEN gate, recorded epoch and owner fingerprint must all
        // still match the values the run started with.
        return this.generation.get() == generation &&
            currentUserId() == userId &&
            snapshot.state == AccountEpochGate.State.OPEN &&
            processingAccountEpoch == snapshot.generation &&
            snapshot.ownerFingerprint == AccountEpochGates.fingerprintFor(userId)
    }

    private fun currentBindOperation(request: DeviceBindingState): DeviceBindingState? {
        val current = store.get(request.userId, request.deviceMac) ?: return null
        // The stored row must still be waiting on the server with the same bind operation id.
        return current.takeIf {
            it.phase == DeviceBindingPhase.BIND_PENDING_SERVER &&
                it.bindOperationId == request.bindOperationId
        }
    }

    private fun currentUnbindOperation(request: DeviceBindingState): DeviceBindingState? {
        // Looks up the unbind by id and type, then requires the same phase, id, type and bind
        // operation id.
        val current = store.getUnbind(
            userId = request.userId,
            mac = request.deviceMac,
            deviceId = request.deviceId,
            type = request.deviceType,
        ) ?: return null
        return current.takeIf {
            it.phase == DeviceBindingPhase.UNBIND_PENDING_SERVER &&
                it.deviceId == request.deviceId &&
                it.deviceType == request.deviceType &&
                it.bindOperationId == request.bindOperationId
        }
    }

    private fun block(current: DeviceBindingState, code: String) {
        val blocked = DeviceBindingReducer.blocked(current, code, System.currentTimeMillis())
        // Compare-and-set, so a row changed since it was read is not blocked. Account unbinds also
        // tell the runtime the unbind is paused.
        if (store.replaceIfUnchanged(current, blocked)) {
            logTransition("blocked/$code", current, blocked)
            if (blocked.accountUnbindPending) {
                BleDeviceManager.peekInstance()?.let { runtime ->
                    runtime.onDeviceUnbindPending(blocked)
                    runtime.onAccountUnbindPaused(blocked)
                }
            }
            notifyBlockedOnce(blocked)
        }
    }

    private fun migrateLegacyState(userId: String) {
        // The legacy pairing is imported only when the account has no row for that address yet.
        // The legacy keys stay in place, so later calls skip it.
        val address = legacyPrefs.getString("paired_device_address", null)?.takeIf { it.isNotBlank() }
        if (address != null && store.get(userId, address) == null) {
            val name = legacyPrefs.getString("paired_device_name", null).orEmpty()
            val flagBound = legacyPrefs.getBoolean("paired_device_bound_$address", false)
            val key = KeyManager.getInstance(context).getDeviceKey(address)
            // The bound flag gives a BOUND row without a server id. Otherwise a stored key gives a
            // server-pending bind with a new operation id. With neither, nothing is imported.
            val legacy = when {
                flagBound -> DeviceBindingState(
                    userId = userId,
                    deviceMac = DeviceBindingState.normalizeMac(address),
                    deviceName = name,
                    phase = DeviceBindingPhase.BOUND,
                    desiredState = DeviceBindingDesiredState.BOUND,
                    updatedAt = System.currentTimeMillis(),
                )
                key.isNullOrBlank() -> null
                else -> DeviceBindingState(
                    userId = userId,
                    deviceMac = DeviceBindingState.normalizeMac(address),
                    deviceName = name,
                    phase = DeviceBindingPhase.BIND_PENDING_SERVER,
                    desiredState = DeviceBindingDesiredState.BOUND,
                    bindOperationId = java.util.UUID.randomUUID().toString(),
                    updatedAt = System.currentTimeMillis(),
                )
            }
            if (legacy != null) store.put(legacy)
        }
        val legacyPending = legacyPrefs
            .getStringSet(KEY_LEGACY_PENDING_UNBIND, emptySet())
            .orEmpty()
        // The legacy pending-unbind list is removed only after the store quarantines it. commit
        // writes synchronously.
        if (legacyPending.isNotEmpty() && store.quarantineLegacyPending(legacyPending)) {
            legacyPrefs.edit().remove(KEY_LEGACY_PENDING_UNBIND).commit()
            Log.w(
                TAG,
                "旧版 pending_unbind 已隔离,不再自动按 MAC 解绑: count=${legacyPending.size}"
            )
        }
    }

    private fun currentUserId(): String? =
        tokenManager.getCurrentSession()?.userId?.takeIf { it.isNotBlank() }

    private fun logTransition(
        trigger: String,
        before: DeviceBindingState?,
        after: DeviceBindingState,
    ) {
        Log.i(
            TAG,
            "trigger=$trigger user=${LogRedact.userId(after.userId)} mac=${LogRedact.mac(after.deviceMac)} " +
                "phase=${before?.phase}->${after.phase} desired=${after.desiredState} " +
                "op=${after.bindOperationId?.take(8)} deviceId=${after.deviceId} error=${after.lastErrorCode}"
        )
    }

    private fun String.sameMac(other: String): Boolean =
        DeviceBindingState.normalizeMac(this) == DeviceBindingState.normalizeMac(other)

    private fun notifyBlockedOnce(state: DeviceBindingState) {
        // Without a runtime, nothing is recorded, so a later block can still notify.
        val manager = BleDeviceManager.peekInstance() ?: return
        // The key is recorded even for account-unbind rows, but those never raise the notice.
        if (notifiedBlocked.add(stateKey(state.userId, state.deviceMac)) &&
            !state.accountUnbindPending
        ) {
            manager.notifyBindingBlocked(state.lastErrorCode ?: "UNKNOWN")
        }
    }

    /** 按账号与归一化 MAC 生成状态键。 */
    internal fun stateKey(userId: String, mac: String): String = "$userId|${DeviceBindingState.normalizeMac(mac)}"

    /** 绑定/解绑意图的暂存结果。 */
    enum class DeviceStageResult {
        /**
         * The intent is stored and the caller may go on.
         */
        READY,
        /**
         * Another operation must finish first, or the row ended up BLOCKED.
         */
        WAITING_FOR_PREVIOUS_OPERATION,
        /**
         * No row, no positive server id, or the policy refused.
         */
        MISSING_SERVER_BINDING,
        /**
         * The key check, import admission, profile lookup or ledger write failed.
         */
        PERSISTENCE_FAILED,
        /**
         * Signed out. prepareForceUnbind also returns it when the gate is closed or the epoch
         * differs.
         */
        NOT_AUTHENTICATED,
    }

    companion object {
        private const val TAG = "DeviceBindingProcessor"
        private const val KEY_LEGACY_PENDING_UNBIND = "pending_unbind_macs"
        /**
         * Stamped into rows as serverEnvironment. Rows carrying a different value are refused by
         * the recovery and unbind paths.
         */
        private const val SERVER_ENVIRONMENT = "https://api.example"
        /**
         * Bind errors with these codes block the row instead of being retried.
         */
        private val DETERMINISTIC_BIND_ERRORS = setOf(
            "DEVICE_OPERATION_ID_REUSED",
            "DEVICE_KEY_INVALID",
            "DEVICE_REBIND_REQUIRES_UNBIND",
            "validation/invalid-bind-operation-id",
        )

        @Volatile
        private var instance: DeviceBindingProcessor? = null

        /**
         * Double-checked singleton on the application context, so the instance never holds an
         * Activity.
         */
        fun getInstance(context: Context): DeviceBindingProcessor = instance ?: synchronized(this) {
            instance ?: DeviceBindingProcessor(context.applicationContext).also {
                instance = it
            }
        }
    }
}
