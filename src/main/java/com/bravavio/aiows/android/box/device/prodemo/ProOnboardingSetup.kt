/*
 * Runs the app-side onboarding steps for one Pro device: cloud reads over ProLiveClient, BLE work
 * through ProDemoTransport and CellularConfigDelivery, and a small SharedPreferences record of
 * cellular enables whose result is unknown. The account owner is captured once at construction,
 * and valid() re-checks it before and after most remote calls, so a switch of account or selected
 * device fails the step. The cellular steps share that record: enables save a nonce first, and a
 * confirmed device readback or a rollback clears it. newPairingCatalogAdmission builds a stateful
 * gate that lets delivery wait briefly for a recording catalog.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.content.Context
import android.content.SharedPreferences

import androidx.fragment.app.FragmentActivity

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceBindingState
import com.bravavio.aiows.android.box.device.FreshCardGatewayBinding
import com.bravavio.aiows.android.box.device.cellular.BleCellularConfigTransport
import com.bravavio.aiows.android.box.device.cellular.CellularConfigDelivery
import com.bravavio.aiows.android.box.device.cellular.CellularDisableCompensationWorker
import com.bravavio.aiows.android.box.device.cellular.CellularPendingEnable
import com.bravavio.aiows.android.box.device.cellular.CellularSyncState
import com.bravavio.aiows.android.box.device.cellular.CellularUploadRepository
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.network.ApiCallResult
import com.bravavio.aiows.android.common.network.ApiClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.delay

/** Onboarding steps for a Pro device; most of them re-check the captured account epoch and the selected device. */
internal class ProOnboardingSetup(private val activity: FragmentActivity, private val target: CellularUploadTarget) : AutoCloseable {
    private val app = activity.application; private val manager = BleDeviceManager.getInstance(app)
    /**
     * When the snapshot has no owner fingerprint, owner stays null, so valid() is false and every
     * checked step throws.
     */
    private val gate = AccountEpochGates.get(app); val owner = gate.snapshot().ownerFingerprint?.let(gate::capture)
    private val client = ProLiveClient(::valid, { HybridAuthManager.getInstance(app).authToken }); private val transport = ProDemoTransport(app, target)
    /**
     * The url handed to confirmIssued must be non-null; checkNotNull throws IllegalStateException
     * otherwise.
     */
    private val repository = CellularUploadRepository(owner = owner); private val delivery = CellularConfigDelivery(repository, BleCellularConfigTransport(activity, bindingIsCurrent = ::valid), confirmIssued = { version, url -> transport.confirmIssued(version, checkNotNull(url)) }, bindingIsCurrent = ::valid)
    private val uncertainEnables: SharedPreferences = app.getSharedPreferences("pro_uncertain_cellular_enable", Context.MODE_PRIVATE)
    /**
     * All three conditions must hold: a captured owner, a token still valid for that owner, and a
     * current device entry equal to target.
     */
    internal fun valid() = owner != null && gate.isTokenValid(owner) && ProDeviceEntry.targetFor(manager) == target
    /**
     * Refreshes the session only when it is expiring soon or has no token. The call succeeds only
     * if the device reports the requested value: asking for true and getting false throws.
     */
    suspend fun saveVoiceWebSearch(enabled: Boolean) { check(valid()) { "账号或设备已变化" }; HybridAuthManager.getInstance(app).let { if (it.tokenManager.getCurrentSession()?.isExpiringSoon == true || it.authToken == null) it.refreshToken() }; check(valid()) { "账号或设备已变化" }; val ok = client.voiceWebSearch(target.deviceId, enabled); check(valid() && ok == enabled) { "设备联网设置未确认" } }
    suspend fun configureFreshPairingGateway(receipt: FreshCardGatewayBinding, attachment: Pair<BleClient, Long>): Boolean {
        // Reads the device's original agent profile; the ingress config is parsed only to validate it.
        suspend fun originalGateway(binding: FreshCardGatewayBinding) = client.json("/v3/devices/${target.deviceId}/demo-ingress/config").let { config -> ProDemoIngressWire.config(config, target.deviceId, binding.mac); ProOnboardingPolicy.agent(config) }
        // The receipt must name the target's id and MAC (compared case-insensitively), and the BLE
        // observation epoch must still be the attached one.
        check(valid() && receipt.deviceId == target.deviceId && receipt.mac.equals(target.deviceMac, true)); check(transport.observationEpoch() == attachment)
        val regional = client.manusGateway
        // Without a regional gateway, the original profile is required and its errors propagate.
        // With one, the read is capped at 4500 ms; a timeout or any error other than cancellation
        // or HTTP 401/403 yields null, so the regional gateway is used alone.
        val original = if (regional == null) originalGateway(receipt) else try { withTimeoutOrNull(4500L) { originalGateway(receipt) } } catch (e: CancellationException) { throw e } catch (e: Exception) { if (e is ProLiveHttpError && e.status in setOf(401, 403)) throw e; null }
        if (original == null && regional == null) return false
        check(valid()); return transport.configureFreshPairingGateway(receipt, attachment, ProPairingGateway(original, regional))
    }
    /**
     * Scopes the pending-enable record to server, owner, device id and MAC, so a record from
     * another account or device is never read here.
     */
    private fun operationKey() = listOf(ApiClient.BASE_URL, owner?.ownerFingerprint, target.deviceId, target.deviceMac).joinToString("|")
    fun hasUnknownEnable() = valid() && uncertainEnables.contains(operationKey())
    /**
     * A missing record reads as -1 and returns false with no network call. If the cloud shows
     * upload disabled, only this nonce is cleared.
     */
    suspend fun pendingEnable(): Boolean { check(valid()) { "Check failed." }; val nonce = uncertainEnables.getInt(operationKey(), -1); if (nonce < 0) return false; val state = client.json("/v3/devices/${target.deviceId}/cellular"); check(valid() && ProLiveWire.integer(state, "device_id") == target.deviceId.toLong()) { "Check failed." }; val enabled = state["upload_enabled"]?.asBoolean == true; if (!enabled) clearPending(nonce..nonce); return enabled }
    fun scheduleRollback(version: Int) {
        val key = owner ?: return
        // Schedules the compensation worker only when the stored nonce equals version.
        if (uncertainEnables.getInt(operationKey(), 0) == version) CellularDisableCompensationWorker.schedule(app, target.deviceId, key, version, operationKey())
    }
    internal suspend fun savePending(nonce: Int) { withContext(Dispatchers.IO) { CellularPendingEnable.save(uncertainEnables, operationKey(), nonce) } }
    /**
     * When CellularPendingEnable.clear returns null, no worker is cancelled; otherwise the worker
     * for the cleared value is cancelled.
     */
    private suspend fun clearPending(nonces: IntRange) { val cleared = withContext(Dispatchers.IO) { CellularPendingEnable.clear(uncertainEnables, operationKey(), nonces) } ?: return; owner?.let { CellularDisableCompensationWorker.cancel(app, target.deviceId, it, cleared) } }
    suspend fun rollbackNewEnable(version: Int): Boolean {
        val key = owner ?: return false
        if (!gate.isTokenValid(key)) return false
        val state = repository.enabledVersion(target.deviceId)
        // A failed read returns false. A cloud version or stored nonce other than version counts
        // as done without disabling. Example: version 3, cloud 3, stored 3 disables and then
        // clears nonces 0..3.
        return when { state !is ApiCallResult.Success -> false; state.data != version -> true; uncertainEnables.getInt(operationKey(), 0) != version -> true; else -> disable().also { if (it) clearPending(0..version) } }
    }
    /**
     * Counts as disabled only when the call succeeds and the returned state shows uploading off.
     */
    private suspend fun disable() = repository.updateEnabled(target.deviceId, false, false).let { it is ApiCallResult.Success && !it.data.state.uploadEnabled }
    /**
     * The epoch is captured now. Later admissions refuse once it changes or while OTA, unbind or
     * recording is in progress.
     */
    fun pairingCatalogAdmission(onWaiting: (Boolean) -> Unit): suspend () -> Boolean { val epoch = transport.observationEpoch(); val files = FileSyncCoordinator.getInstance(app); return newPairingCatalogAdmission({ epoch != null && transport.observationEpoch() == epoch && !manager.isOtaInProgress() && !manager.isDeviceUnbindInProgress() && !files.isRecordingInProgress() }, files::shouldWaitForRecordingCatalog, files::isFileChannelBusyExcludingCellularConfig, onWaiting) }

