/*
 * Wraps the device REST endpoints as Rx Singles that subscribe on the IO scheduler, and adds a
 * telemetry path that reports battery and versions only when they change. reportTelemetryIfChanged
 * gathers the device type, the resolved versions and the locally stored binding, then asks
 * DeviceTelemetryDecider whether anything changed. It persists the result in
 * DeviceTelemetryObservationStore and hands it to sendTelemetryObservation. The sender re-checks
 * the owner and the binding, allows one submission at a time, and on completion
 * finishTelemetryObservation sends any newer pending record. A device-not-found failure marks the
 * MAC in bindingDenialGate, which suppresses further reports for it until it is cleared or reset.
 */
package com.bravavio.aiows.android.box

import android.content.Context
import android.util.Log

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceBindingDesiredState
import com.bravavio.aiows.android.box.device.DeviceBindingPhase
import com.bravavio.aiows.android.box.device.DeviceBindingStateStore
import com.bravavio.aiows.android.box.device.DeviceSessionIdentity
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.clientstatus.ClientStatusOwner
import com.bravavio.aiows.android.common.clientstatus.ClientStatusSync
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.DeviceBindRequest
import com.bravavio.aiows.android.common.network.bean.DeviceBindResponse
import com.bravavio.aiows.android.common.network.bean.DeviceBindingStatusRequest
import com.bravavio.aiows.android.common.network.bean.DeviceBindingStatusResponse
import com.bravavio.aiows.android.common.network.bean.DeviceKeyResponse
import com.bravavio.aiows.android.common.network.bean.DeviceUnbindRequest
import com.bravavio.aiows.android.common.network.bean.DeviceUnbindResponse
import com.bravavio.aiows.android.common.network.bean.DeviceUpdateRequest
import com.bravavio.aiows.android.common.network.bean.DeviceUpdateResponse
import com.bravavio.aiows.android.common.network.bean.DevicesListResponse
import com.bravavio.aiows.android.common.network.bean.ResumeDeviceRequest
import com.bravavio.aiows.android.common.network.bean.ResumeDeviceResponse
import com.bravavio.aiows.android.common.telemetry.DeviceBindFlow
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.subscription.device.DeviceBenefitsRepository

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.UUID

/**
 * 设备管理器
 */