    suspend fun enableOrSync(admitDelivery: suspend () -> Boolean = { true }, onCloudEnabled: (Int) -> Unit = {}): CellularConfigDelivery.Outcome {
        // A refused admission returns Failed before anything is written or sent.
        check(valid()); val state = client.json("/v3/devices/${target.deviceId}/cellular"); check(valid() && ProLiveWire.integer(state, "device_id") == target.deviceId.toLong()); if (!admitDelivery()) return CellularConfigDelivery.Outcome.Failed("device/unreachable"); val enabled = state["upload_enabled"]?.asBoolean == true
        // Disabled: nonce 0 is saved before enabling, so an interrupted enable still leaves a
        // record; the callback then stores the real nonce. Enabled but unverified: the package is
        // redelivered. Verified: a fetched ON state returns at once as device-confirmed.
        val outcome = if (!enabled) { savePending(0); delivery.setUploadEnabled(target.deviceId, target.deviceMac.orEmpty(), true, true, { nonce -> onCloudEnabled(nonce); savePending(nonce) }) } else if (!cloudIsReady(admitDelivery)) delivery.redeliverPackage(target.deviceId, target.deviceMac.orEmpty(), true) else repository.fetchState(target.deviceId).let { fetched -> check(valid() && fetched is ApiCallResult.Success && fetched.data.syncState == CellularSyncState.ON); return CellularConfigDelivery.Outcome.Succeeded(fetched.data, true) }
        // A confirmed ON result is read back once more, and the step throws if that readback
        // fails.
        return if (outcome is CellularConfigDelivery.Outcome.Succeeded && outcome.deviceConfirmed && outcome.state.syncState == CellularSyncState.ON) { check(cloudIsReady()) { "蜂窝配置未完成确认" }; outcome } else outcome
    }
    /**
     * A BINDING failure is rethrown and other readiness failures return false. A refused readback
     * throws busy. A successful BLE verify clears nonces 0..version, and a BLE timeout becomes
     * ProDeviceReplyException.
     */
    suspend fun cloudIsReady(admitReadback: suspend () -> Boolean = { true }): Boolean { check(valid()); val status = client.json("/v3/devices/${target.deviceId}/cellular"); check(valid()); val version = try { ProCellularReadiness.version(status, target.deviceId) } catch (failure: ProCellularFailure) { if (failure.issue == ProCellularIssue.BINDING) throw failure; return false }; if (!admitReadback()) throw ProDemoFileChannelBusyException(); return try { transport.verifyCellular(version, {}); clearPending(0..version); true } catch (e: TimeoutCancellationException) { throw ProDeviceReplyException("BLE_TIMEOUT") } catch (e: CancellationException) { throw e } catch (e: ProCellularFailure) { false } }

    suspend fun configure(): Boolean {
        check(valid()) { "账号或设备已变化" }; val config = client.json("/v3/devices/${target.deviceId}/demo-ingress/config"); val endpoints = ProDemoIngressWire.config(config, target.deviceId, target.deviceMac.orEmpty()); val original = ProOnboardingPolicy.agent(config)
        val currentAddress = (manager.getCurrentDevice()?.device ?: throw IllegalStateException("请先连接设备")).address
        // Both addresses are normalized before comparing, so format differences in the MAC do not
        // fail the check.
        check(DeviceBindingState.normalizeMac(currentAddress) == DeviceBindingState.normalizeMac(target.deviceMac.orEmpty())) { "Check failed." }
        // A commitment exists only while upload is enabled, and it must be the URL issued for the
        // current version, or the step throws NO_RECEIPT.
        val status = client.json("/v3/devices/${target.deviceId}/cellular"); check(valid() && ProLiveWire.integer(status, "device_id") == target.deviceId.toLong()); val commitment = if (status["upload_enabled"]?.asBoolean == true) transport.issuedUrl(ProCellularReadiness.version(status, target.deviceId)) ?: throw ProCellularFailure(ProCellularIssue.NO_RECEIPT) else null
        // Without a commitment, no whole or live profiles are built. Example: enabled with an
        // original profile gives three servers; disabled with none gives an empty list.
        val servers = listOf(endpoints.whole, endpoints.live).mapNotNull { endpoint -> commitment?.let { ProServerProfilesControl.Profile(endpoint.mode.wire, it, endpoint.host, endpoint.port) } } + listOfNotNull(original)
        control(ConfigureServicesStep(servers)); check(valid())
        // Reports whether an original agent profile was part of the configuration.
        return original != null
    }
    suspend fun isNormalMode(): Boolean = control(IsNormalModeStep())
    suspend fun confirmOrdinaryDefaults(): ProOrdinarySetup { check(valid()); return control(ConfirmOrdinaryDefaultsStep()) }
    /**
     * Returns false when the cloud has upload off. After the device-side redeliver step, if
     * readback still fails, BLE redelivery must come back confirmed and ON, and a second readback
     * must pass.
     */
    suspend fun redeliverIfEnabled(): Boolean { check(valid()); val state = client.json("/v3/devices/${target.deviceId}/cellular"); check(valid() && ProLiveWire.integer(state, "device_id") == target.deviceId.toLong()); if (state["upload_enabled"]?.asBoolean != true) return false; control(RedeliverIfEnabledStep()); if (cloudIsReady()) return true; val outcome = delivery.redeliverPackage(target.deviceId, target.deviceMac.orEmpty(), true); check(valid()); check(outcome is CellularConfigDelivery.Outcome.Succeeded && outcome.deviceConfirmed && outcome.state.syncState == CellularSyncState.ON) { "4G凭据下发未确认，请在4G上传设置中重试" }; check(cloudIsReady()) { "4G凭据未确认" }; return true }
    /** Turns a BLE timeout of the agent control channel into a device reply error. */
    private suspend fun <T> control(operation: suspend (ProAgentControl) -> T): T = try { transport.withAgentControl(operation) } catch (e: TimeoutCancellationException) { throw ProDeviceReplyException("BLE_TIMEOUT") }
    /**
     * Closes the cloud client and then the BLE transport.
     */
    override fun close() { client.close(); transport.close() }
}

/**
 * Returns a closure whose waitStarted flag persists across its calls, so each admission built here
 * waits at most once.
 */
internal fun newPairingCatalogAdmission(
    stillCurrent: () -> Boolean,
    catalogActive: () -> Boolean,
    fileChannelBusy: () -> Boolean,
    onWaiting: (Boolean) -> Unit
): suspend () -> Boolean {
    // Only the first call may wait for the catalog; later calls while it is active are refused.
    var waitStarted = false
    return {
        when {
            !stillCurrent() -> false
            // An inactive catalog admits at once, without checking whether the file channel is
            // busy.
            !catalogActive() -> true
            waitStarted -> false
            else -> {
                waitStarted = true
                onWaiting(true)
                try {
                    // Polls every 50 ms for up to 3 seconds. Example: the catalog ends after 400
                    // ms with the channel free, which gives true; still active at 3 s, the timeout
                    // yields null, which gives false.
                    withTimeoutOrNull(3_000L) {
                        while (stillCurrent() && catalogActive()) delay(50L)
                        stillCurrent() && !fileChannelBusy()
                    } == true
                } finally {
                    // Runs in finally, so the waiting flag is reset on timeout, failure or
                    // cancellation too.
                    onWaiting(false)
                }
            }
        }
    }
}