class DeviceManager private constructor(
    private val context: Context
) {

    /**
     * Holds the process-wide instance and the entry point for replaying a persisted telemetry
     * record, for example after the process restarts.
     */
    companion object {
        private const val TAG = "DeviceManager"

        @Volatile
        private var sharedInstance: DeviceManager? = null

        /** 进程级重放：直接读持久化的待发遥测记录，不依赖内存中的状态。 */
        fun retryPendingTelemetry(context: Context) {
            // A null read means nothing is pending, so the method returns without creating the
            // singleton.
            val observation = DeviceTelemetryObservationStore(context).read() ?: return
            // 发送阶段会重读当前账号和后端绑定;owner 不匹配即自清,杜绝上一账号重放。
            getInstance(context).sendTelemetryObservation(observation)
        }

        /**
         * Double-checked locking on the volatile field yields one instance per process, and it
         * keeps the application context rather than the caller's context.
         */
        fun getInstance(context: Context): DeviceManager =
            sharedInstance ?: synchronized(this) {
                sharedInstance ?: DeviceManager(context.applicationContext).also { sharedInstance = it }
            }
    }

    /**
     * 获取设备密钥
     *
     * @return Single<DeviceKeyResponse>
     */
    fun getDeviceKey(): Single<DeviceKeyResponse> {
        return ApiClient.apiService.getDeviceKey()
            .subscribeOn(Schedulers.io())
    }

    /**
     * 绑定设备（单个设备）
     *
     * @param deviceMac 设备 MAC
     * @param deviceName 设备广播名
     * @param deviceKey 设备加密 key
     * @param deviceType 设备类型
     * @return Single<DeviceBindResponse>
     */
    fun bindDevice(
        deviceMac: String,
        deviceName: String,
        deviceKey: String,
        bindOperationId: String,
        deviceType: DeviceType,
        bondHandover: Boolean = false
    ): Single<DeviceBindResponse> {
        // A type without an apiValue throws synchronously to the caller when bindDevice is called,
        // not as an onError on the Single; unbindDevice and updateDevice do the same.
        val deviceTypeStr = deviceType.apiValue
            ?: throw IllegalArgumentException("Required value was null.")
        // bond_handover 只在 MR20 设备上携带
        val handover = bondHandover && deviceType == DeviceType.MR20
        // bond_handover is sent as true or as null, never as false; for example bondHandover=true
        // with a non-MR20 type sends null. flowId is read once, when the request is built.
        val request = DeviceBindRequest(
            device_type = deviceTypeStr,
            device_mac = deviceMac,
            device_name = deviceName,
            device_key = deviceKey,
            bind_operation_id = bindOperationId,
            bond_handover = if (handover) true else null,
            flowId = DeviceBindFlow.current()
        )
        // No request runs until a caller subscribes; subscribeOn then moves the call onto the IO
        // scheduler.
        return ApiClient.apiService.bindDevice(request)
            .subscribeOn(Schedulers.io())
    }

    /**
     * 解绑设备
     *
     * @param deviceMac 设备 MAC
     * @param deviceId 绑定 id
     * @param deviceType 设备类型
     * @return Single<DeviceUnbindResponse>
     */
    fun unbindDevice(
        deviceMac: String,
        deviceId: Int?,
        deviceType: DeviceType
    ): Single<DeviceUnbindResponse> {
        val deviceTypeStr = deviceType.apiValue
            ?: throw IllegalArgumentException("Required value was null.")
        val request = DeviceUnbindRequest(
            device_type = deviceTypeStr,
            device_mac = deviceMac,
            device_id = deviceId
        )
        // The benefits cache is invalidated only when the response reports success; error
        // responses and thrown errors leave it intact.
        return ApiClient.apiService.unbindDevice(request)
            .doOnSuccess { response ->
                // 解绑成功后使设备权益缓存失效
                if (response.success) {
                    DeviceBenefitsRepository.invalidate()
                }
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * 查询用户关联的设备列表
     *
     * @return Single<DevicesListResponse>
     */
    fun getDevices(): Single<DevicesListResponse> {
        return ApiClient.apiService.getDevices()
            .subscribeOn(Schedulers.io())
    }

    /**
     * 断点续绑
     *
     * @param deviceId 设备 id
     * @return Single<ResumeDeviceResponse>
     */
    fun setResumeDevice(deviceId: Int): Single<ResumeDeviceResponse> {
        val request = ResumeDeviceRequest(device_id = deviceId)
        return ApiClient.apiService.setResumeDevice(request)
            .subscribeOn(Schedulers.io())
    }

    /**
     * 批量查询绑定状态
     *
     * @param deviceNames 设备广播名列表
     * @param bondPairingMac 配对 MAC,可为空
     * @return Single<DeviceBindingStatusResponse>
     */
    fun queryBindingStatus(
        deviceNames: List<String>,
        bondPairingMac: String? = null,
        bindOperationId: String? = null
    ): Single<DeviceBindingStatusResponse> {
        val request = DeviceBindingStatusRequest(
            device_names = deviceNames,
            bond_pairing_mac = bondPairingMac,
            bind_operation_id = bindOperationId
        )
        return ApiClient.apiService.queryBindingStatus(request)
            .subscribeOn(Schedulers.io())
    }

    /**
     * 设备信息上报（电量、固件版本、Wi-Fi 版本）
     *
     * @param deviceMac 设备 MAC
     * @param deviceType 设备类型
     * @param deviceBattery 电量
     * @return Single<DeviceUpdateResponse>
     */
    fun updateDevice(
        deviceMac: String,
        deviceType: DeviceType,
        deviceBattery: Int? = null,
        deviceFirmwareVer: String? = null,
        deviceWifiVer: String? = null,
        owner: AccountEpochToken? = null
    ): Single<DeviceUpdateResponse> {
        val deviceTypeStr = deviceType.apiValue
            ?: throw IllegalArgumentException("Required value was null.")
        val request = DeviceUpdateRequest(
            device_type = deviceTypeStr,
            device_mac = deviceMac,
            device_battery = deviceBattery,
            device_firmware_ver = deviceFirmwareVer,
            device_wifi_ver = deviceWifiVer
        )
        // The optional owner token goes to the API call with the request; the telemetry path
        // always supplies one.
        return ApiClient.apiService.updateDevice(request, owner)
            .subscribeOn(Schedulers.io())
    }

    // ==================== 设备遥测上报（变化才发）===================

    // 上次已上报的遥测及其身份，仅保存在内存中。
    @Volatile private var lastReportedTelemetry: DeviceTelemetryDecider.Snapshot? = null
    /**
     * Identity the snapshot belongs to, as owner plus "TYPE|MAC|bindingId"; a different identity
     * makes the snapshot void.
     */
    @Volatile private var lastReportedIdentity: Pair<ClientStatusOwner, String>? = null
    private val pendingTelemetry by lazy { DeviceTelemetryObservationStore(context) }
    /**
     * Guards telemetrySubmission, which holds the id of the observation currently in flight, or
     * null when no send is running.
     */
    private val telemetrySubmissionLock = Any()
    private var telemetrySubmission: String? = null
    /**
     * Tracks denied MACs together with a generation, so a late failure response can be recognised
     * as stale.
     */
    private val bindingDenialGate = DeviceBindingDenialGate()

    /**
     * After a reset, the next report has no previous snapshot and runs with every denial lifted.
     */
    fun resetTelemetryReportState() {
        lastReportedTelemetry = null
        lastReportedIdentity = null
        // 同时清空后端否决状态
        bindingDenialGate.reset()
    }

    /**
     * 清除指定设备的遥测否决状态。
     */
    fun clearBindingDenial(deviceMac: String?) {
        bindingDenialGate.clearFor(deviceMac)
    }

    /** 遥测有变化时才上报; battery 为 null 时不上报电量 */
    fun reportTelemetryIfChanged(deviceMac: String?, battery: Int? = null) {
        // A null or blank MAC never produces a report; neither do a missing owner or BLE manager,
        // which return silently below.
        if (deviceMac.isNullOrBlank()) return
        if (bindingDenialGate.isDenied(deviceMac)) {
            Log.d(TAG, "设备遥测已暂停(后端否认此绑定),跳过上报")
            return
        }
        val owner = ClientStatusSync.currentOwner(context) ?: return
        val ble = BleDeviceManager.peekInstance() ?: return

        // 设备类型优先取当前控制会话,否则取当前设备
        val session = ble.currentDeviceControlSession()
        // The active control session supplies the type first; the current device is the fallback,
        // and with neither the report is dropped.
        val type = session?.ref?.type ?: ble.getCurrentDevice()?.deviceType ?: return
        // A session identity exists only while a control session is open; otherwise the resolver
        // receives null for current.
        val identity = session?.let {
            DeviceSessionIdentity.of(it.ref.type, it.ref.mac, it.transportEpoch)
        }
        val runtimeStatus = ble.deviceRuntimeStatus.value
        // The resolver receives both the live runtime status and the cached versions, along with a
        // flag saying whether that cache belongs to this MAC.
        val resolved = DeviceTelemetryVersionSource.resolve(
            type = type,
            mac = deviceMac,
            current = identity,
            runtime = runtimeStatus,
            cacheBelongs = SharedPreferencesUtil.deviceVersionsBelongTo(deviceMac),
            cachedMcu = SharedPreferencesUtil.deviceFirmwareVersion,
            cachedWifi = SharedPreferencesUtil.deviceWifiVersion,
            model = ble.confirmedDeviceModelFor(type, deviceMac)
        )
        val userId = com.bravavio.aiows.android.auth.HybridAuthManager.getInstance(context).currentUserId
            ?: return
        // Telemetry is only sent for a binding that this user has stored locally for this MAC.
        val bindingState = DeviceBindingStateStore.fromContext(context).peek(userId, deviceMac) ?: return
        // The binding counts only when deviceId is positive, both phase and desired state are
        // BOUND, and the stored type matches. For example, deviceId 0, or phase BOUND with desired
        // state not BOUND, ends the report here.
        val registeredBinding = bindingState.deviceId
            ?.takeIf { it > 0 }
            ?.takeIf {
                bindingState.phase == DeviceBindingPhase.BOUND &&
                    bindingState.desiredState == DeviceBindingDesiredState.BOUND &&
                    bindingState.deviceType == type
            } ?: return
        // 不同账号/不同绑定/不同类型/不同MAC不共享上次上报的状态。
        val normalizedMac = deviceMac.uppercase()
        // The MAC is uppercased so that "aa:bb" and "AA:BB" share one key, for example
        // "MR20|AA:BB|42". A new key resets the snapshot so that another account or device never
        // compares against this one.
        val identityKey = "${type.name}|$normalizedMac|$registeredBinding"
        val currentIdentity = owner to identityKey
        if (lastReportedIdentity != currentIdentity) {
            lastReportedTelemetry = null
            lastReportedIdentity = currentIdentity
        }
        val decision = DeviceTelemetryDecider.decide(
            battery, resolved.firmwareVer, resolved.wifiVer, lastReportedTelemetry
        )
        // When the decider finds no change from the snapshot, nothing is written or sent.
        if (!decision.shouldReport) return

        // 内容相同的待发记录直接复用,否则新建一条。
        val reusablePayload = pendingTelemetry.read()
            ?.takeIf {
                it.owner == owner && it.bindingId == registeredBinding &&
                    it.mac.equals(deviceMac, ignoreCase = true) &&
                    it.type == type && it.payload == decision.payload
            }
        val item = reusablePayload ?: DeviceTelemetryObservation(
            id = UUID.randomUUID().toString(), owner = owner,
            bindingId = registeredBinding, mac = deviceMac, type = type,
            payload = decision.payload, nextReported = decision.nextReported
        )
        // The record is persisted before the network call so retryPendingTelemetry can replay it;
        // when the write fails, nothing is sent.
        if (pendingTelemetry.write(item)) sendTelemetryObservation(item)
    }

    private fun sendTelemetryObservation(item: DeviceTelemetryObservation) {
        // A record from another owner is dropped instead of sent, so one account's data is never
        // replayed under the next.
        if (ClientStatusSync.currentOwner(context) != item.owner) {
            pendingTelemetry.clear(item)
            return
        }
        val freshUser = com.bravavio.aiows.android.auth.HybridAuthManager.getInstance(context).currentUserId
            ?: return
        // The binding is read again with the current user id and must still match the record's id,
        // phase, desired state and type; serverEnvironment must be null or equal the fixed value
        // compared here. Any mismatch discards the record.
        DeviceBindingStateStore.fromContext(context).peek(freshUser, item.mac)
            ?.takeIf {
                it.deviceId == item.bindingId &&
                    it.phase == DeviceBindingPhase.BOUND &&
                    it.desiredState == DeviceBindingDesiredState.BOUND &&
                    it.deviceType == item.type &&
                    it.serverEnvironment.let { env ->
                        env == null || env.trimEnd(*charArrayOf()) ==
                            "https://api-global.example".trimEnd(*charArrayOf())
                    }
            } ?: run {
            pendingTelemetry.clear(item)
            return
        }
        if (bindingDenialGate.isDenied(item.mac)) {
            pendingTelemetry.clear(item)
            return
        }
        // Only one request is in flight. A second caller returns and leaves its record persisted,
        // and finishTelemetryObservation picks it up later.
        synchronized(telemetrySubmissionLock) {
            if (telemetrySubmission != null) return
            telemetrySubmission = item.id
        }
        // The generation is captured before the request so that markDenied can reject a not-found
        // reply if the binding changed while the request was pending.
        val previousGeneration = bindingDenialGate.currentGeneration()
        val updateOwnerToken = AccountEpochToken(item.owner.generation, item.owner.fingerprint)
        updateDevice(
            item.mac,
            item.type,
            item.payload.battery,
            item.payload.firmwareVer,
            item.payload.wifiVer,
            updateOwnerToken
        ).subscribe(
            { resp: DeviceUpdateResponse ->
                if (ClientStatusSync.currentOwner(context) == item.owner && resp.success) {
                    // The snapshot is written only when clear removed this very record and the
                    // identity is unset or unchanged. If another device was reported during the
                    // request, its snapshot is kept.
                    val currentIdentity = item.owner to
                        "${item.type.name}|${item.mac.uppercase()}|${item.bindingId}"
                    // 只有仍是同一身份时才记录为已上报,清理只移除本次发送的记录。
                    if (pendingTelemetry.clear(item) &&
                        (lastReportedIdentity == null || lastReportedIdentity == currentIdentity)
                    ) {
                        lastReportedIdentity = currentIdentity
                        lastReportedTelemetry = item.nextReported
                    }
                } else if (!resp.success &&
                    com.bravavio.aiows.android.auth.AccountEpochGates.get(context)
                        .isTokenValid(updateOwnerToken)
                ) {
                    // Failures are classified only while the owner token is still valid, so
                    // replies for an earlier account epoch are ignored. A success that arrives
                    // after an owner change falls into neither branch.
                    handleTelemetryFailure(
                        item.mac,
                        previousGeneration,
                        resp.error?.code,
                        null,
                        null
                    )
                }
                // On failure the record stays in the store; finish does not resend the same id, so
                // it waits for a replay or for a later matching report to reuse it.
                finishTelemetryObservation(item)
            },
            { t: Throwable ->
                if (com.bravavio.aiows.android.auth.AccountEpochGates.get(context)
                        .isTokenValid(updateOwnerToken)
                ) {
                    // Only a Retrofit HttpException yields an HTTP status; for any other throwable
                    // the status passed on is null.
                    val httpException = t as? retrofit2.HttpException
                    handleTelemetryFailure(
                        item.mac, previousGeneration,
                        com.bravavio.aiows.android.common.network.HttpErrors
                            .businessCode(t),
                        httpException?.code(), t
                    )
                }
                finishTelemetryObservation(item)
            }
        )
    }

    /**
     * The slot is released only if it still holds this id. A record with a different id, written
     * while the request ran, is then sent; the same id is not resent, which prevents a retry loop.
     */
    private fun finishTelemetryObservation(sent: DeviceTelemetryObservation) {
        synchronized(telemetrySubmissionLock) {
            if (telemetrySubmission == sent.id) telemetrySubmission = null
        }
        pendingTelemetry.read()?.takeIf { it.id != sent.id }?.let(::sendTelemetryObservation)
    }

    /**
     * 失败分流:DEVICE_NOT_FOUND 表示后端否认此绑定,置否决标志并触发一次设备列表对账;
     * 其他失败仅记录警告。
     */
    private fun handleTelemetryFailure(
        deviceMac: String,
        requestGeneration: Int,
        errorCode: String?,
        httpStatus: Int?,
        throwable: Throwable?
    ) {
        // Any failure other than device-not-found is only logged and leaves the gate unchanged.
        if (!DeviceBindingDenialGate.isDeviceNotFound(errorCode, httpStatus)) {
            Log.w(TAG, "" + errorCode + ", http=" + httpStatus + ", msg=" + throwable?.message)
            return
        }
        // markDenied returns false when the generation moved since the request was sent; such a
        // stale reply is discarded without denying the MAC.
        if (!bindingDenialGate.markDenied(deviceMac, requestGeneration)) {
            Log.w(TAG, "设备遥测 404 已过期(期间绑定关系已变),丢弃、不置否认闸")
            return
        }
        Log.w(TAG, "设备遥测被后端否认(DEVICE_NOT_FOUND):暂停遥测,并立即触发 /v3/devices 对账")
        BleDeviceManager.peekInstance()?.pairedDevice
    }
}
